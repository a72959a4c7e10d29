/*
 * Prepares the Robolectric device for the app's tests and drives it. setUp starts StubServer,
 * grants location permissions, reports no platform geocoder, feeds a GPS fix and installs handler
 * apps for dial and web intents. waitFor pumps the main looper until a condition holds or 30
 * seconds pass, and most helpers build on it. holdLoads and runLoads work as a pair: the first
 * routes AsyncTask work into a list, and the second restores the executor, runs that work and
 * delivers its results. next turns the last intent an activity started into a set-up activity of
 * the expected class.
 */
package com.cynoria.guru;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowGeocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** The host's part for tests and the launcher: the device, the replacement server, and waiting for the app. */
final class Device {
    /** 10 Downing Street, in the stub city. */
    static final double LATITUDE = 51.5034;
    static final double LONGITUDE = -0.1276;

    private Device() {
    }

    /** Starts the replacement server and gives the device a GPS fix at the point, no platform geocoder and a network. */
    static void setUp(double latitude, double longitude) throws Exception {
        // The server starts first, so any screen opened afterwards can reach it.
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Makes Geocoder.isPresent() report false to the app.
        ShadowGeocoder.setIsPresent(false);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Stamps the fix with the current time, so it reads as fresh.
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        // Without these handlers, dial and browser intents would resolve to no activity.
        installApp("com.example.dialer", Intent.ACTION_DIAL, "tel");
        installApp("com.example.browser", Intent.ACTION_VIEW, "http", "https");
    }

    /** Another app on the phone that handles the action for the schemes. */
    private static void installApp(String name, String action, String... schemes) {
        ComponentName app = new ComponentName(name, name + ".Main");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        // addActivityIfNotPresent keeps repeated setUp calls from adding the component twice.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /** Runs the main looper, while the app's background tasks work, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // idle runs all work posted to the main thread so far, including the results that
            // background tasks post.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there in time");
            }
            // The sleep gives background threads time between checks.
            Thread.sleep(20);
        }
    }

    /** The page at the address, as the replacement server serves it. */
    static String fetch(String url) throws java.io.IOException {
        // Reads the whole body and decodes it as UTF-8.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /**
     * Opens the screen with its loading held back, leaves it while the dialog shows, then lets the
     * load finish: the dialog is closed and the load never reaches the left screen's list.
     */
    static void leftWhileLoading(Class<? extends Activity> type, Intent intent, int listId) throws InterruptedException {
        List<Runnable> held = holdLoads();
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // Leaves the screen while its dialog still shows and its load is held.
        screen.pause().stop().destroy();
        assertFalse(loading.isShowing());
        runLoads(held);
        // A null adapter means the finished load was never applied to the destroyed screen.
        assertNull(((android.widget.ListView) screen.get().findViewById(listId)).getAdapter());
    }

    /** Holds back the app's background loads from now on; they wait in the list returned. */
    static List<Runnable> holdLoads() {
        List<Runnable> held = new ArrayList<>();
        // Each AsyncTask's work is added to the list as a Runnable instead of running.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /** Lets loads run as started again, runs the held ones and delivers their results. */
    static void runLoads(List<Runnable> held) throws InterruptedException {
        // null restores the usual executor for loads started later.
        ShadowPausedAsyncTask.overrideExecutor(null);
        for (Runnable load : held) {
            load.run();
        }
        // A condition that is already true makes waitFor idle the main looper once, which delivers
        // the results.
        waitFor(() -> true);
    }

    /** Starts the activity that the given one asked for last, as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails when nothing was started, or when a different class was started.
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        // setup takes the new activity through create, start and resume, as a real launch would.
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
