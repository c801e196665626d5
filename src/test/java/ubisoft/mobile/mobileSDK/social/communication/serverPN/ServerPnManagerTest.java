/*
 * Tests ServerPnManager.Register against a local HttpServer that records each query string it
 * receives and answers with a fixed status. startGame sets up SparkActivity and makes paused
 * AsyncTasks run inline, so Register's background work and logging finish before the test reads
 * them. Outcomes are checked through the recorded queries and counts of log lines under the tag
 * "MSDK Pn", whose prefixes show whether the token fetch and the server registration succeeded.
 */
package ubisoft.mobile.mobileSDK.social.communication.serverPN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.calranor.horsehaven.adventures.SparkActivity;
import com.google.android.gms.iid.InstanceID;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ServerPnManagerTest {
    final List<String> queries = new ArrayList<>();
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startGame() {
        Robolectric.buildActivity(SparkActivity.class).setup();
        // Runnable::run executes each task on the calling thread instead of queueing it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // Registers an installed package with the Play Services name. Without it, the token fetch
        // fails, as the second test shows.
        shadowOf(app.getPackageManager()).installPackage(gms);
    }

    /** The push server on this machine, answering every request with the status given. */
    HttpServer pushServer(int status) throws Exception {
        // Port 0 lets the system pick a free port, and url reads that port back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/push", exchange -> {
            queries.add(exchange.getRequestURI().getRawQuery());
            // The declared length of 2 matches the "OK" body written next.
            exchange.sendResponseHeaders(status, 2);
            exchange.getResponseBody().write("OK".getBytes());
            exchange.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/push";
    }

    static long logged(String msg) {
        // Counts log lines under the tag that start with msg, so a prefix is enough.
        return ShadowLog.getLogsForTag("MSDK Pn").stream().filter(l -> l.msg.startsWith(msg)).count();
    }

    @Test
    public void registerSendsTokenAndDeviceDetailsToPushServer() throws Exception {
        installPlayServices();
        HttpServer server = pushServer(200);
        // Register returns the text "null" on this successful path.
        assertEquals("null", ServerPnManager.Register("sender7", url(server), "prod 1", "dev-9", "googleplay"));
        server.stop(0);

        Map<String, String> got = new HashMap<>();
        for (String pair : queries.get(0).split("&")) {
            // A limit of 2 keeps any '=' inside a value, and decoding restores encoded characters,
            // for example "prod 1".
            String[] kv = pair.split("=", 2);
            got.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        assertEquals("register_device", got.get("action"));
        assertEquals("prod 1", got.get("productid"));
        assertEquals("google", got.get("devicetype"));
        assertEquals("dev-9", got.get("deviceuid"));
        // The registration id sent is the InstanceID token for this sender with the scope "GCM".
        assertEquals(InstanceID.getInstance(app).getToken("sender7", "GCM"), got.get("gcm_regid"));
        assertEquals(TimeZone.getDefault().getID(), got.get("timezone"));
        assertEquals(Build.MODEL, got.get("os_model"));
        assertEquals(Build.DEVICE, got.get("os_device"));
        assertEquals(Locale.getDefault().getLanguage(), got.get("lang"));
        assertEquals("1.0", got.get("appversion"));
        assertEquals("googleplay", got.get("store"));
        assertEquals("1.15h", got.get("msdk_version"));
        assertEquals(1, logged("GCM <-MakeServerRegistration true"));
    }

    @Test
    public void noTokenServerErrorOrRefusedConnectionEndInFalse() throws Exception {
        HttpServer server = pushServer(500);
        ServerPnManager.Register("sender7", url(server), "prod", "dev", "googleplay");
        // Without Play Services the token fetch is logged as failed, and no request reaches the
        // server.
        assertEquals(1, logged("GCM getToken failed"));
        assertEquals(0, queries.size());

        installPlayServices();
        ServerPnManager.Register("sender7", url(server), "prod", "dev", "googleplay");
        // Status 500 still lets the request arrive, so one query is recorded.
        assertEquals(1, queries.size());
        server.stop(0);
        ServerPnManager.Register("sender7", url(server), "prod", "dev", "googleplay");
        // The 500 answer and the refused connection after stop each log a false registration, and
        // no registration in this test logs true.
        assertEquals(2, logged("GCM <-MakeServerRegistration false"));
        assertEquals(0, logged("GCM <-MakeServerRegistration true"));
    }
}
