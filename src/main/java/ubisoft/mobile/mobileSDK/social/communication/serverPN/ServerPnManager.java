/*
 * Registers the device for server push notifications in two steps. Register starts a background
 * task that fetches an instance id and a GCM token for the sender id. When both arrive, the task
 * sends an HTTP GET to the given base URL carrying the token plus device and app details. Register
 * returns before any of that finishes, so success or failure shows up only in the log.
 */
package ubisoft.mobile.mobileSDK.social.communication.serverPN;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import com.google.android.gms.iid.InstanceID;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownServiceException;

import ubisoft.mobile.mobileSDK.Utils;

/*
* PN serveur
 */
public class ServerPnManager
{

    private static final String TAG = "MSDK Pn";
    private static final String PROPERTY_REG_ID = "GCM_Registration_Id";
    private static final String PROPERTY_APP_VERSION = "GCM_App_Version";


    /**
     * Returns the string "null", not a null reference, before the registration has run, so the
     * caller never learns the outcome.
     */
    public static String Register( String senderId,
                                   String baseUrl,
                                   String productId,
                                   String deviceId,
                                   String store)
    {
        Utils.LogT( TAG, 0, "->Register(" + senderId + ", " + baseUrl + ", " + productId + ", " + deviceId + ", " + store);
        getTokenInBackground(senderId, baseUrl, productId, deviceId, store);
        return "null";
    }


    private static void getTokenInBackground(final String senderId, final String baseUrl, final String productId, final String deviceId, final String store)
    {

        // The token fetch and the HTTP call block, so they run on an AsyncTask worker thread;
        // Android rejects network calls made on the main thread.
        new AsyncTask<Void, Void, Void>()
        {
            @Override

            protected Void doInBackground(Void... params)
            {
                String iid = null;
                String token = null;
                try
                {
                    // The game activity serves as the context for InstanceID, and the token
                    // request is tied to the given sender id.
                    Activity a = Utils.GetGameActivity();
                    iid = InstanceID.getInstance(a).getId();//register your app
                    token = InstanceID.getInstance(a).getToken(senderId, "GCM");//get Token
                    Utils.LogT( TAG, 1, "GCM getTokenInBackground iid=" + iid + "!!!token=" + token);
                } catch (IOException e)
                {
                    Utils.LogT( TAG, 4, "GCM getToken failed.\nsenderId: " + senderId + "\n" + "error: " + e.getMessage());
                }

                // Server registration happens only when both the id and the token were obtained;
                // an IOException above leaves them null and ends the task.
                if ((iid != null) && (token != null))
                {
                    MakeServerRegistration(token, senderId, baseUrl, productId, deviceId, store);
                }
                return null;
            }

        }.execute();
    }


    /**
     * Returns true only after the server's whole response body has been read; doInBackground
     * ignores the result.
     */
    private static boolean MakeServerRegistration(String registration,
                                                  String senderId,
                                                  String baseUrl,
                                                  String productId,
                                                  String deviceId,
                                                  String store)
    {
        Utils.LogT( TAG, 1, "GCM ->MakeServerRegistration(" + registration + ", " + senderId + ", " + baseUrl + ", ...)");

        // Each value is URL-encoded as UTF-8 and appended as a query parameter; a model named
        // "Pixel 3" becomes os_model=Pixel+3.
        String request = baseUrl + "?action=register_device";
        try
        {
            request += "&productid=" + URLEncoder.encode(productId, "UTF-8");
            request += "&devicetype=google";
            request += "&deviceuid=" + URLEncoder.encode(deviceId, "UTF-8");
            request += "&gcm_regid=" + URLEncoder.encode(registration, "UTF-8");
            request += "&timezone=" + URLEncoder.encode(Utils.getTimezone(), "UTF-8");
            request += "&os_model=" + URLEncoder.encode(Build.MODEL, "UTF-8");
            request += "&os_device=" + URLEncoder.encode(Build.DEVICE, "UTF-8");
            request += "&lang=" + URLEncoder.encode(Utils.getLanguage(), "UTF-8");
            request += "&appversion=" + URLEncoder.encode(Utils.getDeviceGameVersion(), "UTF-8");
            request += "&store=" + URLEncoder.encode(store, "UTF-8");
            request += "&msdk_version=" + URLEncoder.encode("1.15h", "UTF-8");
        } catch (UnsupportedEncodingException e)
        {
            Utils.LogT( TAG, 4, "UnsupportedEncodingException: " + e.getMessage());
            Utils.LogT( TAG, 1, "<-MakeServerRegistration false");
            return false;
        }
        Utils.LogT( TAG, 0, "requete: " + request);
        HttpURLConnection connection = null;
        Utils.getProxyPort();
        try
        {
            // openConnection only creates the connection object; no network traffic happens until
            // connect.
            connection = (HttpURLConnection) new URL(request).openConnection();
        } catch (SocketTimeoutException e)
        {
            Utils.LogT( TAG, 2, "SocketTimeoutException ");
            Utils.LogT( TAG, 1, "GCM <-MakeServerRegistration false");
            return false;
        } catch (UnknownServiceException e)
        {
            Utils.LogT( TAG, 2, "UnknownServiceException ");
            Utils.LogT( TAG, 1, "GCM <-MakeServerRegistration false");
            return false;
        } catch (IOException e)
        {
            Utils.LogT( TAG, 2, "IOException: ");
            Utils.LogT( TAG, 1, "GCM <-MakeServerRegistration false");
            return false;
        }
        try
        {
            connection.connect();
            // getInputStream throws an IOException for HTTP error statuses, so a 4xx or 5xx answer
            // ends in the IOException branch and returns false.
            InputStream responseStream = connection.getInputStream();

            // Read the whole server answer
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Reads the response one byte at a time until read returns -1 at end of stream.
            int b = responseStream.read();
            while (b != -1)
            {
                output.write(b);
                b = responseStream.read();
            }
            // toString decodes the collected bytes with the platform default charset.
            Utils.LogT( TAG, 2, "Server answer: " + output.toString());

            Utils.LogT( TAG, 1, "GCM <-MakeServerRegistration true");
            return true;
        } catch (SocketTimeoutException e)
        {
            // SocketTimeoutException and UnknownServiceException are IOException subclasses, so
            // their clauses must come before the IOException clause.
            Utils.LogT( TAG, 2, "SocketTimeoutException ");

            Utils.LogT( TAG, 1, "GCM <-MakeServerRegistration false");
            return false;
        } catch (UnknownServiceException e)
        {
            Utils.LogT( TAG, 2, "UnknownServiceException ");

            Utils.LogT( TAG, 1, "GCM <-MakeServerRegistration false");
            return false;
        } catch (IOException e)
        {
            Utils.LogT( TAG, 2, "IOException: ");

            Utils.LogT( TAG, 1, "GCM <-MakeServerRegistration false");
            return false;
        } finally
        {
            // Runs on every return path, releasing the connection after success or failure.
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }
}
