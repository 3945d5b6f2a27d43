/*
 * Starts AppService under Robolectric against a fresh local backend, feeds it simulated GPS fixes,
 * then checks what the backend and DataManager hold. Each test signs a user into the app and
 * starts the service, through MainActivity once and directly otherwise. It then moves the device
 * with deviceAt and polls a DataManager condition with Calls.waitFor, since the results arrive
 * asynchronously. The cases cover the report and circle sync, sign-out when the backend lacks the
 * account or the subscription, the rules for uploading track points, and the retries of a failing
 * upload.
 */
package family.locator.find.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.net.ConnectivityManager;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import family.locator.find.Calls;
import family.locator.find.MainActivity;
import family.locator.find.R;
import family.locator.find.TestBackend;
import family.locator.find.contacts.DataManager;
import family.locator.find.network.bean.GroupUserBean;
import family.locator.find.network.bean.LocationBean;
import server.LocalServer;

/** The location report and sync, and the track upload, from AppService's start. */
@RunWith(RobolectricTestRunner.class)
public class AppServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    /**
     * Started before each test; one test swaps it for a new server, and stop() stops whichever one
     * is current.
     */
    private LocalServer server;
    private ActivityController<MainActivity> main;
    private ServiceController<AppService> service;

    @Before
    public void startServer() throws Exception {
        server = TestBackend.start();
        // The background location permission is granted alongside the foreground ones before any
        // service starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    @After
    public void stop() {
        // A controller stays null in any test that never builds it.
        if (service != null) {
            service.destroy();
        }
        if (main != null) {
            main.destroy();
        }
        server.stop();
    }

    /** A new fix on the device, the fused updates' interval after the one before. */
    private void deviceAt(double latitude, double longitude) {
        // Idling three minutes of main-looper time first also advances the elapsed-realtime clock
        // that stamps the fix, so each fix is newer than the one before.
        ShadowLooper.idleMainLooper(3, TimeUnit.MINUTES);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);
    }

    private String quitNotificationText() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the standard text extra of the notification posted with id 2; the sign-out tests
        // compare it with the reason they expect.
        return shadowOf(manager).getNotification(2).extras.getCharSequence("android.text").toString();
    }

    @Test
    public void reportsTheDeviceLocationAndSavesTheSyncedCircle() {
        // The backend gets a paid receipt and a circle before the app signs in, so the sync finds
        // both.
        TestBackend.signIn("ann", "Ann", TestBackend.PAID_RECEIPT);
        TestBackend.createCircle("ann", "Family");
        TestBackend.signInApp(app, "ann", "Ann");

        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Three 100 ms idles of the main looper let MainActivity's posted start run and queue the
        // service intent.
        for (int frame = 0; frame < 3; frame++) {
            // the first frame attaches the screen; its content view's posted start runs after it
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AppService.class.getName(), started.getComponent().getClassName());
        // The service is built from the very intent MainActivity started, not from a fresh one.
        service = Robolectric.buildService(AppService.class, started).create().startCommand(0, 1);
        deviceAt(40.7830, -73.9650);

        // Waits for two results: the synced circle saved in DataManager and, inside it, a location
        // for its first member.
        Calls.waitFor(() -> DataManager.getInstance(app).getCurGroupDetails() != null
                && DataManager.getInstance(app).getCurGroupDetails().getGroupUsersInfo().get(0).getLocation() != null);
        // These fields are read back from the backend's user record, which the service's report
        // wrote.
        JsonObject stored = server.user("ann");
        assertEquals("always", stored.get("location_auth_status").getAsString());
        assertEquals("cellular", stored.get("network_status").getAsString());
        GroupUserBean ann = DataManager.getInstance(app).getCurGroupDetails().getGroupUsersInfo().get(0);
        assertEquals("ann", ann.getUserInfo().getUid());
        // The test sets no street on the fix, so this street name comes from the report path, not
        // from the test.
        assertEquals("Central Park", ann.getLocation().getStreet());
        assertEquals(40.7830, ann.getLocation().getLatitude(), 1e-6);
    }

    @Test
    public void aSyncOfAnAccountTheServerNoLongerHasClearsIt() throws Exception {
        TestBackend.signInApp(app, "ann", "Ann");
        // Restarting the backend yields a server without the account that the device is still
        // signed into.
        server.stop();
        server = TestBackend.start();
        service = Robolectric.buildService(AppService.class).create().startCommand(0, 1);
        deviceAt(40.7830, -73.9650);

        // Polls until the sync clears the local sign-in; the quit notification then names the
        // reason.
        Calls.waitFor(() -> !DataManager.getInstance(app).hasUserBaseInfo());
        assertFalse(DataManager.getInstance(app).hasUserBaseInfo());
        assertEquals(app.getString(R.string.toast_tip4), quitNotificationText());
    }

    @Test
    public void aUserWithoutSubscriptionIsSignedOutAfterTheSync() {
        // Signs in on the device with an empty receipt, unlike the paid sign-in of the first test.
        TestBackend.signInApp(app, "ann", "Ann", "");
        service = Robolectric.buildService(AppService.class).create().startCommand(0, 1);
        deviceAt(40.7830, -73.9650);

        Calls.waitFor(() -> !DataManager.getInstance(app).hasUserBaseInfo());
        assertFalse(DataManager.getInstance(app).hasUserBaseInfo());
        assertEquals(app.getString(R.string.toast_stop_increase_trial), quitNotificationText());
    }

    /**
     * Each fix is compared with the cached track point (150 m, 180 s, 0.3 m/s): a point near it,
     * or reached slowly, reports the cached point; a fast move reports the new one; a jump within
     * 180 s, or without a network, only caches the new point.
     */
    @Test
    public void trackRules() {
        TestBackend.signInApp(app, "ann", "Ann");
        service = Robolectric.buildService(AppService.class).create().startCommand(0, 1);
        // {seconds since the cached point, metres north of it, reported: 0 none, 1 cached point, 2 new point}
        double[][] cases = {{60, 50, 1}, {60, 500, 0}, {1000, 200, 1}, {300, 500, 2}};
        double latitude = 10;
        for (double[] c : cases) {
            // Moving each case's cached point one more degree north keeps the points of the cases
            // apart.
            latitude += 1;
            LocationBean cached = new LocationBean();
            cached.setLatitude(latitude);
            cached.setLongitude(20);
            // The cached timestamp is in seconds, set c[0] seconds in the past.
            cached.setTimestamp(System.currentTimeMillis() / 1000 - (long) c[0]);
            DataManager.getInstance(app).saveLastLocation(cached);
            int before = server.tracksOf("ann").size();
            // One degree of latitude is about 111195 m, so this puts the fix c[1] metres north of
            // the cached point.
            double newLatitude = latitude + c[1] / 111195.0;
            deviceAt(newLatitude, 20);

            // Waits until the service has stored a point newer than the cached one, which happens
            // whether or not anything was uploaded.
            Calls.waitFor(() -> DataManager.getInstance(app).getLastLocationStored().getTimestamp() > cached.getTimestamp());
            List<JsonObject> tracks = server.tracksOf("ann");
            // Exactly one upload is expected when a point is reported, and none otherwise.
            assertEquals("case " + c[0] + " s, " + c[1] + " m", before + (c[2] == 0 ? 0 : 1), tracks.size());
            if (c[2] != 0) {
                double reported = tracks.get(tracks.size() - 1).get("latitude").getAsDouble();
                assertEquals(c[2] == 1 ? latitude : newLatitude, reported, 1e-6);
            }
        }
        int before = server.tracksOf("ann").size();
        // With every network removed, the next fix is stored locally and the upload count must not
        // change.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        deviceAt(30, 20);
        Calls.waitFor(() -> DataManager.getInstance(app).getLastLocationStored().getLatitude() == 30);
        assertEquals(30, DataManager.getInstance(app).getLastLocationStored().getLatitude(), 1e-6);
        assertEquals(before, server.tracksOf("ann").size());
    }

    /** A failed track upload is sent again at once, eight times in all, then its point is cached. */
    @Test
    public void aFailedTrackUploadIsRetriedEightTimes() throws Exception {
        TestBackend.signInApp(app, "ann", "Ann");
        AtomicInteger tries = new AtomicInteger();
        // Port 0 lets the OS pick a free port. Every request gets a 500 with no body, and only
        // paths ending in ReportTrack are counted.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().endsWith("ReportTrack")) {
                tries.incrementAndGet();
            }
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        // Points the app's requests at the failing server.
        System.setProperty("family.locator.server", "http://127.0.0.1:" + failing.getAddress().getPort());
        try {
            service = Robolectric.buildService(AppService.class).create().startCommand(0, 1);
            deviceAt(40.7830, -73.9650);

            // The javadoc has the point cached only after the last retry, so the retry count can
            // be checked as soon as the point appears.
            Calls.waitFor(() -> DataManager.getInstance(app).getLastLocationStored() != null);
            assertEquals(8, tries.get());
            assertEquals(40.7830, DataManager.getInstance(app).getLastLocationStored().getLatitude(), 1e-6);
        } finally {
            failing.stop(0);
        }
    }
}
