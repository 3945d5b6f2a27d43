/*
 * Checks the subscription refresh that MainActivity runs on start. For a signed-in user, the owned
 * purchase receipt is sent to the backend and the server's answer replaces the stored user info. A
 * user with no receipt, or whose account the server no longer has, is signed out with a toast that
 * gives the reason. Each test starts a fresh backend; the activity is destroyed before the server
 * stops.
 */
package family.locator.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import family.locator.find.contacts.DataManager;
import server.LocalServer;

/** MainActivity sends the device's subscriptions to the server (IptRefresh) and applies the answer. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityReceiptTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;
    private ActivityController<MainActivity> main;

    @Before
    public void startServer() throws Exception {
        server = TestBackend.start();
    }

    @After
    public void stop() {
        // A test that failed before building the activity leaves it null.
        if (main != null) {
            main.destroy();
        }
        server.stop();
    }

    @Test
    public void theOwnedSubscriptionIsSentAndTheUserStaysSignedIn() {
        TestBackend.signInApp(app, "ann", "Ann");
        // Clearing the receipt and status and renaming the user on the server makes the refresh
        // visible. Only the app's send can restore the receipt, and only applying the answer
        // brings the new name into local storage.
        server.user("ann").addProperty("receipt", "");
        server.user("ann").addProperty("status", false);
        server.user("ann").addProperty("username", "Ann B");
        main = Robolectric.buildActivity(MainActivity.class).setup();

        // Waits, for 10 s at most, until the answer is applied locally.
        Calls.waitFor(() -> "Ann B".equals(DataManager.getInstance(app).getUserInfo().getUserName()));
        assertTrue(server.user("ann").get("receipt").getAsString().contains("\"productId\":\"sub_year_2\""));
        assertEquals("Ann B", DataManager.getInstance(app).getUserInfo().getUserName());
        assertTrue(DataManager.getInstance(app).getUserInfo().isStatus());
        assertTrue(DataManager.getInstance(app).hasUserBaseInfo());
    }

    /** Without a subscription, or when the server no longer has the account, the user is signed out. */
    @Test
    public void anUnsubscribedOrLostAccountIsSignedOut() throws Exception {
        TestBackend.signInApp(app, "ann", "Ann", "");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Calls.waitFor(() -> !DataManager.getInstance(app).hasUserBaseInfo());
        assertFalse(DataManager.getInstance(app).hasUserBaseInfo());
        assertEquals(app.getString(R.string.session_user_disabled), ShadowToast.getTextOfLatestToast());
        // Destroyed before the second case builds a new MainActivity.
        main.destroy();

        TestBackend.signInApp(app, "ann", "Ann");
        server.stop();
        // A new LocalServer instance doesn't know the account, so this case covers an account the
        // server has lost.
        server = TestBackend.start();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Calls.waitFor(() -> !DataManager.getInstance(app).hasUserBaseInfo());
        assertFalse(DataManager.getInstance(app).hasUserBaseInfo());
        assertEquals(app.getString(R.string.session_account_removed), ShadowToast.getTextOfLatestToast());
    }
}
