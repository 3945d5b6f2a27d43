/*
 * Shows a subscription paywall with a looping hint animation and a swipeable guide banner, and
 * acts as the listener for a BillingHelper that drives subscription purchases. onCreate reads the
 * entry source and flags from the intent, creates the helper and wires the views. When billing
 * setup finishes, an auto-subscribe extra can simulate a yearly click. A plan click records
 * tempSku, and oldSku from the last known subscription, logs analytics, then launches either a new
 * purchase or an upgrade. onPurchasesUpdated and onBillingError act on the outcome mainly while
 * purchasing is set: they report orders to the server, store the subscription state, and route to
 * the main screen or a restart dialog. Analytics event names are chosen throughout from the entry
 * source string.
 */
package family.locator.find.common.billing.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.android.billingclient.api.Purchase;
import com.yanzhenjie.nohttp.rest.Response;
import com.youth.banner.Banner;
import com.youth.banner.adapter.BannerAdapter;
import com.youth.banner.indicator.CircleIndicator;

import family.locator.find.MainActivity;
import family.locator.find.R;
import family.locator.find.SplashActivity;
import family.locator.find.SwipeBackActivity;
import family.locator.find.contacts.DataManager;
import family.locator.find.util.AppFlavorUtils;
import family.locator.find.util.DimenUtils;
import family.locator.find.util.EventLogger;
import family.locator.find.util.Logger;
import family.locator.find.net.AipResponse;
import family.locator.find.net.IptRefreshRequest;
import family.locator.find.http.callback.ResponseCallback;
import family.locator.find.http.request.HttpManager;
import family.locator.find.http.request.HttpTask;
import family.locator.find.network.bean.OrderBean;
import family.locator.find.network.bean.UserBean;
import family.locator.find.thirdparty.RobotoMediumTextView;
import family.locator.find.thirdparty.SubscribeDialogFragment;
import family.locator.find.view.InputCircleInvitationActivity;
import toast.support.compat.widget.ToastHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BillingActivity extends SwipeBackActivity implements View.OnClickListener, BillingHelper.BillingListener {
    /**
     * Request code for the sign-in intent; onActivityResult handles the result only when this code
     * comes back.
     */
    private static final int REQUEST_CODE_SIGN_IN = 1001;

    private View closeButton;
    private View yearlyButton;
    private View monthlyButton;
    private TextView inviteText;
    private RobotoMediumTextView skipText;


    /**
     * View shaken by the first animation; cancelAnimation also clears its view animation.
     */
    private View animatedView;
    /**
     * Hint view that appears after the shake, slides across and hides again on every loop.
     */
    private View slideView;
    private TextView titleText;
    private TextView subtitleText;


    private TextView featureText1;
    private TextView featureText2;
    private TextView featureText3;

    private TextView priceText;

    /**
     * Self-restarting set from createSlideAnimator; only cancelAnimation stops it, by removing its
     * listeners first.
     */
    private AnimatorSet animatorSet;

    /**
     * Value of the "extra_from" extra; it selects the per-source suffix of every analytics event
     * on this page.
     */
    private String fromSource;
    /**
     * When true, an existing subscription found while no purchase is in progress does not trigger
     * the restart dialog.
     */
    private boolean extraIsSub;
    /**
     * Set once a billing flow has been launched. It decides whether onPurchasesUpdated takes the
     * success path and whether onBillingError reacts at all.
     */
    private boolean purchasing;
    /**
     * Sku of the known subscription last seen in onPurchasesUpdated. Plan clicks compare against
     * it to decide what oldSku becomes.
     */
    private String lastSku = "";
    /**
     * Set true when an update contains one of the four known subscription skus, and reset only by
     * a null or empty update. An update holding only unknown skus therefore keeps the earlier
     * value.
     */
    private boolean newSub;
    /**
     * Plan chosen by the most recent yearly or monthly click; launchPurchaseFlow does nothing
     * while it is empty.
     */
    private String tempSku = "";
    /**
     * Subscription to be replaced. It is non-empty only when lastSku held a different plan at
     * click time.
     */
    private String oldSku = "";

    private BillingHelper billingManager;
    /**
     * Purchase matched in onPurchasesUpdated; its token is needed to launch an upgrade from
     * oldSku.
     */
    private Purchase purchase;

    private GoogleSignInClient signInClient;


    /**
     * Logs the per-source click event for the two purchasable plans, then the generic click event
     * and the invite-code variant. A source outside the five known ones logs only the generic
     * events, and any other sku logs nothing.
     */
    private void logSubClick(String source, String sku) {
        switch (sku) {
            case "sub_year_2":
                if (TextUtils.equals(source, "from_open_app")) {
                    EventLogger.logEvent(this, "click_sub_yearkly_login");
                } else if (TextUtils.equals(source, "from_tool_bar")) {
                    EventLogger.logEvent(this, "click_sub_yearkly_topbar");
                } else if (TextUtils.equals(source, "from_create_circle")) {
                    EventLogger.logEvent(this, "click_sub_yearkly_creat");
                } else if (TextUtils.equals(source, "from_join_circle")) {
                    EventLogger.logEvent(this, "click_sub_yearkly_join");
                } else if (TextUtils.equals(source, "from_remove_ad")) {
                    EventLogger.logEvent(this, "click_sub_yearkly_remove_ad");
                }

                EventLogger.logEvent(this, "click_sub_yearkly");
                logUserEvent("inv_code_user_sub_yearkly_click");
                break;
            case "sub_month_1":
                if (TextUtils.equals(source, "from_open_app")) {
                    EventLogger.logEvent(this, "click_sub_monthly_login");
                } else if (TextUtils.equals(source, "from_tool_bar")) {
                    EventLogger.logEvent(this, "click_sub_monthly_topbar");
                } else if (TextUtils.equals(source, "from_create_circle")) {
                    EventLogger.logEvent(this, "click_sub_monthly_creat");
                } else if (TextUtils.equals(source, "from_join_circle")) {
                    EventLogger.logEvent(this, "click_sub_monthly_join");
                } else if (TextUtils.equals(source, "from_remove_ad")) {
                    EventLogger.logEvent(this, "click_sub_monthly_remove_ad");
                }
                EventLogger.logEvent(this, "click_sub_monthly");
                logUserEvent("inv_code_user_sub_monthly_click");
                break;
            default:
                break;
        }
    }

    /**
     * Logs the per-source page-show event, then the generic and invite-code events; these last two
     * are logged for any source.
     */
    private void logSubPageShow(String source) {
        switch (source) {
            case "from_open_app":
                EventLogger.logEvent(this, "show_sub_page_login");
                break;
            case "from_tool_bar":
                EventLogger.logEvent(this, "show_sub_page_topbar");
                break;
            case "from_create_circle":
                EventLogger.logEvent(this, "show_sub_page_creat");
                break;
            case "from_join_circle":
                EventLogger.logEvent(this, "show_sub_page_join");
                break;
            case "from_remove_ad":
                EventLogger.logEvent(this, "show_sub_page_remove_ads");
                break;
        }
        EventLogger.logEvent(this, "show_sub_page");
        logUserEvent("inv_code_user_sub_page_show");
    }

    // Only reported for users who came in through an invite code
    private void logUserEvent(String event) {
        if (DataManager.getInstance(getApplicationContext()).isInviteCodeUser()) {
            EventLogger.logEvent(getApplicationContext(), event);
        }
    }

    /**
     * Attaches the billing error code as "fail_reason" and logs a per-source and a generic failure
     * event for the plan in tempSku. Other skus log nothing.
     */
    private void logPurchaseFail(String source, String sku, int code) {
        Bundle params = new Bundle();
        params.putInt("fail_reason", code);
        switch (sku) {
            case "sub_year_2":
                if (TextUtils.equals(source, "from_open_app")) {
                    EventLogger.logEventWithParams(this, "first_purchased_yearly_fail_login", params);
                } else if (TextUtils.equals(source, "from_tool_bar")) {
                    EventLogger.logEventWithParams(this, "first_purchased_yearly_fail_topbar", params);
                } else if (TextUtils.equals(source, "from_create_circle")) {
                    EventLogger.logEventWithParams(this, "first_purchased_yearly_fail_creat", params);
                } else if (TextUtils.equals(source, "from_join_circle")) {
                    EventLogger.logEventWithParams(this, "first_purchased_yearly_fail_join", params);
                } else if (TextUtils.equals(source, "from_remove_ad")) {
                    EventLogger.logEventWithParams(this, "first_purchased_yearly_fail_remove_ad", params);
                }
                EventLogger.logEventWithParams(this, "first_purchased_yearly_fail", params);
                break;
            case "sub_month_1":
                if (TextUtils.equals(source, "from_open_app")) {
                    EventLogger.logEventWithParams(this, "first_purchased_monthly_fail_login", params);
                } else if (TextUtils.equals(source, "from_tool_bar")) {
                    EventLogger.logEventWithParams(this, "first_purchased_monthly_fail_topbar", params);
                } else if (TextUtils.equals(source, "from_create_circle")) {
                    EventLogger.logEventWithParams(this, "first_purchased_monthly_fail_creat", params);
                } else if (TextUtils.equals(source, "from_join_circle")) {
                    EventLogger.logEventWithParams(this, "first_purchased_monthly_fail_join", params);
                } else if (TextUtils.equals(source, "from_remove_ad")) {
                    EventLogger.logEventWithParams(this, "first_purchased_monthly_fail_remove_ad", params);
                }

                EventLogger.logEvent(this, "first_purchased_monthly_fail");
                break;
            default:
                break;
        }
    }

    /**
     * Runs after a successful purchase, which makes these "try" events success events. For the
     * yearly plan it adds a secondary event when the page was opened with "extra_auto_sub",
     * whether or not the click itself was automatic.
     */
    private void logPurchaseTry(String source, String sku) {
        switch (sku) {
            case "sub_year_2":
                if (TextUtils.equals(source, "from_open_app")) {
                    EventLogger.logEvent(this, "first_purchased_yearly_try_login");
                } else if (TextUtils.equals(source, "from_tool_bar")) {
                    EventLogger.logEvent(this, "first_purchased_yearly_try_topbar");
                } else if (TextUtils.equals(source, "from_create_circle")) {
                    EventLogger.logEvent(this, "first_purchased_yearly_try_creat");
                } else if (TextUtils.equals(source, "from_join_circle")) {
                    EventLogger.logEvent(this, "first_purchased_yearly_try_join");
                } else if (TextUtils.equals(source, "from_remove_ad")) {
                    EventLogger.logEvent(this, "first_purchased_yearly_try_remove_ad");

                }

                EventLogger.logEvent(this, "first_purchased_yearly_try");
                logUserEvent("inv_code_user_sub_yearly_try_suc");

                Intent intent = getIntent();
                if (intent.getBooleanExtra("extra_auto_sub", false)) {
                    EventLogger.logEvent(this, "sub_page_secondary_yearly_try_suc");
                }

                break;
            case "sub_month_1":
                if (TextUtils.equals(source, "from_open_app")) {
                    EventLogger.logEvent(this, "first_purchased_monthly_try_login");
                } else if (TextUtils.equals(source, "from_tool_bar")) {
                    EventLogger.logEvent(this, "first_purchased_monthly_try_topbar");
                } else if (TextUtils.equals(source, "from_create_circle")) {
                    EventLogger.logEvent(this, "first_purchased_monthly_try_creat");
                } else if (TextUtils.equals(source, "from_join_circle")) {
                    EventLogger.logEvent(this, "first_purchased_monthly_try_join");
                } else if (TextUtils.equals(source, "from_remove_ad")) {
                    EventLogger.logEvent(this, "first_purchased_monthly_try_remove_ad");
                }

                EventLogger.logEvent(this, "first_purchased_monthly_try");
                logUserEvent("inv_code_user_sub_monthy_try_suc");

                break;
            default:
                break;
        }
    }


    /**
     * Feeds three drawables to the adapter. The adapter pairs each one with a title by position,
     * so this list must not grow beyond its three titles.
     */
    private void initBanner() {
        Banner banner = findViewById(R.id.banner_view);
        banner.addBannerLifecycleObserver(this);
        banner.setAdapter(new BannerAdapterAdapter(Arrays.asList(R.drawable.swipe_guide01, R.drawable.swipe_guide02, R.drawable.swipe_guide03)));
        banner.setIndicator((CircleIndicator) findViewById(R.id.banner_indicator), false);
    }

    /**
     * Reset purchasing before anything else, so a recreated page never treats a pending update as
     * its own purchase.
     */
    private void initViews() {
        purchasing = false;
        closeButton = findViewById(R.id.btn_close);
        closeButton.setOnClickListener(this);
        yearlyButton = findViewById(R.id.btn_yearly);
        yearlyButton.setOnClickListener(this);
        findViewById(R.id.msg_more).setOnClickListener(this);
        animatedView = findViewById(R.id.bt_close_image);
        slideView = findViewById(R.id.bt_arrow);
        // The hint starts looping as soon as the views exist and runs until releaseResources
        // cancels it.
        animatorSet = createSlideAnimator(this, animatedView, slideView);
        animatorSet.start();
        monthlyButton = findViewById(R.id.btn_monthly);
        monthlyButton.setOnClickListener(this);
        skipText = findViewById(R.id.skip_button);
        inviteText = findViewById(R.id.invite_text);
        inviteText.setOnClickListener(this);
        // Users who already have base info and joined through an invite code have no use for the
        // invite entry, so it is hidden.
        if (DataManager.getInstance(getApplicationContext()).hasUserBaseInfo()
                && DataManager.getInstance(getApplicationContext()).isInviteCodeUser()) {
            inviteText.setVisibility(View.GONE);
        }
        titleText = findViewById(R.id.billing_title);
        subtitleText = findViewById(R.id.first_free_7_days);
        featureText1 = findViewById(R.id.feature_text_1);

        priceText = findViewById(R.id.price_text);
        featureText2 = findViewById(R.id.feature_text_2);
        featureText3 = findViewById(R.id.feature_text_3);


        // Fonts are applied only after every text view field has been looked up, because both
        // methods dereference those fields.
        applyRobotoFont();
        applyBoldFont();
        // Relies on onCreate having set fromSource before calling initViews.
        logSubPageShow(fromSource);
    }

    /**
     * Opens the invitation-code screen in its login mode.
     */
    private void openInviteCode() {
        Bundle bundle = new Bundle();
        bundle.putString("extra_type", "type_invite_login");
        InputCircleInvitationActivity.launch(this, bundle);
    }

    /**
     * Builds a two-step loop. First the core view shakes horizontally by 25, -25, 15, -15, 6, -6
     * then 0 pixels over 1000 ms after a 200 ms delay, and the hand is shown at its end. The hand
     * then slides from -42 dp (converted to pixels) to the dimen_b offset over 1200 ms and hides.
     * One cycle takes 2.4 s.
     */
    private static AnimatorSet createSlideAnimator(Context context, final View core, final View hand) {
        ObjectAnimator coreAnim = ObjectAnimator.ofFloat(core, "translationX", 0.0f, (float) 25.0f, (float) (-25.0f), (float) 15.0f,
                (float) (-15.0f), (float) 6.0f, (float) (-6.0f), (float) 0.0f);
        coreAnim.setDuration(1000);
        coreAnim.setStartDelay(200);
        coreAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (hand != null) {
                    hand.setVisibility(View.VISIBLE);
                }
            }
        });

        // Despite its name this is the end position of the hand slide; the start is the negative
        // 42 dp offset.
        int handStartX = context.getResources().getDimensionPixelOffset(R.dimen.dimen_b);

        ObjectAnimator handAnim = ObjectAnimator.ofFloat(hand, "translationX", -DimenUtils.dpToPx(context, 42.0F),
                (float) handStartX);
        handAnim.setDuration(1200);
        handAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (hand != null) {
                    hand.setVisibility(View.GONE);
                }
            }
        });


        // Declared final so the end listener below can restart this same set.
        final AnimatorSet animatorSet = new AnimatorSet();
        // Restart the whole sequence when it ends so the hint keeps looping
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator set) {
                super.onAnimationEnd(set);
                animatorSet.start();
            }
        });
        animatorSet.playSequentially(coreAnim, handAnim);
        return animatorSet;
    }


    /**
     * Listeners are removed before cancel because cancelling an Animator also fires
     * onAnimationEnd, which would otherwise restart the loop at once.
     */
    private void cancelAnimation() {
        if (animatorSet != null) {
            animatedView.clearAnimation();
            animatorSet.removeAllListeners();
            animatorSet.cancel();
        }
    }

    /**
     * Sends the purchases to the server together with the user's uid. Each Purchase is copied into
     * an OrderBean, and the list's toString becomes the receipt. The request is skipped entirely
     * without a uid or base user info. A null or empty list still sends a request, with an empty
     * receipt. The response callbacks ignore the result.
     */
    private void reportOrders(List<Purchase> purchases) {
        Logger.logError("requestAIP()   " + purchases);

        UserBean userBean = DataManager.getInstance(getApplicationContext()).getUserInfo();

        Logger.logError("requestAIP()   userBean = " + userBean + "    isSignIn() : " + DataManager.getInstance(getApplicationContext()).hasUserBaseInfo());

        String uid = "";
        if (userBean != null) {
            uid = userBean.getUid();
        }

        // Both a non-empty uid and stored base info are required, because the receipt is tied to
        // the uid.
        if (TextUtils.isEmpty(uid) || !DataManager.getInstance(getApplicationContext()).hasUserBaseInfo()) {
            return;
        }

        List<OrderBean> list = new ArrayList<>();
        String receipt = "";
        if (purchases != null && purchases.size() > 0) {
            for (Purchase p : purchases) {
                OrderBean orderBean = new OrderBean();
                orderBean.orderId = p.getOrderId();
                orderBean.packageName = p.getPackageName();
                orderBean.productId = p.getSku();
                orderBean.purchaseTime = p.getPurchaseTime();
                orderBean.purchaseState = p.getPurchaseState();
                orderBean.purchaseToken = p.getPurchaseToken();
                orderBean.autoRenewing = p.isAutoRenewing();
                orderBean.acknowledged = p.isAcknowledged();

                list.add(orderBean);
            }
            if (list.size() > 0) {
                receipt = list.toString();
            }
        }

        Logger.logError("requestAIP()   receipt = " + receipt);

        IptRefreshRequest.Builder builder = new IptRefreshRequest.Builder();
        builder.setUid(uid);
        builder.setReceipt(receipt);
        HttpTask request = builder.build();
        AipResponse response = new AipResponse();
        response.setListener(new ResponseCallback() {
            @Override
            public void onMessage(String message) {

            }

            @Override
            public void onResponse(int responseCode, Response<String> responseString) {

            }
        });
        // This tag lets onDestroy cancel the request through HttpManager if the page closes first.
        request.setCancelSign("SubscribeRequest");
        request.execute(19, response);
    }


    /**
     * Leaves the paywall for the splash screen and finishes this activity. A failure to start is
     * only printed, and in that case the page stays open.
     */
    private void openSplash() {
        try {
            Intent intent = new Intent(BillingActivity.this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the main screen with "show_bind_account" set and finishes this page; failures are
     * printed only.
     */
    private void openMain() {
        try {
            Intent intent = new Intent(BillingActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("show_bind_account", true);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing or unreadable font asset is caught, so the page still shows with the default
     * typeface.
     */
    private void applyBoldFont() {
        try {
            Typeface boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/GoogleSans-Bold.ttf");
            titleText.setTypeface(boldTypeface);
            subtitleText.setTypeface(boldTypeface);
            priceText.setTypeface(boldTypeface);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same fallback as applyBoldFont, for the medium-weight feature and skip texts.
     */
    private void applyRobotoFont() {
        try {
            Typeface robotoTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
            skipText.setTypeface(robotoTypeface);
            featureText1.setTypeface(robotoTypeface);
            featureText2.setTypeface(robotoTypeface);
            featureText3.setTypeface(robotoTypeface);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown for billing error 3 during a purchase. Close only dismisses the dialog and logs.
     * Continue dismisses it and starts Google sign-in, so the user can add an account and retry.
     */
    private void showBillingUnableDialog() {
        EventLogger.logEvent(getApplicationContext(), "show_billing_unable_dlg");

        View content = View.inflate(getApplicationContext(), R.layout.dialog_billingunableregion, null);
        if (content == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ResetPwdDialogStyle);
        builder.setView(content);
        AlertDialog dialog = builder.create();

        View close = content.findViewById(R.id.dlgbillingunable_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                EventLogger.logEvent(getApplicationContext(), "click_billing_unable_dlg_ok");
            }
        });

        View action = content.findViewById(R.id.dlgbillingunable_continue);
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                EventLogger.logEvent(getApplicationContext(), "click_billing_unable_dlg_continue");
                addGoogleAccount();
            }
        });

        // The dialog is built either way but shown only while isActive() reports true.
        if (isActive()) {
            dialog.show();
        }
    }

    /**
     * Asks the user to restart after a subscription is recorded. The button only dismisses the
     * dialog. The dismiss listener is what opens the splash screen, so any way of closing the
     * dialog leads there.
     */
    private void showRestartDialog() {
        View content = View.inflate(getApplicationContext(), R.layout.diaog_plsrestartapp, null);
        if (content == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ResetPwdDialogStyle);
        builder.setView(content);
        AlertDialog dialog = builder.create();

        View g = content.findViewById(R.id.diaog_plsrestartapp_g);
        g.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                openSplash();
            }
        });

        if (isActive()) {
            dialog.show();
        }
    }

    /**
     * Launches the purchase for tempSku, passing all four known subscription skus. For example,
     * with lastSku "sub_month_1" and a yearly click, oldSku is "sub_month_1"; if a Purchase was
     * matched, the upgrade flow replaces it using that purchase's token. With no oldSku or no
     * Purchase, a plain subscription flow starts.
     */
    private void launchPurchaseFlow() {
        if (TextUtils.isEmpty(tempSku)) return;

        // Holds at most one entry; only its emptiness is checked below.
        ArrayList<String> oldSkuList = new ArrayList<>();
        if (!TextUtils.isEmpty(oldSku)) {
            oldSkuList.add(oldSku);
        }
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add("sub_year1");
        skuList.add("sub_week1");
        skuList.add("sub_year_2");
        skuList.add("sub_month_1");

        try {
            Logger.logErrorTag("Billing", "mOldSku = " + oldSku + "   mTempSku = " + tempSku);
            if (billingManager != null){
                if (!TextUtils.isEmpty(tempSku)) {
                    // An existing subscription is replaced instead of bought anew
                    if (!oldSkuList.isEmpty() && purchase != null) {
                        billingManager.launchUpgradeFlow(tempSku, skuList, oldSku, purchase.getPurchaseToken(), "subs");
                    } else {
                        billingManager.launchBillingFlow(tempSku, skuList, "subs");
                    }
                    // purchasing is set only after a launch call returns without throwing, and the
                    // catch below clears it again.
                    purchasing = true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            purchasing = false;
        }
    }

    /**
     * Invite-code users with base info go straight to the main screen; everyone else sees the
     * restart dialog, which leads to the splash screen.
     */
    private void navigateAfterPurchase() {
        if (DataManager.getInstance(getApplicationContext()).hasUserBaseInfo()
                && DataManager.getInstance(getApplicationContext()).isInviteCodeUser()) {
            openMain();
            return;
        }

        showRestartDialog();
    }

    /**
     * Starts Google sign-in requesting an ID token, for the server client id string resource, and
     * the email address. The result arrives in onActivityResult under REQUEST_CODE_SIGN_IN. Build
     * or launch failures are logged only.
     */
    private void addGoogleAccount() {
        try {
            String idToken = getString(R.string.sever_client_id);

            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(idToken)
                    .requestEmail()
                    .build();

            signInClient = GoogleSignIn.getClient(this, gso);
            Intent signInIntent = signInClient.getSignInIntent();
            startActivityForResult(signInIntent, REQUEST_CODE_SIGN_IN);
        }catch (Exception e){
            e.printStackTrace();
            Logger.logErrorTag("billing", "addAccount failed : " + e.toString());
        }
    }

    /**
     * Called from onBillingSetupFinished, so the simulated yearly click only happens once the
     * billing helper is ready. performClick goes through the yearly branch of onClick, including
     * its analytics.
     */
    private void autoSubscribeIfRequested(){
        Intent intent = getIntent();
        if (intent == null) return;

        if (intent.getBooleanExtra("extra_auto_sub", false)) {
            yearlyButton.performClick();
        }
    }

    /**
     * Clears purchasing and click listeners, releases the billing helper and stops the looping
     * animation, so no callback acts on a closing page.
     */
    private void releaseResources(){
        purchasing = false;

        if (closeButton != null){
            closeButton.setOnClickListener(null);
        }

        if (yearlyButton != null){
            yearlyButton.setOnClickListener(null);
        }

        if (monthlyButton != null){
            monthlyButton.setOnClickListener(null);
        }

        if (skipText != null){
            skipText.setOnClickListener(null);
        }

        if (billingManager != null){
            billingManager.release();
        }

        cancelAnimation();
    }

    /**
     * Logs the per-source close event, then the generic one; unknown sources log only the generic
     * event.
     */
    private void logSubViewClose(String source) {
        switch (source) {
            case "from_open_app":
                EventLogger.logEvent(this, "sub_view_close_login");
                break;
            case "from_tool_bar":
                EventLogger.logEvent(this, "sub_view_close_topbar");
                break;
            case "from_create_circle":
                EventLogger.logEvent(this, "sub_view_close_creat");
                break;
            case "from_join_circle":
                EventLogger.logEvent(this, "sub_view_close_join");
                break;
            case "from_remove_ad":
                EventLogger.logEvent(this, "sub_view_close_remove_ad");
                break;
            default:
                break;
        }

        EventLogger.logEvent(this, "sub_view_close");
    }

    /**
     * Logs the per-source skip event, then the generic one; unknown sources log only the generic
     * event.
     */
    private void logSubViewSkip(String source) {
        switch (source) {
            case "from_open_app":
                EventLogger.logEvent(this, "sub_view_skip_login");
                break;
            case "from_tool_bar":
                EventLogger.logEvent(this, "sub_view_skip_topbar");
                break;
            case "from_create_circle":
                EventLogger.logEvent(this, "sub_view_skip_creat");
                break;
            case "from_join_circle":
                EventLogger.logEvent(this, "sub_view_skip_join");
                break;
            case "from_remove_ad":
                EventLogger.logEvent(this, "sub_view_skip_remove_ad");
                break;
            default:
                break;
        }

        EventLogger.logEvent(this, "sub_view_skip");
    }

    /**
     * Scans the update for the first of the four known subscription skus and remembers its sku and
     * Purchase. If the page launched a purchase, the orders are reported, the subscribed state is
     * stored, success is logged and the page navigates away. Otherwise the subscription was found
     * without a purchase in progress, and the stored state decides the next step.
     */
    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        Logger.logDebugTag("Billing", "billing  onPurchasesUpdated()...");
        String sku = "";
        if (purchases == null || purchases.isEmpty()) {
            newSub = false;
        } else {
            for (Purchase p : purchases) {
                Logger.logErrorTag("Billing", "billing  onPurchasesUpdated()  purchase = " + p);
                sku = p.getSku();
                if (sku.equals("sub_year1") || sku.equals("sub_week1")
                        || sku.equals("sub_year_2")
                        || sku.equals("sub_month_1")) {
                    lastSku = sku;
                    newSub = true;
                    purchase = p;
                    break;
                }
            }
        }

        Logger.logErrorTag("Billing", "isNewSub = " + newSub + "  mSku = " + lastSku);

        // While not subscribed, nothing happens here.
        if (newSub) {
            if (purchasing) {
                reportOrders(purchases);
                DataManager.getInstance(getApplicationContext()).setSubState(true);
                // Logs against tempSku, the plan the user clicked, not the sku found in the
                // update.
                logPurchaseTry(fromSource, tempSku);
                navigateAfterPurchase();
            } else {
                boolean state = DataManager.getInstance(getApplicationContext()).isSubState();
                Logger.logErrorTag("Billing",
                        "进入主界面检查失败后进入订阅界面检查成功，则提示重启应用  state = " + state);
                // When stored state says not subscribed, lastSku is cleared. A later plan click
                // then gets an empty oldSku and launches a plain purchase, not an upgrade.
                if (!state) {
                    lastSku = "";
                }

                // Only when the page was not opened with "extra_is_sub" and the stored state is
                // already subscribed is the user asked to restart.
                if (!extraIsSub) {
                    if (state) {
                        showRestartDialog();
                    }
                }
            }
        }
    }

    /**
     * Ignored unless a purchase was launched. Code 3 opens the account dialog, and codes 6 and 2
     * show a failure toast. Every code, including these, is logged as a purchase failure for
     * tempSku.
     */
    @Override
    public void onBillingError(int errorCode) {
        Logger.logDebugTag("Billing", "onBillingError()...  result = " + errorCode);

        if (purchasing) {
            if (errorCode == 3) {
                showBillingUnableDialog();
            }else if (errorCode == 6 || errorCode == 2) {
                ToastHelper.makeText(getApplicationContext(), getString(R.string.purchase_failed), Toast.LENGTH_SHORT).show();
            }
            logPurchaseFail(fromSource, tempSku, errorCode);
        }
    }

    /**
     * Billing is ready at this point, which is when an auto-subscribe request may proceed.
     */
    @Override
    public void onBillingSetupFinished() {
        Logger.logDebugTag("Billing", "billing  onBillingClientSetupFinished()...");
        autoSubscribeIfRequested();
    }

    /**
     * Handles only the sign-in result. An unsuccessful task, or an ApiException from getResult,
     * shows the failure toast. On success the billing helper is refreshed so the newly added
     * account can be used for a retry.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_SIGN_IN) {
            try {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                if (task == null || !task.isSuccessful()) {
                    ToastHelper.makeText(getApplicationContext(), getString(R.string.add_account_tip_fail), Toast.LENGTH_SHORT).show();
                    return;
                }

                GoogleSignInAccount account = task.getResult(ApiException.class);

                if (billingManager != null){
                    billingManager.refresh();
                }

                EventLogger.logEvent(getApplicationContext(), "billing_dlg_add_account_success");
                ToastHelper.makeText(getApplicationContext(), getString(R.string.add_account_tip_success), Toast.LENGTH_SHORT).show();
            } catch (ApiException e) {
                Logger.logDebugTag("Billing", "Google sign in failed : " + e.toString());
                ToastHelper.makeText(getApplicationContext(), getString(R.string.add_account_tip_fail), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Premium users leave without a close event or result. Others log the close, and RESULT_OK is
     * set for the caller unless the user came in through an invite code.
     */
    @Override
    public void onBackPressed() {
        if (!AppFlavorUtils.isPremiumUser(getApplicationContext())) {
            logSubViewClose(fromSource);

            if (!DataManager.getInstance(getApplicationContext()).isInviteCodeUser()) {
                setResult(RESULT_OK);
            }
        }

        finish();
    }

    /**
     * Dispatches the page's clicks. "See more" opens a dialog whose report button triggers the
     * yearly purchase. Close mirrors the back press without the premium check. Skip logs and
     * finishes with no result set. The two plan buttons start a purchase.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.msg_more:
                EventLogger.logEvent(this, "sub_page_seemore_click");
                SubscribeDialogFragment dialogFragment = SubscribeDialogFragment.newInstance(id -> {
                    if (id == R.id.btn_report) {
                        yearlyButton.performClick();
                    }
                });
                dialogFragment.show(getSupportFragmentManager(), "subscribeDialog");
                break;
            case R.id.btn_close:
                logSubViewClose(fromSource);

                if (!DataManager.getInstance(getApplicationContext()).isInviteCodeUser()) {
                    setResult(RESULT_OK);
                }
                finish();
                break;
            case R.id.skip_button:
                logSubViewSkip(fromSource);

                finish();
                break;
            case R.id.btn_monthly:
                tempSku = "sub_month_1";
                // True whenever lastSku is not the monthly plan, including when it is empty. In
                // that case oldSku becomes empty and a plain purchase follows; if lastSku is
                // "sub_year_2", the monthly flow is an upgrade from it.
                boolean hasSubscribe = !"sub_month_1".equals(lastSku);
                if (hasSubscribe) {
                    oldSku = lastSku;
                }

                logSubClick(fromSource, tempSku);
                launchPurchaseFlow();
                break;
            case R.id.btn_yearly:
                tempSku = "sub_year_2";
                // Same rule for the yearly plan; with lastSku "sub_month_1" this yields an upgrade
                // from the monthly plan.
                hasSubscribe = !"sub_year_2".equals(lastSku);
                if (hasSubscribe) {
                    oldSku = lastSku;
                }

                logSubClick(fromSource, tempSku);
                launchPurchaseFlow();
                break;
            case R.id.invite_text:
                openInviteCode();
                break;
            default:
                break;
        }
    }

    /**
     * Portrait is requested on every version except Android 8.0 (O). The helper is created and the
     * intent extras are read before initViews, since initViews logs the page show using
     * fromSource.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.layout_activity_in_app);

        billingManager = new BillingHelper(this, this);
        Intent intent = getIntent();
        if (intent != null) {
            fromSource = intent.getStringExtra("extra_from");
            extraIsSub = intent.getBooleanExtra("extra_is_sub", false);
        }


        initViews();
        initBanner();

    }

    @Override
    protected void onDestroy() {
        // The pending order report is cancelled first, then listeners, billing and animation are
        // released before the superclass teardown.
        HttpManager.getInstance().cancel("SubscribeRequest");
        releaseResources();
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Banner adapter that shows each drawable with the title at the same position from a fixed
     * list of three titles. A data list longer than three would fail the title lookup.
     */
    public static class BannerAdapterAdapter extends BannerAdapter<Integer, BannerAdapterAdapter.BannerViewHolder> {
        private final List<Integer> titleIds = Arrays.asList(R.string.title1, R.string.title2, R.string.title3);

        public BannerAdapterAdapter(List<Integer> drawableResIds) {
            super(drawableResIds);
        }

        @Override
        public BannerViewHolder onCreateHolder(ViewGroup parent, int viewType) {
            return new BannerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_swipe_guide, parent, false));
        }

        @Override
        public void onBindView(BannerViewHolder holder, Integer data, int position, int size) {
            holder.iconView.setImageResource(data);
            // The title comes from position, not from data, so the drawable list order must match
            // the title order.
            holder.labelView.setText(holder.labelView.getContext().getString(titleIds.get(position)));
        }

        /**
         * Caches the icon and label views of one guide page so binding does no lookups.
         */
        static class BannerViewHolder extends RecyclerView.ViewHolder {
            ImageView iconView;
            TextView labelView;

            public BannerViewHolder(View view) {
                super(view);
                this.iconView = view.findViewById(R.id.guide_icon);
                this.labelView = view.findViewById(R.id.guide_label);
            }
        }
    }
}
