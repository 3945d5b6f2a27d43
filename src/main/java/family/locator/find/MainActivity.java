/*
 * Hosts the main screen: it puts one MainFragment into the main_content container and passes most
 * app-wide signals on to it. onCreate sets up billing, the EventBus subscription, the version
 * checks, background service start, device-token upload and any stored deep link. onNewIntent
 * repeats the intent and deep-link handling when the activity is reused. Location permission runs
 * through LocationDialogHelper and the shared locationPermissionCallback, and contacts permission
 * runs through PermissionUtils with request code 2003. Purchase updates from BillingHelper become
 * a receipt that is posted to the server, and the reply refreshes the cached user and group data
 * before the fragment's billing view is updated.
 */
package family.locator.find;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.yanzhenjie.nohttp.rest.Response;

import family.locator.find.contacts.DataManager;
import family.locator.find.common.billing.util.BillingHelper;
import family.locator.find.common.firebase.push.PushData;
import family.locator.find.common.firebase.push.PushHelper;
import family.locator.find.common.firebase.upgrade.UpgradeChecker;
import family.locator.find.event.ExitAppEvent;
import family.locator.find.event.GoogleConnectEvent;
import family.locator.find.event.GuideAddMemberEvent;
import family.locator.find.event.RequestAllGroupDetailsEvent;
import family.locator.find.event.RequestAllPlacesEvent;
import family.locator.find.event.RequestContactPermissionEvent;
import family.locator.find.event.RequestLocationPermissionEvent;
import family.locator.find.event.UpdateLocationPermissionEvent;
import family.locator.find.event.UpdateUserInfoEvent;
import family.locator.find.event.UploadLocationEvent;
import family.locator.find.event.UserRateUsEvent;
import family.locator.find.fragment.MainFragment;
import family.locator.find.helper.permission.PermissionUtils;
import family.locator.find.http.callback.ResponseCallback;
import family.locator.find.http.request.HttpManager;
import family.locator.find.http.request.HttpTask;
import family.locator.find.location.LocationSettings;
import family.locator.find.login.SignInActivity;
import family.locator.find.net.AipResponse;
import family.locator.find.net.DeviceTokenRequest;
import family.locator.find.net.DeviceTokenResponse;
import family.locator.find.net.IptRefreshRequest;
import family.locator.find.network.bean.GroupDetailsBean;
import family.locator.find.network.bean.GroupInfoBean;
import family.locator.find.network.bean.GroupUserBean;
import family.locator.find.network.bean.OrderBean;
import family.locator.find.network.bean.ReportInfoBean;
import family.locator.find.network.bean.UserBean;
import family.locator.find.service.AppService;
import family.locator.find.util.AppDialogs;
import family.locator.find.util.AppFlavorUtils;
import family.locator.find.util.CommonUtils;
import family.locator.find.util.DeviceManager;
import family.locator.find.util.EventLogger;
import family.locator.find.util.GuideDialogs;
import family.locator.find.util.InviteLinks;
import family.locator.find.util.LocationDialogHelper;
import family.locator.find.util.Logger;
import family.locator.find.util.NetworkUtils;
import family.locator.find.util.PermanentJobHelper;
import family.locator.find.util.PrefsHelper;
import family.locator.find.view.InputCircleInvitationActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.permissionx.guolindev.callback.RequestCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import toast.support.compat.widget.ToastHelper;

/**
 * Acts as the PermissionUtils callback for the contacts flow and as the billing listener; the
 * location flow uses its own RequestCallback field instead.
 */
public class MainActivity extends SwipeBackActivity
        implements PermissionUtils.PermissionCallback, BillingHelper.BillingListener {
    /**
     * Null until initFragment runs in onCreate, which is why each handler and callback checks it
     * before use.
     */
    private MainFragment mainFragment;
    /**
     * Becomes true the first time request code 2005 returns to onActivityResult, and is then
     * passed to DeviceManager.handleSettingsResult for code 2004 results.
     */
    private boolean secondRequestReturned = false;
    /**
     * Created in onCreate with this activity as its listener and released in onDestroy.
     */
    private BillingHelper billingHelper;

    /**
     * onCreate passes in the show_bind_account extra from its own intent, so the flag is relayed
     * to SignInActivity only when the launching intent carried it as true.
     */
    private void startBindAccount(boolean show) {
        if (!show) {
            return;
        }
        final Intent intent = new Intent(this, SignInActivity.class);
        intent.putExtra("show_bind_account", true);
        startActivity(intent);
    }

    private void clearPendingState() {
    }

    /**
     * Passes the code to InputCircleInvitationActivity with from_invitation_link_extra set to
     * true.
     */
    private void openInvitationPage(final String inviteCode) {
        final Bundle args = new Bundle();
        args.putString("invitation_code_extra", inviteCode);
        args.putBoolean("from_invitation_link_extra", true);
        InputCircleInvitationActivity.launch(this, args);
    }

    /**
     * Shared by requestLocationPermission and requestLocationPermissionAgain, so a result from the
     * refusal dialog comes back into these same branches and can show the refusal dialog again
     * while background access is still missing.
     */
    private final RequestCallback locationPermissionCallback = new RequestCallback() {
        @Override
        public void onResult(final boolean allGranted, final List<String> grantedList,
                             final List<String> deniedList) {
            if (allGranted) {
                EventLogger.logEvent(getApplicationContext(), "locate_permission_got");
                refreshLocation();
                // allGranted only covers the permissions that were asked for, so background access
                // is checked on its own: if granted, a non-daily check runs; otherwise the refusal
                // dialog asks again.
                if (PermissionUtils.isBackgroundLocationGranted(getApplicationContext())) {
                    requestLocationPermission(false);
                } else {
                    requestLocationPermissionAgain();
                }
            } else {
                EventLogger.logEvent(getApplicationContext(), "locate_permission_denied");
                // The denied flag is stored whenever hasPermanentlyDenied returns true for the
                // denied list.
                if (PermissionUtils.hasPermanentlyDenied(MainActivity.this, deniedList)) {
                    EventLogger.logEvent(getApplicationContext(), "locate_permission_never_remind");
                    PrefsHelper.savePermission(getApplicationContext(), "pre_location_denied_key", true);
                }
                // On API 28 and below, when background access is not granted, the guide flow in
                // startLocationService still runs after a denial.
                if (!PermissionUtils.isBackgroundLocationGranted(getApplicationContext())
                        && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    startLocationService();
                }
            }
        }
    };

    /**
     * Called after each purchase update and on permission retry: with background location already
     * granted it goes straight to the guide, otherwise it starts the check in daily mode.
     */
    private void checkLocationPermission() {
        if (PermissionUtils.isBackgroundLocationGranted(this)) {
            startLocationService();
        } else {
            requestLocationPermission(true);
        }
    }

    /**
     * Guarded by isRegistered because EventBus throws if the same subscriber is registered twice.
     */
    private void registerEventBus() {
        if (!EventBus.getDefault().isRegistered(MainActivity.this)) {
            EventBus.getDefault().register(MainActivity.this);
        }
    }

    /**
     * Sends nothing when no uid is cached. A null or empty purchase list still sends a request,
     * with receipt left as the empty string, and that empty string is also saved locally.
     */
    private void submitSubscriptionReceipt(final List<Purchase> purchaseList) {
        // purchase tokens are not written to the log
        Logger.logError("requestAIP()   " + (purchaseList != null ? purchaseList.size() : 0));
        String receipt = "";
        String uid = "";
        final UserBean user = DataManager.getInstance(MainActivity.this.getApplicationContext()).getUserInfo();
        if (user != null) {
            uid = user.getUid();
        }
        if (TextUtils.isEmpty(uid)) {
            return;
        }


        final List<OrderBean> list = new ArrayList<>();
        // Each Purchase is copied field by field into an OrderBean, and the receipt is the list's
        // toString; two purchases give one string holding two OrderBean entries.
        if (purchaseList != null && purchaseList.size() > 0) {
            for (final Purchase purchase : purchaseList) {
                final OrderBean order = new OrderBean();
                order.orderId = purchase.getOrderId();
                order.packageName = purchase.getPackageName();
                order.productId = purchase.getSku();
                order.purchaseTime = purchase.getPurchaseTime();
                order.purchaseState = purchase.getPurchaseState();
                order.purchaseToken = purchase.getPurchaseToken();
                order.autoRenewing = purchase.isAutoRenewing();
                order.acknowledged = purchase.isAcknowledged();
                list.add(order);
            }

            if (list.size() > 0) {
                receipt = list.toString();
            }
        }
        Logger.logError("requestAIP()   receipt length = " + receipt.length());
        // The receipt is saved before the request is sent, so the local copy holds the latest
        // purchases whatever the server replies.
        DataManager.getInstance(getApplicationContext()).saveSubReceipt(receipt);
        final IptRefreshRequest.Builder mIptRefreshRequest = new IptRefreshRequest.Builder();
        mIptRefreshRequest.setUid(uid);
        mIptRefreshRequest.setReceipt(receipt);
        final HttpTask request = mIptRefreshRequest.build();
        final AipResponse response = new AipResponse();
        // Only onMessage does any work: it parses the reply with Gson into a ReportInfoBean.
        response.setListener(new ResponseCallback() {
            @Override
            public void onMessage(String message) {
                // The outer finally refreshes billing visibility on every path, including the
                // early returns and any parse error caught by the inner block.
                try {
                    try {
                        final Gson gson = new Gson();
                        final ReportInfoBean rt = gson.fromJson(message, ReportInfoBean.class);
                        if (rt == null) {
                            return;
                        }
                        // A ret of 10209 shows the account-removed message and clears the session;
                        // 20203 shows the signed-in-elsewhere message and signs out. Both return
                        // before any user or group data is saved.
                        if (rt.getRet() == 10209) {
                            ToastHelper.makeText(getApplicationContext(),
                                    getString(R.string.session_account_removed),
                                    0).show();

                            DataManager.getInstance(getApplicationContext()).clearSession();
                            return;
                        }
                        if (rt.getRet() == 20203) {
                            ToastHelper.makeText(getApplicationContext(),
                                    getString(R.string.session_signed_in_elsewhere),
                                    0).show();

                            DataManager.getInstance(getApplicationContext()).signOut();
                            return;
                        }
                        final ReportInfoBean.DataBean data = rt.getData();
                        if (data == null) {
                            return;
                        }
                        final UserBean userInfo = data.getUserInfo();
                        final ArrayList<GroupInfoBean> groupLists = data.getGroupsInfo();
                        final GroupInfoBean groupInfo = data.getGroupInfo();
                        final ArrayList<GroupUserBean> groupUserLists = data.getGroupUsersInfo();
                        // The user is saved before the status test, so a disabled account is still
                        // stored. When isStatus and isSpecial are both false, the code signs out
                        // and skips the group update.
                        if (userInfo != null) {
                            DataManager.getInstance(getApplicationContext()).saveUserBean(userInfo);
                            if (!userInfo.isStatus() && !userInfo.isSpecial()) {
                                ToastHelper.makeText(getApplicationContext(),
                                        getString(R.string.session_user_disabled),
                                        0).show();

                                DataManager.getInstance(getApplicationContext()).signOut();
                                return;
                            }
                        }
                        // saveGroups is called with whatever groupLists holds. The current group
                        // details are replaced only when both the group and its user list are
                        // present.
                        DataManager.getInstance(MainActivity.this.getApplicationContext()).saveGroups(groupLists);
                        if (groupInfo != null && groupUserLists != null) {
                            final GroupDetailsBean.GroupDetailsData groupDetailsBean = new GroupDetailsBean.GroupDetailsData();
                            groupDetailsBean.setGroupInfo(groupInfo);
                            groupDetailsBean.setGroupUsersInfo(groupUserLists);
                            DataManager.getInstance(MainActivity.this.getApplicationContext()).setCurGroupDetails(groupDetailsBean);
                        }
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                } finally {
                    if (mainFragment != null) {
                        //通知刷新
                        mainFragment.updateBillingVisibility();
                    }
                }
            }

            @Override
            public void onResponse(int what, Response<String> response) {
            }
        });
        // onDestroy cancels requests by this same sign.
        request.setCancelSign("SubscribeRequest_Main");
        request.execute(19, response);
    }

    /**
     * If contacts access is still missing after it was once stored as permanently denied, the app
     * settings page opens instead of the runtime prompt. Both paths use request code 2003, which
     * onActivityResult and the PermissionCallback methods check for.
     */
    private void requestContactPermission() {
        if (!PermissionUtils.hasAllPermissions(this, PermissionUtils.contactsPermissions)
                && PrefsHelper.getPermissionFlag(this, "pre_contact_denied_key")) {
            PermissionUtils.openAppSettings(this, 2003);
        } else {
            PermissionUtils.requestPermissions(this,
                    2003,
                    PermissionUtils.contactsPermissions);
        }
    }

    /**
     * Returns early when offline or when CommonUtils.isSubscriptionNewDay is false. It needs both
     * a cached uid and a Firebase token, and the reply callbacks do nothing.
     */
    private void uploadDeviceToken() {
        if (!NetworkUtils.isNetworkConnected(getApplicationContext()) || !CommonUtils.isSubscriptionNewDay(getApplicationContext())) {
            return;
        }
        final String deviceToken = FirebaseInstanceId.getInstance().getToken();
        String uid = "";
        final UserBean user = DataManager.getInstance(getApplicationContext()).getUserInfo();
        if (user != null) {
            uid = user.getUid();
        }
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(deviceToken)) {
            return;
        }
        final DeviceTokenRequest.DeviceTokenBuilder builder = new DeviceTokenRequest.DeviceTokenBuilder();
        builder.setUid(uid);
        builder.setDeviceToken(deviceToken);
        final HttpTask request = builder.build();
        final DeviceTokenResponse response = new DeviceTokenResponse();
        response.setListener(new ResponseCallback() {
            @Override
            public void onMessage(String message) {

            }

            @Override
            public void onResponse(int what, Response<String> response) {

            }
        });
        request.setCancelSign("DeviceToken_request");
        request.execute(1, response);
    }

    /**
     * Shows the guide dialog through GuideDialogs; any exception is printed and swallowed so the
     * callers' flows carry on.
     */
    private void startLocationService() {
        try {
            final GuideDialogs guideDialogs = new GuideDialogs();
            guideDialogs.showGuideIfNeeded(this);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * checkAndMarkUpdate is the left operand, so it runs even when checkUpdate is false. When the
     * what's-new flag is set and checkUpdate is true, the flag is cleared and the summary shown;
     * in every other case DeviceManager.checkDevice runs, which includes every launch from a push.
     */
    private void checkAppVersion(final boolean checkUpdate) {
        if (UpgradeChecker.checkAndMarkUpdate(getApplicationContext()) && checkUpdate) {
            UpgradeChecker.showUpdateDialog(this);
        }
        if (UpgradeChecker.isShowWhatsNew(this) && checkUpdate) {
            PrefsHelper.settingPrefs(this).edit().putBoolean("VersionChecker_show_whats_new", false).apply();
            final AppDialogs dialogs = new AppDialogs();
            dialogs.showUpdateSummary(this);
        } else {
            DeviceManager.checkDevice(this);
        }
    }

    /**
     * The view event is logged before parsing, so it is recorded even when no invite_code is found
     * and no dialog appears. The secondary action opens the invitation page; the primary one only
     * logs a refusal.
     */
    private void showInviteDialog(final String deeplink) {
        EventLogger.logEvent(MainActivity.this, "invite_request_view_show");
        final Map<String, String> map = InviteLinks.parseInviteLink(deeplink);
        final String inviteCode = map.get("invite_code");
        if (TextUtils.isEmpty(inviteCode)) {
            return;
        }
        final AppDialogs.DialogBuilder dialogBuilder = new AppDialogs.DialogBuilder(this);
        dialogBuilder.setTitle(R.string.join_circle_title);
        dialogBuilder.setSubtitle(getString(R.string.join_circle_invite_from, map.get("inviter_name"), map.get("group_name")));
        dialogBuilder.setPrimaryAction(R.string.join_circle_later);
        dialogBuilder.setSecondaryAction(R.string.join_circle_now);
        AppDialogs.showConfirmDialog(dialogBuilder, new AppDialogs.DialogActions() {
            @Override
            public void onSecondaryClick() {
                openInvitationPage(map.get("invite_code"));
                EventLogger.logEvent(MainActivity.this, "invite_request_view_ok_click");
            }

            @Override
            public void onPrimaryClick() {
                EventLogger.logEvent(MainActivity.this, "invite_request_view_refuse_click");
            }
        });
    }

    /**
     * daily is passed to LocationDialogHelper.checkLocation. This class passes true from
     * checkLocationPermission and false after a grant, for activity result 2001 and for
     * RequestLocationPermissionEvent.
     */
    private void requestLocationPermission(final boolean daily) {
        final LocationDialogHelper dialog = new LocationDialogHelper();
        dialog.checkLocation(MainActivity.this, daily, locationPermissionCallback);
    }

    private void requestLocationPermissionAgain() {
        final LocationDialogHelper dialog = new LocationDialogHelper();
        dialog.showRefuseDialog(MainActivity.this, locationPermissionCallback);
    }

    /**
     * A null or empty type shows nothing; otherwise AppDialogs decides whether a rate-us prompt
     * follows the group action.
     */
    private void showNewCircleDialog(final String type) {
        if (TextUtils.isEmpty(type)) {
            return;
        }
        final AppDialogs dialogs = new AppDialogs();
        dialogs.maybeShowRateUsAfterGroupAction(this, type);
    }

    private void unregisterEventBus() {
        // Unregistering is skipped when not registered.
        if (EventBus.getDefault().isRegistered(MainActivity.this)) {
            EventBus.getDefault().unregister(MainActivity.this);
        }
    }

    /**
     * Clears the fragment's map markers when the fragment exists; no location is requested here.
     */
    private void refreshLocation() {
        if (mainFragment != null) {
            mainFragment.clearMapMarkers();
        }
    }

    /**
     * Creates the fragment with an empty argument bundle and puts it in main_content;
     * handleIntentType may replace that bundle later.
     */
    private void initFragment() {
        mainFragment = new MainFragment();
        final Bundle args = new Bundle();
        mainFragment.setArguments(args);
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_content, mainFragment);
        transaction.commit();
    }

    /**
     * Runs after contacts access is granted or the settings page returns with code 2003, so the
     * fragment rebuilds its contact list.
     */
    private void refreshFragmentState() {
        if (mainFragment != null) {
            mainFragment.refreshContactList();
        }
        clearPendingState();
    }

    /**
     * A link that starts with the fixed prefix goes straight to showInviteDialog. Any other link
     * is first resolved through Firebase Dynamic Links, and only a non-null resolved link reaches
     * the dialog.
     */
    private void handleDeepLink() {
        final String deeplink = PrefsHelper.popDeepLink(MainActivity.this);
        if (deeplink != null) {
            if (deeplink.startsWith("https://links.example")) {
                showInviteDialog(deeplink);
                return;
            }
            final FirebaseDynamicLinks links = FirebaseDynamicLinks.getInstance();
            final Task<PendingDynamicLinkData> pendingData = links.getDynamicLink(Uri.parse(deeplink));
            pendingData.addOnSuccessListener(new OnSuccessListener<PendingDynamicLinkData>() {
                @Override
                public void onSuccess(final PendingDynamicLinkData data) {
                    if (data == null) {
                        return;
                    }
                    final Uri deepLink = data.getLink();
                    if (deepLink != null) {
                        final String deeplink = deepLink.toString();
                        showInviteDialog(deeplink);
                    }
                }
            });
        }
    }
    /**
     * Reads if_type from the current intent, which onNewIntent sets first. add_place switches to
     * places and resets them; joinin switches to the map with the cached current group selected.
     * Each replaces the fragment's arguments with a bundle holding the matching flag, and any
     * other value changes nothing.
     */
    private void handleIntentType(){
        final Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        final String ifType = intent.getStringExtra("if_type");
        if(mainFragment != null && "add_place".equals(ifType)){
            mainFragment.jumpToPlace();
            mainFragment.resetPlaceFragment();
            final Bundle args = new Bundle();
            args.putBoolean("jumpToPlace", true);
            mainFragment.setArguments(args);
        }else if(mainFragment != null && "joinin".equals(ifType)){
            mainFragment.jumpToMap();
            mainFragment.setSelectedGroup(DataManager.getInstance(MainActivity.this).getCurGroupDetails().getGroupInfo());
            final Bundle args = new Bundle();
            args.putBoolean("jumpToMap", true);
            mainFragment.setArguments(args);
        }
    }

    /**
     * Every subscriber below runs on the main thread. This one just finishes the activity; the
     * others pass the event on to the fragment when it exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void ExitAppEvent(final ExitAppEvent event) {
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void GoogleConnectEvent(final GoogleConnectEvent event) {
        if (mainFragment != null) {
            mainFragment.setMapEnabled(event.isConnect);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void GuideAddMemberEvent(final GuideAddMemberEvent event) {
        if (mainFragment != null) {
            mainFragment.reloadMap();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RequestAllGroupDetailsEvent(final RequestAllGroupDetailsEvent event) {
        if (mainFragment != null) {
            mainFragment.refreshContact();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RequestAllPlacesEvent(final RequestAllPlacesEvent event) {
        if (mainFragment != null) {
            mainFragment.resetPlaceFragment();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RequestContactPermissionEvent(final RequestContactPermissionEvent event) {
        requestContactPermission();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RequestLocationPermissionEvent(final RequestLocationPermissionEvent event) {
        requestLocationPermission(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void UpdateLocationPermissionEvent(final UpdateLocationPermissionEvent event) {
        if (mainFragment != null) {
            mainFragment.clearMapMarkers();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void UpdateUserInfoEvent(final UpdateUserInfoEvent event) {
        if (mainFragment != null) {
            mainFragment.resumeMapFragment();
        }
    }

    /**
     * A null event makes the fragment receive -102 instead of a raw code.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void UploadLocationEvent(final UploadLocationEvent event) {
        int retCode = -102;
        if (event != null) {
            retCode = event.getRaw();
        }
        if (mainFragment != null) {
            mainFragment.onGroupPositionChanged(retCode);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void UserRateUsEvent(final UserRateUsEvent event) {
        if (mainFragment != null) {
            mainFragment.pauseMapFragment();
        }
    }

    /**
     * The receipt is sent first, then the location check runs, then billing visibility is
     * refreshed right away; it is refreshed again when the server reply arrives.
     */
    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        submitSubscriptionReceipt(purchases);
        checkLocationPermission();
        if (mainFragment != null) {
            mainFragment.updateBillingVisibility();
        }
    }

    /**
     * Only the contacts request code 2003 is handled; other codes are ignored here.
     */
    @Override
    public void onPermissionsGranted(final int requestCode, final List<String> perms) {
        if (requestCode == 2003) {
            EventLogger.logEvent(getApplicationContext(), "contact_allow_access_got");
            refreshFragmentState();
        }
    }

    /**
     * Storing pre_contact_denied_key makes the next requestContactPermission open app settings
     * instead of prompting.
     */
    @Override
    public void onPermissionsDenied(final int requestCode, final List<String> perms) {
        if (requestCode == 2003) {
            EventLogger.logEvent(getApplicationContext(), "contact_allow_access_forbid");
            if (PermissionUtils.hasPermanentlyDenied(this, perms)) {
                EventLogger.logEvent(getApplicationContext(), "contact_allow_access_never_remind");
                PrefsHelper.savePermission(getApplicationContext(), "pre_contact_denied_key", true);
            }
        }
    }

    /**
     * Goes through checkLocationPermission, so when background access is already granted it shows
     * the guide instead of asking again.
     */
    public void onPermissionRetry(final int requestCode) {
        checkLocationPermission();
    }

    public void onDialogDismissed() {
        // no-op
    }

    /**
     * 2001 clears the map and rechecks background location, running a non-daily check if granted;
     * 2003 rebuilds the contact list; 1001 logs whether location is enabled, then clears the map
     * and runs the guide; 2004 and 2005 go to DeviceManager.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2001:
                refreshLocation();
                if (PermissionUtils.isBackgroundLocationGranted(getApplicationContext())) {
                    EventLogger.logEvent(getApplicationContext(), "locate_permission_got");
                    requestLocationPermission(false);
                } else {
                    EventLogger.logEvent(getApplicationContext(), "locate_permission_denied");
                }
                break;
            case 2003:
                refreshFragmentState();
                break;
            case 1001:
                if (LocationSettings.isLocationEnabled(MainActivity.this.getApplicationContext())) {
                    EventLogger.logEvent(MainActivity.this.getApplicationContext(),
                            "gps_open");
                } else {
                    EventLogger.logEvent(MainActivity.this.getApplicationContext(),
                            "gps_not_open");
                }
                refreshLocation();
                startLocationService();
                break;
            case 2005:
                // secondRequestReturned is never reset, so once 2005 has been seen, every later 2004
                // result is handled as returned.
                secondRequestReturned = true;
                DeviceManager.handleSettingsResult(this, true);
                break;
            case 2004:
                DeviceManager.handleSettingsResult(this, secondRequestReturned);
                break;
            default:
                break;
        }
    }

    /**
     * Back first closes a fragment popup when dismissPopup returns true; only otherwise does the
     * activity handle it.
     */
    @Override
    public void onBackPressed() {
        if (mainFragment != null && mainFragment.dismissPopup()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * handleIntentType runs right after initFragment, so mainFragment is already set when if_type
     * is read. A push payload shows its window and sets checkUpdate to false, which skips the
     * update and what's-new dialogs on this launch.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the cached state is restored first, then the screen is set up as usual.
        if (savedInstanceState != null) {
            DataManager.getInstance(getApplicationContext()).restoreState();
        }
        setContentView(R.layout.activity_main);
        Logger.logDebug("MainActivity ------> onCreate()");

        billingHelper = new BillingHelper(this, this);
        registerEventBus();
        initFragment();
        AppFlavorUtils.init(getApplicationContext());
        boolean checkUpdate = true;
        final Intent intent = getIntent();
        handleIntentType();
        PushData pushData = null;
        boolean showBindAccount = false;
        if (intent != null) {
            pushData = intent.getParcelableExtra(PushData.EXTRA_PUSH_DATA);
            showBindAccount = intent.getBooleanExtra("show_bind_account", false);
        }
        if (pushData != null) {
            PushHelper.showPushWindow(getApplicationContext(), pushData);
            checkUpdate = false;
        }
        checkAppVersion(checkUpdate);
        // Posting with a 1 ms delay runs the service and permanent-job start after onCreate
        // returns instead of inside it.
        findViewById(R.id.main_content).postDelayed(new Runnable() {
            @Override
            public void run() {
                AppService.start(MainActivity.this.getApplicationContext());
                PermanentJobHelper.startPermanentJob(MainActivity.this.getApplicationContext());
            }
        }, 1);
        clearPendingState();
        uploadDeviceToken();
        startBindAccount(showBindAccount);
        handleDeepLink();
    }

    
    /**
     * Billing is released and both request signs are cancelled before super.onDestroy; the
     * EventBus subscription is removed after it.
     */
    @Override
    protected void onDestroy() {
        if (billingHelper != null) {
            billingHelper.release();
        }
        HttpManager.getInstance().cancel("SubscribeRequest_Main");
        HttpManager.getInstance().cancel("join_circle_with_deep_link_cancel_sign");
        super.onDestroy();

        unregisterEventBus();
        Logger.logDebug("MainActivity ------> onDestroy()");
    }

    /**
     * setIntent makes later getIntent calls, including the one in handleIntentType, see the new
     * intent. A new-circle intent refreshes contacts, selects the circle, resets places and may
     * show the rate-us dialog, but only when the fragment exists and the circle info is present.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        Logger.logDebug("MainActivity ------> onNewIntent()");
        if (intent == null) {
            return;
        }
        setIntent(intent);
        handleIntentType();
        handleDeepLink();
        final boolean isNewCircle = intent.getBooleanExtra("new_circle", false);
        final String type = intent.getStringExtra("new_circle_type");
        final GroupInfoBean groupInfoBean = (GroupInfoBean) intent.getSerializableExtra("new_circle_info");
        if (isNewCircle) {
            if (mainFragment != null && groupInfoBean != null) {
                mainFragment.refreshContact();
                mainFragment.setSelectedGroup(groupInfoBean);
                mainFragment.resetPlaceFragment();
                showNewCircleDialog(type);
            }
        }
    }

    /**
     * The results are passed to PermissionUtils with this activity as the callback target.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.dispatchPermissionResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    
}
