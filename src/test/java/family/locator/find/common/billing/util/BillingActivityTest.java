/*
 * Checks the paywall that comes before creating a circle. A signed-in user who has not paid is
 * sent to BillingActivity by CreateCircleActivity.start. Only a paid purchase reported through
 * onPurchasesUpdated makes the user premium, sends the receipt to the test server and lets the
 * next start reach CreateCircleActivity. The TestBackend rule serves the app's requests, and each
 * test signs in ann and builds a bare host activity to start from.
 */
package family.locator.find.common.billing.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import family.locator.find.Calls;
import family.locator.find.R;
import family.locator.find.TestBackend;
import family.locator.find.contacts.DataManager;
import family.locator.find.util.AppFlavorUtils;
import family.locator.find.view.CreateCircleActivity;

@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {
    /**
     * Serves the backend during each test; its user records are read back to check the stored
     * receipt.
     */
    @Rule
    public final TestBackend.Server server = new TestBackend.Server();
    private Activity host;

    @Before
    public void signIn() throws Exception {
        // Signs the app in as ann, so the billing and circle screens run for a signed-in user.
        TestBackend.signInApp(RuntimeEnvironment.getApplication(), "ann", "Ann", "");
        // A plain Activity acts as host, so the intents it starts can be read from its shadow.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private BillingActivity openFromCreateCircle() {
        CreateCircleActivity.start(host, null);
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(BillingActivity.class.getName(), next.getComponent().getClassName());
        // The extra records which screen sent the user to billing.
        assertEquals("from_create_circle", next.getStringExtra("extra_from"));
        return Robolectric.buildActivity(BillingActivity.class, next).setup().get();
    }

    @Test
    public void purchaseAttemptFromCreateCircleEndsUnpaid() {
        BillingActivity billing = openFromCreateCircle();
        assertEquals(View.VISIBLE, billing.findViewById(R.id.btn_yearly).getVisibility());
        assertEquals(View.VISIBLE, billing.findViewById(R.id.btn_monthly).getVisibility());

        billing.findViewById(R.id.btn_yearly).performClick();
        Calls.waitFor(() -> false);

        // The attempt alone leaves every flag unpaid: the user is neither premium nor subscribed,
        // and the server's receipt is still an empty string.
        assertFalse(AppFlavorUtils.isPremiumUser(billing));
        assertFalse(DataManager.getInstance(billing).isSubState());
        assertEquals("", server.user("ann").get("receipt").getAsString());
        // Starting circle creation again still leads to the paywall.
        CreateCircleActivity.start(host, null);
        assertEquals(BillingActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void paidPurchaseSendsTheReceiptAndOpensCreateCircle() throws Exception {
        BillingActivity billing = openFromCreateCircle();
        billing.findViewById(R.id.btn_yearly).performClick();
        // A paid purchase exists only in tests: the billing stand-in never makes one.
        billing.onPurchasesUpdated(Collections.singletonList(new Purchase("{\"orderId\":\"GPA.1\","
                + "\"productId\":\"sub_year_2\",\"purchaseTime\":1700000000000,\"purchaseState\":0,"
                + "\"purchaseToken\":\"token-1\",\"autoRenewing\":true}", "signature")));
        // Waits until the receipt on the server carries the purchase token, which shows the upload
        // has completed.
        Calls.waitFor(() -> server.user("ann").get("receipt").getAsString().contains("token-1"));

        // The receipt also carries the product id from the purchase JSON.
        assertTrue(server.user("ann").get("receipt").getAsString().contains("sub_year_2"));
        assertTrue(AppFlavorUtils.isPremiumUser(billing));
        CreateCircleActivity.start(host, null);
        // Now that the user is premium, the same start goes straight to CreateCircleActivity.
        assertEquals(CreateCircleActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }
}
