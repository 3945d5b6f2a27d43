package family.locator.find.common.billing.util;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps Play Billing for the subscription screens. It connects at once; when set up, the
 * listener hears onBillingSetupFinished and then the owned subscriptions through
 * onPurchasesUpdated, as it does again on every refresh; a purchase flow that ends in a purchase
 * reports it the same way. Every failure (a cancelled flow too) reaches onBillingError with the
 * BillingClient response code.
 */
public class BillingHelper implements PurchasesUpdatedListener {

    /** MainActivity hears only the purchases, so the other two do nothing unless overridden. */
    public interface BillingListener {
        void onPurchasesUpdated(List<Purchase> purchases);

        default void onBillingError(int error) {
        }

        default void onBillingSetupFinished() {
        }
    }

    private final Activity activity;
    private final BillingListener listener;
    private final BillingClient billingClient;

    public BillingHelper(Activity activity, BillingListener listener) {
        this.activity = activity;
        this.listener = listener;
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        whenConnected(() -> {
            listener.onBillingSetupFinished();
            queryPurchases();
        });
    }

    /** Stops the connection; nothing more reaches the listener. */
    public void release() {
        billingClient.endConnection();
    }

    /** Reports the owned subscriptions again, for instance after an account was added. */
    public void refresh() {
        whenConnected(this::queryPurchases);
    }

    public void launchBillingFlow(String sku, ArrayList<String> skus, String type) {
        launchFlow(sku, skus, null, null, type);
    }

    /** Buys sku in place of the subscription oldSku bought with purchaseToken. */
    public void launchUpgradeFlow(String sku, ArrayList<String> skus, String oldSku, String purchaseToken, String type) {
        launchFlow(sku, skus, oldSku, purchaseToken, type);
    }

    /** The details of all skus are asked for; the flow is launched for sku's. */
    private void launchFlow(String sku, ArrayList<String> skus, String oldSku, String purchaseToken, String type) {
        whenConnected(() -> {
            SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(type).build();
            billingClient.querySkuDetailsAsync(params, (result, detailsList) -> {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    listener.onBillingError(result.getResponseCode());
                    return;
                }
                for (SkuDetails details : detailsList) {
                    if (details.getSku().equals(sku)) {
                        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setSkuDetails(details);
                        if (oldSku != null) {
                            builder.setOldSku(oldSku, purchaseToken);
                        }
                        BillingResult launched = billingClient.launchBillingFlow(activity, builder.build());
                        if (launched.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            listener.onBillingError(launched.getResponseCode());
                        }
                        return;
                    }
                }
                listener.onBillingError(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE);
            });
        });
    }

    private void queryPurchases() {
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            listener.onPurchasesUpdated(result.getPurchasesList());
        } else {
            listener.onBillingError(result.getResponseCode());
        }
    }

    /** Runs task now when connected, else once the connection is set up. */
    private void whenConnected(Runnable task) {
        if (billingClient.isReady()) {
            task.run();
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    task.run();
                } else {
                    listener.onBillingError(result.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The next call connects again.
            }
        });
    }

    /** The outcome of a purchase flow. */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            listener.onPurchasesUpdated(purchases);
        } else {
            listener.onBillingError(result.getResponseCode());
        }
    }
}
