/*
 * Exercises the static DeviceJava helpers, plus a few in SocketJava, AndroidInputJava and
 * LoadingSpinner, against a resumed SparkActivity on an xhdpi screen of 360×640 dp. Each test sets
 * up system state through Robolectric shadows, calls the helpers, and checks either their answers
 * or what they did to the activity, window or system services. Three extra shadows count vibration
 * pulses, finish media scans at once with an address derived from the path, and provide a geocoder
 * whose answer depends on latitude. Work the helpers post to the main thread is run with idle();
 * work on other threads is awaited by polling.
 */
package org.calranor.geea.spark2;

import static android.content.Context.*;
import static android.content.Intent.*;
import static android.media.AudioManager.*;
import static org.calranor.geea.spark2.DeviceJava.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.*;
import android.content.pm.*;
import android.graphics.*;
import android.hardware.*;
import android.location.*;
import android.media.*;
import android.net.*;
import android.net.wifi.*;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.*;

import com.calranor.horsehaven.adventures.SparkActivity;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * xhdpi is 320 dpi, a density of 2, so 360×640 dp is 720×1280 pixels. These are the values the
 * PPI, screen-size and load-screen checks expect.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {DeviceJavaTest.Pulses.class, DeviceJavaTest.Scanner.class, DeviceJavaTest.Places.class})
public class DeviceJavaTest {
    /** The vibrator, counting its pulses. */
    @Implements(className = "android.os.SystemVibrator", isInAndroidSdk = false)
    public static class Pulses extends ShadowSystemVibrator {
        /**
         * Read by await on the test thread while pulses are being recorded, so each increment has
         * to be visible across threads.
         */
        static final AtomicInteger count = new AtomicInteger();
        /**
         * Counts each recorded pattern, then lets the base shadow record it as usual.
         */
        @Override protected void recordVibratePattern(long[] pattern, int repeat) { count.incrementAndGet(); super.recordVibratePattern(pattern, repeat); }
    }

    /** The media scanner: gives each file a media address. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        @Implementation protected static void scanFile(Context c, String[] paths, String[] types, MediaScannerConnection.OnScanCompletedListener done) {
            // Completes the scan at once, with an address built from the first path's hashCode.
            // The share test rebuilds the same address to compare against.
            done.onScanCompleted(paths[0], Uri.parse("content://media/" + paths[0].hashCode()));
        }
    }

    /** The geocoder: one street in Paris, north of 50° with a UK postal code, offline further north. */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Reports a geocoder as present, so lookups reach getFromLocation.
         */
        @Implementation protected static boolean isPresent() { return true; }
        @Implementation protected java.util.List<Address> getFromLocation(double lat, double lng, int max) throws java.io.IOException {
            // Above 60° latitude the lookup fails, which is the case where the street stays
            // "not_found". Above 50° the postal code is "SW1A 2JR"; otherwise it is "75001".
            if (lat > 60) throw new java.io.IOException("offline");
            Address a = new Address(Locale.FRANCE);
            a.setCountryName("France");
            a.setCountryCode("FR");
            a.setAdminArea("IDF");
            a.setLocality("Paris");
            a.setThoroughfare("Rivoli");
            a.setPostalCode(lat > 50 ? "SW1A 2JR" : "75001");
            return java.util.List.of(a);
        }
    }

    // PKG is the app's package, which appears in the expected store and settings addresses.
    static final String PKG = "com.calranor.horsehaven.adventures", NONE = "00000000-0000-0000-0000-000000000000";
    // JUnit creates a new instance for each test, so each test gets its own resumed activity. The
    // controller is kept to drive pause, stop, resume and restart.
    ActivityController<SparkActivity> controller = Robolectric.buildActivity(SparkActivity.class).setup();
    SparkActivity activity = controller.get();

    <T> T service(String name) { return (T) activity.getSystemService(name); }

    ShadowTelephonyManager phone() { return shadowOf((TelephonyManager) service(TELEPHONY_SERVICE)); }

    // A negative type stands for no connection: the active network is set to null instead of to a
    // connected NetworkInfo.
    void network(int type, boolean roaming) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        info.setRoaming(roaming);
        shadowOf((ConnectivityManager) service(CONNECTIVITY_SERVICE)).setActiveNetworkInfo(type < 0 ? null : info);
    }

    static void idle() { ShadowLooper.idleMainLooper(); }

    // Registering the Play services package moves the helpers that look for it onto their
    // Play-services path, as the advertising-id and location tests show.
    void installPlayServices() {
        PackageInfo services = new PackageInfo();
        services.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(services);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times, 50 ms apart, about 10 s in all. It then asserts, so a condition
        // that never holds fails the test.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }

    @Test public void reportsDeviceFacts() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3 << 30 bytes is 3 GiB. It is reported as 3072, so the helper answers in MiB (3 × 1024).
        memory.availMem = 3L << 30;
        shadowOf((ActivityManager) service(ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(3072, GetAvailableMemory());

        // The country code is the locale's. The language is the script-qualified "zh-Hant" for
        // Taiwan but the language_country form "fr_FR" for France.
        Locale.setDefault(Locale.TAIWAN);
        assertEquals("TW", GetDeviceCountryCode());
        assertEquals("zh-Hant", GetDevicePreferredLanguage());
        Locale.setDefault(Locale.FRANCE);
        assertEquals("fr_FR", GetDevicePreferredLanguage());

        assertEquals(320f, GetDevicePpi(), 0f);
        assertArrayEquals(new int[] {720, 1280}, GetDeviceScreenSize());
        // No cutout is reported until one is pushed into the window's insets. The rect spanning
        // 400–680 across and 0–100 down then comes back as {top, left, bottom, right} = {0, 400,
        // 100, 680}.
        assertNull(GetDeviceDisplayCutouts());
        ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
        InsetsState notch = new InsetsState(root.getInsetsController().getState(), true);
        notch.setDisplayCutout(new DisplayCutout(Insets.of(0, 100, 0, 0), null, new Rect(400, 0, 680, 100), null, null));
        root.getInsetsController().onStateChanged(notch);
        idle();
        assertArrayEquals(new int[] {0, 400, 100, 680}, GetDeviceDisplayCutouts());
        // The mode is applied on the main thread, hence the idle() before it is read back.
        SetDeviceDisplayCutoutMode(1);
        idle();
        assertEquals(1, GetDeviceDisplayCutoutMode());

        // A roaming Wi-Fi network: the type reads "WiFi", roaming reads true, and the local
        // address comes from the Wi-Fi connection info.
        network(ConnectivityManager.TYPE_WIFI, true);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(java.net.InetAddress.getByName("192.168.1.23"));
        shadowOf((WifiManager) service(WIFI_SERVICE)).setConnectionInfo(wifi);
        assertTrue(CheckInternetConnection());
        assertEquals("WiFi", GetInternetConnectionType());
        assertTrue(GetMobileRoaming());
        assertEquals("192.168.1.23", SocketJava.getLocalAddress());
        phone().setNetworkOperatorName("Free");
        assertEquals("Free", GetMobileOperatorName());

        assertEquals(activity.getCacheDir().getAbsolutePath(), GetCacheDir());
        shadowOf((SensorManager) service(SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        assertTrue(CheckGyroscopeAvailable());
    }

    @Test public void namesMobileSubtypesAndNoNetwork() {
        // LTE gets its name. A type the helper has no name for, such as NR, gives
        // "Mobile_Unknown".
        network(ConnectivityManager.TYPE_MOBILE, false);
        phone().setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("LTE", GetInternetConnectionType());
        phone().setNetworkType(TelephonyManager.NETWORK_TYPE_NR);
        assertEquals("Mobile_Unknown", GetInternetConnectionType());
        // With no active network, every connection query gives its empty answer and no local
        // address is found.
        network(-1, false);
        assertFalse(CheckInternetConnection());
        assertEquals("None", GetInternetConnectionType());
        assertFalse(GetMobileRoaming());
        assertNull(SocketJava.getLocalAddress());
    }

    @Test public void advertisingIdPerStore() throws Exception {
        // The cached id is a private static field, reached by reflection so the test can clear it.
        java.lang.reflect.Field cached = DeviceJava.class.getDeclaredField("_gaid");
        cached.setAccessible(true);
        // Waits until no thread whose class is nested in DeviceJava is still alive. This keeps a
        // lookup started during the activity's setup from refilling the cache after it has been
        // cleared.
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getEnclosingClass() == DeviceJava.class));
        // The clear and the first read both happen while holding AdvertisingIdClient's class lock.
        // The first read after clearing must answer "WIP" rather than an id.
        synchronized (AdvertisingIdClient.class) {
            cached.set(null, null);
            assertEquals("WIP", GetAdvertisingID(0));
        }
        // Without Play services, the lookup settles on NONE.
        await(() -> NONE.equals(GetAdvertisingID(0)));
        installPlayServices();
        // With Play services, it settles on a 36-character UUID string, which must equal the id
        // AdvertisingIdClient itself reports.
        await(() -> GetAdvertisingID(0).length() == 36 && !NONE.equals(GetAdvertisingID(0)));
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), GetAdvertisingID(0));

        // Store 1 reads the advertising_id secure setting, but returns it only once
        // limit_ad_tracking is 0. Store 2 answers NONE here.
        ContentResolver settings = activity.getContentResolver();
        Settings.Secure.putString(settings, "advertising_id", "a1");
        assertEquals(NONE, GetAdvertisingID(1));
        Settings.Secure.putInt(settings, "limit_ad_tracking", 0);
        assertEquals("a1", GetAdvertisingID(1));
        assertEquals(NONE, GetAdvertisingID(2));
    }

    @Test public void actionsStartTheirScreens() {
        // getNextStartedActivity hands back the latest start first. So the home intent comes out
        // first, and the other four follow in reverse call order.
        ShadowActivity screen = shadowOf(activity);
        OpenURL("https://a.org/news");
        GoToGooglePlayPage();
        GoToAmazonStorePage();
        ShowApplicationSettings();
        GoToHomeScreen();
        assertTrue(screen.getNextStartedActivity().hasCategory(CATEGORY_HOME));
        String[] opened = {Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:" + PKG, ACTION_VIEW + " http://www.amazon.com/gp/mas/dl/android?p=" + PKG,
            ACTION_VIEW + " market://details?id=" + PKG, ACTION_VIEW + " https://a.org/news"};
        for (String screenOpened : opened) {
            Intent started = screen.getNextStartedActivity();
            assertEquals(screenOpened, started.getAction() + " " + started.getData());
        }
        MoveTaskToBackground();
        assertTrue(screen.isTaskMovedToBack());

        // SetIdleSleep(false) sets the keep-screen-on flag and SetIdleSleep(true) clears it. Both
        // changes go through the main thread, hence the idle() before each check.
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        SetIdleSleep(false);
        idle();
        assertEquals(keepOn, activity.getWindow().getAttributes().flags & keepOn);
        SetIdleSleep(true);
        idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & keepOn);
    }

    @Test public void asksForPermissions() {
        String camera = android.Manifest.permission.CAMERA, mic = android.Manifest.permission.RECORD_AUDIO;
        // Granted permissions read as held. Requests record their permissions on the activity
        // shadow, one for a single request and two for the pair.
        shadowOf(activity.getApplication()).grantPermissions(camera);
        assertTrue(HasPermission(camera));
        RequestPermission(mic, 5);
        assertEquals(mic, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        RequestPermissions(new String[] {camera, mic}, 6);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(mic, true);
        assertTrue(ShouldShowRequestPermissionRationale(mic));
    }

    @Test public void sharesTextAndImageWithEachTarget() {
        // Two apps answer ACTION_SEND. The chooser's main intent goes to the first app; the rest
        // travel as initial intents.
        for (String app : new String[] {"com.facebook.katana", "org.mail"}) {
            ResolveInfo target = new ResolveInfo();
            target.activityInfo = new ActivityInfo();
            target.activityInfo.packageName = target.activityInfo.name = app;
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(ACTION_SEND), target);
        }
        ShareOnSocial("Look", null, "https://a.org", null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent first = chooser.getParcelableExtra(EXTRA_INTENT), other = (Intent) chooser.getParcelableArrayExtra(EXTRA_INITIAL_INTENTS)[0];
        // The chooser title is "Share". The first target's intent carries no subject, while the
        // other carries the subject, with the link as its text.
        assertEquals("Share com.facebook.katana null", chooser.getStringExtra(EXTRA_TITLE) + " " + first.getComponent().getPackageName() + " " + first.getStringExtra(EXTRA_SUBJECT));
        assertEquals("org.mail Look https://a.org", other.getComponent().getPackageName() + " " + other.getStringExtra(EXTRA_SUBJECT) + " " + other.getStringExtra(EXTRA_TEXT));

        // With an image, the main intent stays text/plain while the others become image/png. Their
        // stream is the scanned address of the file under the external files directory.
        ShareOnSocial("Look", "shot.png", null, "Show");
        chooser = shadowOf(activity).getNextStartedActivity();
        other = (Intent) chooser.getParcelableArrayExtra(EXTRA_INITIAL_INTENTS)[0];
        assertEquals("text/plain image/png", ((Intent) chooser.getParcelableExtra(EXTRA_INTENT)).getType() + " " + other.getType());
        assertEquals(Uri.parse("content://media/" + (activity.getExternalFilesDir(null) + "/shot.png").hashCode()), other.getParcelableExtra(EXTRA_STREAM));
    }

    @Test public void controlsAudio() {
        AudioManager audio = service(AUDIO_SERVICE);
        // The playback state is whether music is active, and pausing asks for transient audio
        // focus.
        shadowOf(audio).setIsMusicActive(true);
        assertTrue(GetMediaPlayerState());
        MediaPlayerPause();
        assertEquals(AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(audio).getLastAudioFocusRequest().durationHint);
        MediaPlayerPlay();

        audio.setStreamVolume(STREAM_MUSIC, 5, 0);
        // ADJUST_LOWER moves the volume one step, so 5 becomes 4 and 1 becomes 0. MuteAudio drops
        // 7 straight to 0.
        AndroidInputJava.AdjustVolume(ADJUST_LOWER, 0);
        assertEquals(4, audio.getStreamVolume(STREAM_MUSIC));
        audio.setStreamVolume(STREAM_MUSIC, 1, 0);
        AndroidInputJava.AdjustVolume(ADJUST_LOWER, 0);
        assertEquals(0, audio.getStreamVolume(STREAM_MUSIC));
        audio.setStreamVolume(STREAM_MUSIC, 7, 0);
        MuteAudio();
        assertEquals(0, audio.getStreamVolume(STREAM_MUSIC));

        // Headphones count as disconnected until a wired headset is reported.
        assertTrue(HeadphonesDisconnected());
        audio.setWiredHeadsetOn(true);
        assertFalse(HeadphonesDisconnected());
    }

    @Test public void vibrationStopsOnPauseAndContinuesOnResume() throws Exception {
        ShadowVibrator vibrator = shadowOf((android.os.Vibrator) service(VIBRATOR_SERVICE));
        // Reset because the count is static and shared by every test in the class.
        Pulses.count.set(0);
        // Two pulses are asked for, but StopVibrate after the first keeps the count at 1, even
        // across a pause and resume.
        Vibrate(2, 100);
        await(() -> Pulses.count.get() == 1);
        StopVibrate();
        assertFalse(vibrator.isVibrating());
        controller.pause().resume();
        Thread.sleep(700);
        assertEquals(1, Pulses.count.get());

        // Three pulses: one before the pause, which stops vibrating, then the remaining two after
        // resume. The count goes from 1 to 4 and no further.
        Vibrate(3, 100);
        await(() -> Pulses.count.get() == 2);
        controller.pause();
        await(() -> !vibrator.isVibrating());
        assertEquals(2, Pulses.count.get());
        controller.resume();
        await(() -> Pulses.count.get() == 4);
        Thread.sleep(700);
        assertEquals(4, Pulses.count.get());
    }

    Object[] spinner(String field) throws Exception {
        // Reads a private array field of the shown spinner by reflection.
        java.lang.reflect.Field f = LoadingSpinner.class.getDeclaredField(field);
        f.setAccessible(true);
        return (Object[]) f.get(LoadingSpinner.instance);
    }

    View shown() {
        // Runs posted work first, then returns the first child of the content frame. That child is
        // the spinner while it is shown and the game's view otherwise.
        idle();
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test public void loadScreenShowsImagesOverTheGameUntilHidden() throws Exception {
        java.io.File dir = activity.getFilesDir(), logo = new java.io.File(dir, "logo.png");
        // A readable 40×20 PNG, plus a missing file and a directory, neither of which can be
        // decoded.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 20, java.awt.image.BufferedImage.TYPE_INT_ARGB), "png", logo);
        String[] images = {logo.getPath(), dir + "/missing.png", dir.getPath()};
        // The first two arrays place each image's centre as a fraction of half the screen away
        // from its middle; the next two scale the image. Image 0 scaled 2×1 is 80×20 and centred
        // on 360,640, giving a translation of 320,630. Image 1 is 48×48 at (-1,1): 360−360−24 =
        // −24 and 640+640−24 = 1256.
        ShowLoadScreen(images, new float[] {0, -1, 1}, new float[] {0, 1, -1}, new float[] {2, 1, 1}, new float[] {1, 1, 1}, new float[3], 0);
        assertSame(LoadingSpinner.instance, shown());
        Object[] bmp = spinner("bmp"), transform = spinner("transform");
        // Each of the two unreadable paths gets a 48-pixel bitmap.
        assertEquals("40 48 48", ((Bitmap) bmp[0]).getWidth() + " " + ((Bitmap) bmp[1]).getWidth() + " " + ((Bitmap) bmp[2]).getHeight());
        float[] m = new float[9];
        ((Matrix) transform[0]).getValues(m);
        assertArrayEquals(new float[] {2, 0, 320, 0, 1, 630, 0, 0, 1}, m, 0f);
        ((Matrix) transform[1]).getValues(m);
        assertEquals("-24 1256", (int) m[2] + " " + (int) m[5]);

        HideLoadScreen();
        View game = shown();
        assertFalse(game instanceof LoadingSpinner);
        // A second hide changes nothing.
        HideLoadScreen();
        assertSame(game, shown());

        // With a nonzero last argument, the screen removes itself without any HideLoadScreen call.
        ShowLoadScreen(new String[] {logo.getPath()}, new float[1], new float[1], new float[] {1}, new float[] {1}, new float[1], 0.2f);
        assertTrue(shown() instanceof LoadingSpinner);
        await(() -> !(shown() instanceof LoadingSpinner));
    }

    ShadowLocationManager gps() {
        // Idles first, so that listener registrations and removals posted to the main thread are
        // counted.
        idle();
        return shadowOf((LocationManager) service(LOCATION_SERVICE));
    }

    int listeners() { return gps().getLocationUpdateListeners().size(); }

    // After a fix, the listener is gone and the coordinates flag is set at once. The address flag
    // is awaited because the lookup finishes later.
    void fix(double lat, double lng) throws InterruptedException {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        gps().simulateLocation(location);
        assertEquals(0, listeners());
        assertTrue(GetLocationCoordsUpdateStatus());
        await(() -> gps() != null && GetLocationUpdateStatus());
    }

    @Test public void geolocationFixStopsUpdatesAndLooksUpTheAddress() throws Exception {
        // Without Play services no listener is registered. With them, a request made while the
        // activity is stopped registers only once the activity restarts.
        StartGeoLocationUpdates(true);
        assertEquals(0, listeners());
        controller.pause().stop();
        installPlayServices();
        StartGeoLocationUpdates(true);
        assertEquals(0, listeners());
        controller.restart();
        assertEquals(1, listeners());
        // Before any fix, the coordinates are 0,0 and the address parts read "not_found".
        assertArrayEquals(new double[] {0, 0}, GetLatLng(), 0);
        assertEquals("not_found", GetCity());

        fix(48.86, 2.33);
        assertArrayEquals(new double[] {48.86, 2.33}, GetLatLng(), 0);
        assertEquals("France FR IDF Paris Rivoli 75001", String.join(" ", GetCountry(), GetCountryCode(), GetState(), GetCity(), GetStreet(), "" + GetPostalCode()));
        // Each reset clears its own flag. Clearing the address flag also sends the address back to
        // "not_found".
        ResetLocationCoordsUpdatedState();
        assertFalse(GetLocationCoordsUpdateStatus());
        ResetLocationUpdatedState();
        assertFalse(GetLocationUpdateStatus());
        assertEquals("not_found", GetCountry());

        StartGeoLocationUpdates(true);
        // North of 50°, GetPostalCode returns the postal code "SW1A 2JR" as 0, while the city is
        // still Paris.
        fix(51.5, -0.1);
        assertEquals("Paris 0", GetCity() + " " + GetPostalCode());
        // Cleared so that the wait inside fix waits for this lookup instead of passing on the
        // previous one's flag.
        ResetLocationUpdatedState();
        StartGeoLocationUpdates(true);
        // Above 60° the geocoder fails. The address flag is still set, since fix awaits it, and
        // the street stays "not_found".
        fix(70.1, 25.8);
        assertEquals("not_found", GetStreet());
    }
}
