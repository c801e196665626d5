/*
 * Checks that CSTSJava.CallSupport opens CSTSWebViewActivity on a support address built from the
 * player's data. A Resources shadow swaps the configured base address for a local HTTP server.
 * That way the loaded page can be fetched for real, and the query the server received can be
 * compared. support() follows the started intent into the web view activity and returns the
 * address its web view loaded.
 */
package org.calranor.geea.spark2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.calranor.horsehaven.adventures.R;
import com.calranor.horsehaven.adventures.SparkActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowResources;

import java.io.InputStream;
import java.net.*;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CSTSJavaTest.SupportAddress.class)
public class CSTSJavaTest {
    /** Points the support address at the page served here. */
    @Implements(Resources.class)
    public static class SupportAddress extends ShadowResources {
        /**
         * Set by the test before SparkActivity is built, and read on every getString call for
         * cstsBaseUrl.
         */
        static String base;
        @RealObject Resources real;
        @Implementation protected String getString(int id) {
            // Only the base-address string is replaced; every other id falls back to the real
            // resource text.
            return id == R.string.cstsBaseUrl ? base : real.getText(id).toString();
        }
    }

    static Uri support(SparkActivity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CSTSWebViewActivity.class.getName(), started.getComponent().getClassName());
        // The web view activity is built from the exact intent SparkActivity started, so the
        // loaded address reflects what CallSupport passed.
        CSTSWebViewActivity page = Robolectric.buildActivity(CSTSWebViewActivity.class, started).setup().get();
        return Uri.parse(shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test public void opensTheSupportPageForThePlayer() throws Exception {
        List<String> asked = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is read back when the base address is
        // set.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/support", exchange -> {
            asked.add(exchange.getRequestURI().getQuery());
            byte[] page = "<p>Support</p>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        SupportAddress.base = "http://127.0.0.1:" + server.getAddress().getPort() + "/support";
        // The country and language fallbacks come from this default locale.
        Locale.setDefault(Locale.CANADA_FRENCH);
        try {
            SparkActivity activity = Robolectric.buildActivity(SparkActivity.class).setup().get();
            // With a null country, the locale's "CA" is sent. The two true flags appear as
            // payer=true and environment=DEV, and a null misc leaves the misc parameter out.
            CSTSJava.CallSupport("u7", null, null, "p9", null, true, true);
            try (InputStream body = new URL(support(activity).toString()).openStream()) {
                assertEquals("<p>Support</p>", new String(body.readAllBytes()));
            }
            assertEquals(List.of("cstsuid=u7&ingameplayerid=p9&country=CA&language=fr&payer=true&environment=DEV"), asked);

            // A given country overrides the locale's, and false flags give payer=false and
            // environment=PROD. A non-null misc is appended last.
            CSTSJava.CallSupport("u7", "DE", null, "p9", "vip", false, false);
            assertEquals("cstsuid=u7&ingameplayerid=p9&country=DE&language=fr&payer=false&environment=PROD&misc=vip", support(activity).getQuery());
        } finally {
            server.stop(0);
        }
    }
}
