/*
 * Reports the device's local IP address as text for the active network, or null when there is no
 * active network. On Wi-Fi it formats the address WifiManager reports as dotted IPv4. On mobile
 * data it walks the network interfaces, and any other network type gives null.
 */
package org.calranor.geea.spark2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.calranor.horsehaven.adventures.SparkActivity;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.NoSuchElementException;

public class SocketJava {
    /**
     * Static and synchronized, so calls are serialized on the class.
     */
    public static synchronized String getLocalAddress()
    {
        Context ctx = SparkActivity.thiz;
        ConnectivityManager manager = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = manager.getActiveNetworkInfo();

        if (netInfo == null)
        {
            return null;
        }

        if (netInfo.getType() == ConnectivityManager.TYPE_WIFI)
        {
            WifiManager wm = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
            return Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
        }
        else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE)
        {
            try {
                Enumeration<NetworkInterface> enNetI = NetworkInterface.getNetworkInterfaces();
                // Any exception other than a missing address, including a null interface for the
                // local host, ends in the outer catch and returns null.
                String localInterface = NetworkInterface.getByInetAddress(InetAddress.getLocalHost()).getName();

                // first address of the first non-loopback interface other than the local host one
                while (enNetI.hasMoreElements()) {
                    try {
                        NetworkInterface netI = enNetI.nextElement();
                        if (netI.isLoopback() || localInterface.equalsIgnoreCase(netI.getDisplayName())) {
                            continue;
                        }
                        // Takes only the first address, which may be IPv4 or IPv6 depending on
                        // enumeration order.
                        InetAddress inetAddress = netI.getInetAddresses().nextElement();
                        return inetAddress.getHostAddress();
                    } catch (NoSuchElementException e) {
                        // interface without any address, try the next one
                    }
                }
                // No interface with an address qualified.
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }
}
