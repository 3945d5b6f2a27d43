/*
 * Shows one group member's details: a map marker at their last location, an address and battery
 * header, and a bottom sheet of recent stays and moves. onCreate reads the selected member from
 * DataManager, builds the views, requests the map (onMapReady then draws the marker) and fetches
 * the history. A background executor cleans that history in stages and splits it into today,
 * yesterday and the day before, then hands it back to the UI thread. Server replies and EventBus
 * upload events both rewrite the shared location field, then redraw the address and marker. A
 * launch from a notification also plays an SOS, love or ring overlay.
 */
package family.locator.find.view;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.google.maps.android.SphericalUtil;

import family.locator.find.R;
import family.locator.find.SwipeBackActivity;
import family.locator.find.util.CommonUtils;
import family.locator.find.util.AppDialogs;
import family.locator.find.util.DimenUtils;
import family.locator.find.util.EventLogger;
import family.locator.find.util.ImageLoader;
import family.locator.find.util.InviteLinks;
import family.locator.find.util.LocationDialogHelper;
import family.locator.find.util.LocationHelper;
import family.locator.find.util.Logger;
import family.locator.find.util.MapTypeSelector;
import family.locator.find.util.NetworkUtils;
import family.locator.find.util.PrefsHelper;
import family.locator.find.util.TaskExecutor;
import family.locator.find.util.TimeUtils;
import family.locator.find.util.UriUtils;
import family.locator.find.helper.permission.PermissionUtils;
import family.locator.find.event.RefreshLocationEvent;
import family.locator.find.event.UpdateLocationPermissionEvent;
import family.locator.find.event.UploadLocationEvent;
import family.locator.find.location.LocationSettings;
import family.locator.find.network.bean.GroupInfoBean;
import family.locator.find.network.bean.GroupUserBean;
import family.locator.find.network.bean.HistoryTrackBean;
import family.locator.find.network.bean.LocationBean;
import family.locator.find.network.bean.LocationHistoryBean;
import family.locator.find.network.bean.ReportInfoBean;
import family.locator.find.network.bean.TrackBean;
import family.locator.find.network.bean.UserBean;
import family.locator.find.network.bean.UserTrackBean;
import family.locator.find.adapter.TrackAdapter;
import family.locator.find.adapter.HeaderAdapter;
import family.locator.find.contacts.DataManager;
import family.locator.find.net.GetHistoryTrackResponse;
import family.locator.find.net.GetTrackRequest;
import family.locator.find.net.ReportLocationRequest;
import family.locator.find.net.ReportLocationResponse;
import family.locator.find.http.request.HttpManager;
import family.locator.find.http.request.HttpTask;
import family.locator.find.http.callback.ResponseCallback;
import family.locator.find.thirdparty.BatteryView;
import family.locator.find.thirdparty.BubbleImageView;
import family.locator.find.thirdparty.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import toast.support.compat.widget.ToastHelper;

/**
 * Implements OnMapReadyCallback so checkPlayServices can request the map asynchronously, and
 * View.OnClickListener so one onClick switch handles every button by view id.
 */
public class LocationDetailActivity extends SwipeBackActivity implements OnMapReadyCallback, View.OnClickListener {

    private View backButton;

    private View historyButton;

    private View locateButton;

    private View emergencyButton;

    private View remoteRingButton;

    private BubbleImageView loveButton;

    private View refreshButton;

    private View infoCard;

    private View dismissView;

    private View slideView;

    private RoundedImageView avatarView;

    private TextView messageText;

    private TextView nameText;

    private TextView addressTitle;

    private TextView addressText;

    private BatteryView batteryView;

    private ImageView networkIcon;

    private View gpsTipView;

    private MapView mapView;

    /**
     * Null until onMapReady runs; hasMap() guards the marker and clear calls, so calls made before
     * the map loads do nothing.
     */
    private GoogleMap googleMap;

    private BroadcastReceiver wifiReceiver;

    /**
     * Taken from the launching intent's extra_group_info and may stay null, in which case server
     * refreshes send an empty group id.
     */
    private GroupInfoBean groupInfo = null;
    /**
     * The selected member from DataManager; onCreate finishes the activity when it is null, so
     * code after initViews can rely on it being set.
     */
    private GroupUserBean groupUser = null;
    /**
     * The member being shown, taken from groupUser.getUserInfo(); isSelf compares its uid with the
     * signed-in user, and the refresh, permission and marker paths change with that result.
     */
    private UserBean user = null;

    /**
     * Last known position of the member; replaced by server replies and, for self, by upload
     * events, and read by updateAddressUi and drawMarker.
     */
    private LocationBean location = null;

    private BottomSheetBehavior bottomSheetBehavior;

    /**
     * Last settled sheet state recorded by the callback, so the rotation animations run only on a
     * real change between expanded and collapsed and not while dragging or settling.
     */
    private int sheetState;

    private Animation rotateAnimation;
    /**
     * Fixed pool of five threads with an unbounded queue; runs history cleaning off the UI thread
     * and is shut down in onDestroy.
     */
    private ThreadPoolExecutor executor;

    private ViewStub emptyStub;
    private ProgressBar loadingBar;
    private View emptyView;
    private TrackAdapter trackAdapter;
    private ConcatAdapter adapter;
    /**
     * Package visible so StopRingtoneTask can stop it from the timer thread.
     */
    Ringtone ringtone;

    private MapTypeSelector.MapTypeListener mapTypeListener;

    /**
     * Kept so releaseAlarm can cancel the ringtone job if it has not yet run on TaskExecutor.
     */
    private Runnable ringRunnable;

    private LottieAnimationView animationView;

    private MotionLayout motionLayout;
    /**
     * A new timer is created for each playback; releaseAlarm cancels it so a pending stop does not
     * run after the activity is destroyed.
     */
    private Timer ringTimer;

    /**
     * Enables the SOS, love and ring buttons; the sheet callback calls this when the sheet settles
     * collapsed, and startBottomSheetCollapseAnimation removes the listeners again, so these
     * buttons react only while collapsed.
     */
    private void bindClickListeners() {
        if (emergencyButton != null)
            emergencyButton.setOnClickListener(this);

        if (loveButton != null)
            loveButton.setOnClickListener(this);

        if (remoteRingButton != null)
            remoteRingButton.setOnClickListener(this);
    }

    /**
     * Must run after initViews, because it uses messageText, avatarView and bottomSheetBehavior.
     * Does nothing unless the intent says it came from a notification whose type is ring, sos or
     * love.
     */
    private void handleNotificationIntent() {
        Intent intent = getIntent();
        if (intent == null) return;

        if (!intent.getBooleanExtra("extra_from_notification", false))
            return;

        String notificationType = intent.getStringExtra("extra_notification_type");
        if (notificationType == null) return;

        List<String> typeList = Arrays.asList("ring", "sos", "love");
        if (!typeList.contains(notificationType)) return;

        if (animationView == null) {
            animationView = findViewById(R.id.animationView);
        }

        if (dismissView == null) {
            dismissView = findViewById(R.id.tap_to_dismiss);
        }

        // Name and street default to empty strings so the formatted messages still build when the
        // member has no info or no location.
        String userName = "";
        if (groupUser != null && groupUser.getUserInfo() != null) {
            userName = groupUser.getUserInfo().getUserName();
        }
        String address = "";
        if (groupUser != null && groupUser.getLocation() != null) {
            address = groupUser.getLocation().getStreet();
        }

        // sos plays the alert sound without vibration, ring plays its sound with vibration, and
        // love plays no sound but puts the extra_love_msg text into the message.
        switch (notificationType) {
            case "sos": {
                animationView.setImageAssetsFolder("images_sos/");
                animationView.setAnimation(R.raw.sos_animation);
                messageText.setText(getString(R.string.warning_sos_arrived, userName, address));
                playRingtone(false, R.raw.alert_ringtone);
            }
            break;
            case "love": {
                animationView.setImageAssetsFolder("images_love/");
                animationView.setAnimation(R.raw.heart_animation);
                String message = intent.getStringExtra("extra_love_msg");
                messageText.setText(getString(R.string.txt_tip_message_love, userName, message));
                animationView.setOnClickListener(this);
            }
            break;
            case "ring": {
                animationView.setImageAssetsFolder("images_ring/");
                animationView.setAnimation(R.raw.ring_animation);
                messageText.setText(getString(R.string.txt_remote_ring_to_device, userName));
                playRingtone(true, R.raw.ring_ringtone);
            }
            break;
        }

        // The animation loops until resetBottomSheetViews hides and cancels it, which a tap on the
        // dismiss view or any sheet state change triggers.
        animationView.setRepeatCount(ValueAnimator.INFINITE);
        animationView.playAnimation();
        animationView.setVisibility(View.VISIBLE);
        dismissView.setOnClickListener(this);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        dismissView.setVisibility(View.VISIBLE);
        // The avatar URL falls back to an empty string when the user is null.
        ImageLoader.loadImage(avatarView, user != null ? user.getAvatarUrl() : "");
        if (motionLayout == null) {
            motionLayout = findViewById(R.id.motion_layout);
        }
        // Moves the motion layout to its end state; resetBottomSheetViews returns it to the start
        // state.
        motionLayout.transitionToState(R.id.end);
    }

    private void updateLoveBubble() {
        // The bubble shows when the stored count is 2 or more; the love button writes 1, so the
        // bubble is gone after the next onRestart.
        int count = getLoveBubbleCount();
        loveButton.setBubbleVisible(count >= 2);
    }

    private void showEmptyView() {
        // ViewStub.inflate works only once, because a second call throws once the stub has left
        // the hierarchy; the catch then shows the view inflated the first time.
        if (emptyStub == null) {
            emptyStub = findViewById(R.id.empty_stub);
        }

        try {
            emptyView = emptyStub.inflate();
            TextView messageTxt = emptyView.findViewById(R.id.txt_message);
            messageTxt.setText(getString(R.string.no_recent_location));
        } catch (Exception e) {
            // 视图已经拉起，直接显示就行
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On grant, the location is refreshed. On denial, a flag is saved under
     * pre_location_denied_key when hasPermanentlyDenied returns true for the denied list.
     */
    private void requestLocationPermission() {
        LocationDialogHelper locationDialogHelper = new LocationDialogHelper();
        locationDialogHelper.checkLocation(this, false, new com.permissionx.guolindev.callback.RequestCallback() {
            @Override
            public void onResult(boolean granted, List<String> granted2, List<String> denied) {
                if (granted) {
                    refreshLocation();

                    // The event is logged only when background location is held, though the
                    // refresh above runs on any grant.
                    if (PermissionUtils.isBackgroundLocationGranted(getApplicationContext())) {
                        EventLogger.logEvent(getApplicationContext(), "locate_permission_got");
                    }
                } else {
                    EventLogger.logEvent(getApplicationContext(), "locate_permission_denied");

                    if (PermissionUtils.hasPermanentlyDenied(LocationDetailActivity.this, denied)) {
                        EventLogger.logEvent(getApplicationContext(), "locate_permission_never_remind");
                        PrefsHelper.savePermission(getApplicationContext(), "pre_location_denied_key", true);
                    }
                }
            }
        });
    }

    private void showGuideDialog() {
        View view = View.inflate(getApplicationContext(), R.layout.layout_guide, null);
        if (view == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialog);
        builder.setView(view);

        AlertDialog dialog = builder.create();

        View btnOk = view.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The dialog is shown only when isActive() reports true; otherwise the built dialog is
        // dropped.
        if (isActive()) {
            dialog.show();
        }
    }

    private void startRefreshAnimation() {
        // Loaded once and reused; clearing before starting restarts the spin when refresh is
        // tapped again mid-rotation.
        if (rotateAnimation == null) {
            rotateAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_clockwise_rotate);
            LinearInterpolator linearInterpolator = new LinearInterpolator();
            rotateAnimation.setInterpolator(linearInterpolator);
        }

        if (refreshButton != null) {
            refreshButton.clearAnimation();
            refreshButton.startAnimation(rotateAnimation);
        }
    }

    private void stopRefreshAnimation() {
        if (refreshButton != null) {
            refreshButton.clearAnimation();
        }
    }

    /**
     * Unregister event_bus
     */
    private void unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Track data loaded
     */
    private void onTrackLoaded(UserTrackBean bean) {
        // A null result shows the empty placeholder and leaves the adapter's current rows as they
        // are.
        if (bean == null) {
            showEmptyView();
            return;
        }

        buildTrackList(bean);
    }

    /**
     * Fills the address area and returns whether it now shows text. For example, a member who does
     * not share with the group gets the invalid-info message and true, while a member whose
     * street, city and name are all empty gets the invalid-address title, a hidden body and false.
     */
    private boolean updateAddressUi() {
        if (user != null && !user.isGroupShare()) {
            addressText.setText(getString(R.string.txt_page_location_info_invalid));
            addressText.setVisibility(View.VISIBLE);
            addressText.setTextColor(getColor(R.color.dark_2));
            return true;
        }

        // Self without background location, and another member whose reported auth status is not
        // the always state, both get the service-suspended text.
        boolean isNotEnabled = isSelf() && !PermissionUtils.isBackgroundLocationGranted(this);
        boolean isNotPermission = !isSelf() && user != null && !PermissionUtils.isAlwaysState(user.getLocationAuthStatus());

        if (isNotEnabled || isNotPermission) {
            this.addressText.setText(getString(R.string.txt_page_service_suspended));
            this.addressText.setTextColor(getColor(R.color.dark_2));
            this.addressText.setVisibility(View.VISIBLE);
            return true;
        } else if (isSelf() && !LocationSettings.isLocationEnabled(this)) {
            this.addressText.setText(getString(R.string.txt_find_member_notice));
            this.addressText.setTextColor(getColor(R.color.dark_2));
            this.addressText.setVisibility(View.VISIBLE);
            return true;
        }

        String addressFull = "";

        if (location != null) {
            // Street and city are joined by a space and trimmed, so street "Main St" with an empty
            // city gives "Main St", and an all-empty pair falls back to the place name.
            addressFull = (location.getStreet() + " " + location.getCity()).trim();
            if (TextUtils.isEmpty(addressFull)) {
                addressFull = location.getName().trim();
            }
        }

        if (location == null || TextUtils.isEmpty(addressFull)) {
            this.addressText.setTextColor(getColor(R.color.dark_1));
            this.addressTitle.setText(getString(R.string.txt_find_address_invalid));
            this.addressText.setVisibility(View.GONE);
            return false;
        } else {
            // The place name becomes the title and the joined street and city the body.
            this.addressTitle.setText(location.getName());
            this.addressText.setText(addressFull);
            this.addressText.setTextColor(getColor(R.color.dark_1));
            this.addressText.setVisibility(View.VISIBLE);
            return true;
        }
    }

    private void refreshLocation() {
        // updateAddressUi runs only when the first check passes, a self refresh event is posted
        // only when no address is shown, and the permission update event is posted in every case.
        if (isNetworkOkForLocating() && !updateAddressUi() && isSelf()) {
            RefreshLocationEvent locationEvent = new RefreshLocationEvent();
            locationEvent.setGroupInfo(DataManager.getInstance(getApplicationContext()).getCurGroupInfo());
            EventBus.getDefault().post(locationEvent);
        }
        postPermissionUpdate();
    }

    private void postPermissionUpdate() {
        UpdateLocationPermissionEvent event = new UpdateLocationPermissionEvent();
        EventBus.getDefault().post(event);
    }

    private void updateGpsTip() {
        if (gpsTipView == null)
            return;

        // The listener is cleared first so a hidden tip never keeps the guide dialog click; the
        // tip is visible only while Wi-Fi is off.
        gpsTipView.setOnClickListener(null);

        boolean isWifiEnabled = NetworkUtils.isWifiEnabled(getApplicationContext());
        if (isWifiEnabled) {
            gpsTipView.setVisibility(View.GONE);
        } else {
            gpsTipView.setVisibility(View.VISIBLE);
            gpsTipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showGuideDialog();
                }
            });
        }
    }

    private void setupMapType() {
        // Listener on the shared MapTypeSelector; it ignores calls before the map exists and skips
        // setMapType when the type already matches. onDestroy removes it so the selector drops its
        // reference to this activity.
        mapTypeListener = (type) -> {
            if (googleMap == null) return;

            if (googleMap.getMapType() != type) {
                googleMap.setMapType(type);
            }

        };

        MapTypeSelector selector = MapTypeSelector.getInstance();
        selector.addListener(mapTypeListener);
    }

    private void drawMarker() {
        // Draws nothing without a map or a location, or when the member does not share with the
        // group.
        if (!hasMap()) return;

        if (location == null)
            return;

        if (user != null && !user.isGroupShare()) {
            return;
        }

        LatLng coordinate = new LatLng(location.getLatitude(), location.getLongitude());

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(coordinate);
        // A stock pin is set first, then ImageLoader.setMarkerIcon is handed the marker and the
        // avatar URL, which is empty when there is no user.
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.round_place_black_24));
        Marker marker = googleMap.addMarker(markerOptions);
        ImageLoader.setMarkerIcon(this, marker, user != null ? user.getAvatarUrl() : "");

        // Zoom 15 centres on the member and overrides the wide default view set in initMap.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(coordinate, 15));
    }

    /**
     * Package visible so PermissionCallback can call it again after a link error, which shows the
     * dialog again. Applies only to other members whose auth status is not the always state, and
     * relies on groupUser being non-null.
     */
    final void checkPermissionOff() {
        if (isSelf()) return;
        if (groupUser.getUserInfo() == null || PermissionUtils.isAlwaysState(groupUser.getUserInfo().getLocationAuthStatus()))
            return;

        AppDialogs.showPermissionOffDialog(this, groupUser.getUserInfo().getUserName(), v -> {
            EventLogger.logEvent(LocationDetailActivity.this, "permission_off_text_dialog_click");
            // The progress shown here is dismissed by PermissionCallback on either result.
            showProgress();
            InviteLinks.createAppLink(new PermissionCallback(LocationDetailActivity.this));
        });
    }

    private boolean hasMap() {
        return googleMap != null;
    }

    private void unbindClickListeners() {
        if (emergencyButton != null)
            emergencyButton.setOnClickListener(null);

        if (loveButton != null)
            loveButton.setOnClickListener(null);

        if (remoteRingButton != null)
            remoteRingButton.setOnClickListener(null);
    }

    /**
     * clear removes every marker and overlay; any exception is printed and ignored so teardown and
     * redraws carry on.
     */
    private void clearMap() {
        try {
            if (!hasMap()) return;
            googleMap.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops every part of an alert: the pending five-second stop timer, the ringtone if it is
     * playing, vibration, and a ring job that has not run yet.
     */
    private void releaseAlarm() {
        if (ringTimer != null) {
            ringTimer.cancel();
        }
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }

        CommonUtils.cancelVibration(this);

        if (ringRunnable != null) {
            TaskExecutor.getInstance().cancel(ringRunnable);
        }
    }

    /**
     * Runs from onMapReady: applies the saved map type, shows a wide default view at zoom 3, then
     * drawMarker zooms to the member when a location is known.
     */
    private void initMap() {
        try {
            DataManager dataManager = DataManager.getInstance(getApplicationContext());
            googleMap.setMapType(dataManager.getMapType());

            LatLng defaultLatLng = new LatLng(24, -100);
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultLatLng, 3));

            drawMarker();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even when map setup throws. For other members both flags are true, so only self
            // without background location, or with location services off, is asked for permission.
            boolean hasPermission = !isSelf() || PermissionUtils.isBackgroundLocationGranted(getApplicationContext());
            boolean isLocationEnabled = !isSelf() || LocationSettings.isLocationEnabled(this);
            if (!hasPermission || !isLocationEnabled) {
                requestLocationPermission();
            }
        }
    }

    /**
     * Called when the sheet settles collapsed: enables the action buttons and plays
     * anim_rotate_clockwise_90 on the slide arrow.
     */
    private void startBottomSheetExpandAnimation() {
        bindClickListeners();
        Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_rotate_clockwise_90);

        if (slideView != null) {
            slideView.clearAnimation();
            slideView.startAnimation(rotateAnimation);
        }
    }

    /**
     * Called at setup and when the sheet settles expanded: disables the action buttons and plays
     * the reverse rotation on the slide arrow.
     */
    private void startBottomSheetCollapseAnimation() {
        unbindClickListeners();
        Animation reverseAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_rotate_reverse_90);

        if (slideView != null) {
            slideView.clearAnimation();
            slideView.startAnimation(reverseAnimation);
        }
    }

    /**
     * Collapses an entry that shares its timestamp with the previously kept one, keeping the
     * longer duration; on a tie the kept entry stays. The caller's list is left reversed and the
     * result is reversed back. Example after reversal: timestamps 100, 200 (duration 60), 200
     * (duration 90), 300 give 100, 200 (90), 300. Null or empty input returns an empty list.
     */
    private ArrayList<LocationHistoryBean> fixLocationHistoriesByDeleting(ArrayList<LocationHistoryBean> array) {

        Logger.logErrorTag("iFinder_history", "fixLocationHistoriesByDeleting() start... " + array);
        long start = System.currentTimeMillis();
        ArrayList<LocationHistoryBean> result = new ArrayList<>();
        if (array != null && array.size() > 0) {

            Collections.reverse(array);
            if (array.size() > 0) {
                result.add(array.get(0));
            }

            for (int i = 1; i < array.size(); i++) {
                LocationHistoryBean last = result.get(result.size() - 1);
                LocationHistoryBean next = array.get(i);

                // Only equal timestamps next to each other are caught; two equal timestamps with
                // another entry between them are both kept.
                if (next.getTimestamp() == last.getTimestamp()) {
                    result.remove(last);
                    if (last.getDuration() < next.getDuration()) {
                        result.add(next);
                    } else {
                        result.add(last);
                    }
                    continue;
                }

                result.add(next);
            }

            Collections.reverse(result);

            Logger.logDebugTag("iFinder_history", "fixLocationHistoriesByDeleting() all time : " + (System.currentTimeMillis() - start));
            Logger.logDebugTag("iFinder_history", "fixLocationHistoriesByDeleting() result: " + result);
            Logger.logErrorTag("iFinder_history", "fixLocationHistoriesByDeleting() end...");
        }

        return result;
    }

    /**
     * Removes, in place, every entry whose duration is below minDuration and returns the same list
     * object; null input is returned as it came. With minDuration 900, stays of 899 or less are
     * dropped.
     */
    private ArrayList<LocationHistoryBean> fixLocationHistoriesByLimiting(ArrayList<LocationHistoryBean> array, int minDuration) {
        //排除停留时间小于一个特定值的记录
        Logger.logErrorTag("iFinder_history", "fixLocationHistoriesByLimiting() start... " + array);
        long start = System.currentTimeMillis();
        if (array != null && array.size() > 0) {
            // removeIf is used above API 23; older devices collect the matches first and then call
            // removeAll, which removes by equals.
            if (Build.VERSION.SDK_INT > 23) {
                array.removeIf(new Predicate<LocationHistoryBean>() {
                    @Override
                    public boolean test(LocationHistoryBean locationHistoryBean) {
                        if (locationHistoryBean.getDuration() < minDuration) {
                            return true;
                        }
                        return false;
                    }
                });
            } else {
                Iterator<LocationHistoryBean> iterator = array.iterator();
                ArrayList<LocationHistoryBean> removeList = new ArrayList<>();
                while (iterator.hasNext()) {
                    LocationHistoryBean history = iterator.next();
                    if (history.getDuration() < minDuration) {
                        removeList.add(history);
                    }
                }
                array.removeAll(removeList);
            }
            Logger.logDebugTag("iFinder_history", "fixLocationHistoriesByLimiting() all time : " + (System.currentTimeMillis() - start));
            Logger.logDebugTag("iFinder_history", "fixLocationHistoriesByLimiting() result: " + array);
            Logger.logErrorTag("iFinder_history", "fixLocationHistoriesByLimiting() end..." + array);
        }
        return array;
    }

    /**
     * Folds an entry into the previously kept one when it starts less than 5 timestamp units later
     * (earlier counts too) or lies closer than maxDistance metres. The kept entry's duration is
     * stretched to the folded entry's end. Example: kept at 1000, next at 1300 lasting 200 and 150
     * m away with maxDistance 200 gives 1300 + 200 - 1000 = 500. The beans are mutated, and the
     * input list is reversed in place.
     */
    private ArrayList<LocationHistoryBean> fixLocationHistoriesByMerging(ArrayList<LocationHistoryBean> array, double maxDistance) {

        //合并时间间隔很短或距离小于特定值的相邻记录
        Logger.logErrorTag("iFinder_history", "fixLocationHistoriesByMerging() start... " + array);
        long start = System.currentTimeMillis();
        ArrayList<LocationHistoryBean> result = new ArrayList<>();
        if (array != null && array.size() > 0) {
            Collections.reverse(array);
            if (array.size() > 0) {
                result.add(array.get(0));
            }

            for (int i = 1; i < array.size(); i++) {
                LocationHistoryBean last = result.get(result.size() - 1);
                LocationHistoryBean next = array.get(i);

                double timeDiff = next.getTimestamp() - last.getTimestamp();
                if (timeDiff < 5) {
                    result.remove(last);
                    last.setDuration(next.getTimestamp() + next.getDuration() - last.getTimestamp());
                    result.add(last);
                    continue;
                }

                LatLng currentLatLng = new LatLng(next.getLocation().getLatitude(), next.getLocation().getLongitude());
                LatLng lastLatLng = new LatLng(last.getLocation().getLatitude(), last.getLocation().getLongitude());
                // SphericalUtil gives the great-circle distance in metres, the same unit as
                // maxDistance.
                double distance = SphericalUtil.computeDistanceBetween(lastLatLng, currentLatLng);
                if (distance < maxDistance) {
                    result.remove(last);
                    last.setDuration(next.getTimestamp() + next.getDuration() - last.getTimestamp());
                    result.add(last);
                    continue;
                }

                // An entry that is neither close in time nor near becomes the new kept entry, and
                // the entries after it are compared against it.
                result.add(next);
            }

            Collections.reverse(result);

            Logger.logDebugTag("iFinder_history", "fixLocationHistoriesByMerging() all time : " + (System.currentTimeMillis() - start));
            Logger.logDebugTag("iFinder_history", "fixLocationHistoriesByMerging() result: " + result);
            Logger.logErrorTag("iFinder_history", "fixLocationHistoriesByMerging() end...");
        }

        return result;
    }

    private int getLoveBubbleCount() {
        // Stored count behind the love bubble; 0 when unset.
        return (int) PrefsHelper.getValue(this, "pref_int_love_red_bubble", 0);
    }

    private boolean isNetworkOkForLocating() {
        // True for other members; for self it needs background location permission.
        return !isSelf() || PermissionUtils.isBackgroundLocationGranted(getApplicationContext());
    }

    private void resetBottomSheetViews() {
        // The intent type is read on every call, so after a love notification every sheet state
        // change or dismiss logs this event again.
        String type = getIntent().getStringExtra("extra_notification_type");
        if (TextUtils.equals(type, "love")) {
            EventLogger.logEvent(LocationDetailActivity.this, "send_love_detail_ok");
        }

        // Hides the notification overlay: motion back to start, animation hidden and cancelled,
        // dismiss view hidden and vibration cancelled; the ringtone itself is left to its
        // five-second timer.
        if (motionLayout != null)
            motionLayout.transitionToState(R.id.start);

        if (animationView != null) {
            animationView.setVisibility(View.GONE);
            animationView.cancelAnimation();
        }


        if (dismissView != null)
            dismissView.setVisibility(View.GONE);

        CommonUtils.cancelVibration(this);
    }

    private void hideEmptyView() {
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the header card that HeaderAdapter shows above the tracks and binds the address,
     * battery and network views that updateAddressUi uses later. It also sets user and location
     * from groupUser, so it must run before those fields are read.
     */
    private View createHeaderView() {
        View view = View.inflate(LocationDetailActivity.this, R.layout.header_track, null);
        this.addressTitle = view.findViewById(R.id.txt_location_info);
        this.addressText = view.findViewById(R.id.txt_location);
        this.batteryView = view.findViewById(R.id.battery_text);
        this.networkIcon = view.findViewById(R.id.network_icon);

        if (groupUser != null) {
            user = groupUser.getUserInfo();
            nameText.setText(user != null ? user.getUserName() : getString(R.string.unknown));


            RoundedImageView avatarImg = view.findViewById(R.id.user_avatar);

            RequestOptions requestOptions = new RequestOptions();
            requestOptions.placeholder(R.drawable.default_photo);
            requestOptions.error(R.drawable.default_photo);

            RequestManager requestManager = Glide.with(LocationDetailActivity.this);
            RequestBuilder<Drawable> requestBuilder = requestManager.load(user != null ? user.getAvatarUrl() : "");

            requestBuilder.apply(requestOptions);
            requestBuilder.into(avatarImg);

            location = groupUser.getLocation();

        }

        // Battery and network are shown only for another member who shares both location and
        // battery/network with the group; for self these views keep their layout visibility.
        if (user != null && !isSelf()) {
            if (user.isGroupShare() && user.isGroupBatteryNetworkShare()) {
                batteryView.setVisibility(View.VISIBLE);
                // The first argument is isBatteryStale's result, for example true for an upload
                // 700 s old.
                batteryView.setBatteryLevel(isBatteryStale(user.getUploadTimestamp()), user.getBattery(), user.isCharging());

                int networkDrawable = NetworkUtils.getNetworkIcon(user.getNetworkStatus());
                // A negative value from getNetworkIcon means no icon, so the view is hidden.
                if (networkDrawable >= 0) {
                    networkIcon.setVisibility(View.VISIBLE);
                    networkIcon.setImageResource(networkDrawable);
                } else {
                    networkIcon.setVisibility(View.GONE);
                }
            } else {
                batteryView.setVisibility(View.GONE);
                networkIcon.setVisibility(View.GONE);
            }
        }
        return view;
    }

    private void checkPlayServices() {
        // When Play services are missing or unusable an error dialog is shown and the map is never
        // requested, so googleMap stays null and every map step is skipped.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(LocationDetailActivity.this);

        if (status != ConnectionResult.SUCCESS) {
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(status, LocationDetailActivity.this, 0);
            if (errorDialog != null) {
                errorDialog.show();
            }
        } else// Google Play Services are available
        {
            mapView.getMapAsync(LocationDetailActivity.this);
        }
    }

    private void initRecyclerView() {
        adapter = new ConcatAdapter();
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        // ConcatAdapter shows the header card first and the track rows after it; the loading bar
        // stays visible until history loading ends or fails.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        HeaderAdapter headerAdapter = new HeaderAdapter(infoCard);
        trackAdapter = new TrackAdapter(this, user);

        adapter.addAdapter(headerAdapter);
        adapter.addAdapter(trackAdapter);

        loadingBar.setVisibility(View.VISIBLE);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Order matters: createHeaderView sets user and location and binds the address views before
     * updateAddressUi runs, and the sheet is configured before initRecyclerView.
     */
    private void initViews() {
        gpsTipView = findViewById(R.id.spin_refresh);
        backButton = findViewById(R.id.back_button);
        refreshButton = findViewById(R.id.refresh_button);
        nameText = findViewById(R.id.txt_username);
        historyButton = findViewById(R.id.history_track);
        locateButton = findViewById(R.id.map_layer_button);
        slideView = findViewById(R.id.slide_image);
        emergencyButton = findViewById(R.id.sos_alert_btn);
        loveButton = findViewById(R.id.love_btn);
        remoteRingButton = findViewById(R.id.remote_ring_btn);
        backButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        historyButton.setOnClickListener(this);
        locateButton.setOnClickListener(this);
        loadingBar = findViewById(R.id.loading_bar);

        infoCard = createHeaderView();

        user = groupUser.getUserInfo();
        nameText.setText(user != null ? user.getUserName() : getString(R.string.unknown));
        avatarView = findViewById(R.id.avatar_view);
        messageText = findViewById(R.id.message_text);
        dismissView = findViewById(R.id.tap_to_dismiss);
        // With no address shown, self asks for a fresh fix through RefreshLocationEvent and
        // another member is fetched from the server.
        boolean hasAddress = updateAddressUi();
        if (!hasAddress && isSelf()) {
            RefreshLocationEvent locationEvent = new RefreshLocationEvent();
            locationEvent.setGroupInfo(DataManager.getInstance(getApplicationContext()).getCurGroupInfo());
            EventBus.getDefault().post(locationEvent);
        } else if (!hasAddress && !isSelf()) {
            loadGroupLocations(groupInfo);
        }

        RelativeLayout container = findViewById(R.id.footer_card);
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) container.getLayoutParams();
        // The sheet height is the screen height minus six navigation bar heights, e.g. a 2000 px
        // screen with a 100 px bar gives 1400 px.
        int height = DimenUtils.getScreenHeight(this) - DimenUtils.getNavBarHeight(this) * 6;
        params.height = height;
        container.setLayoutParams(params);
        this.bottomSheetBehavior = BottomSheetBehavior.from(container);
        this.bottomSheetBehavior = BottomSheetBehavior.from(container);
        // Starts expanded and records that in sheetState so the callback can detect the first
        // change to collapsed.
        this.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        this.sheetState = BottomSheetBehavior.STATE_EXPANDED;
        this.bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Any state change, including dragging and settling, dismisses the notification
                // overlay.
                resetBottomSheetViews();
                if (BottomSheetBehavior.STATE_EXPANDED == newState && sheetState == BottomSheetBehavior.STATE_COLLAPSED) {
                    sheetState = BottomSheetBehavior.STATE_EXPANDED;
                    startBottomSheetCollapseAnimation();
                } else if (BottomSheetBehavior.STATE_COLLAPSED == newState && sheetState == BottomSheetBehavior.STATE_EXPANDED) {
                    sheetState = BottomSheetBehavior.STATE_COLLAPSED;
                    startBottomSheetExpandAnimation();
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });

        // Matches the expanded start: the action buttons stay unbound until the sheet first
        // collapses.
        startBottomSheetCollapseAnimation();

        initRecyclerView();
    }

    private boolean isEmptyList(List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * Reads the signed-in user on each call; false when either user is missing.
     */
    private boolean isSelf() {
        UserBean currentUser = DataManager.getInstance(getApplicationContext()).getUserInfo();
        return this.user != null && currentUser != null && TextUtils.equals(this.user.getUid(), currentUser.getUid());
    }

    /**
     * A missing or zero timestamp counts as now and so is never stale; otherwise an upload 599 s
     * old is fresh and one 600 s old is stale.
     */
    private boolean isBatteryStale(long uploadTimestamp) {
        long timestamp = uploadTimestamp <= 0L ? TimeUtils.currentTimeSeconds() : uploadTimestamp;
        return TimeUtils.currentTimeSeconds() - timestamp >= 600L;
    }

    private void registerEventBus() {
        // Guarded because EventBus throws when the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Register Wifi status changed
     */
    private void registerWifiReceiver() {
        // Registered once per activity and unregistered in onDestroy. Only the final enabled and
        // disabled states refresh the tip; the enabling and disabling steps in between are
        // ignored.
        if (wifiReceiver == null) {
            wifiReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (TextUtils.isEmpty(action)) {
                        return;
                    }

                    if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                        int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                        if (wifiState == WifiManager.WIFI_STATE_DISABLED || wifiState == WifiManager.WIFI_STATE_ENABLED) {
                            updateGpsTip();
                        }
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            registerReceiver(wifiReceiver, intentFilter);
        }
    }

    /**
     * Asks the server for the group's members and keeps the shown member's location. Returns
     * silently without a network, uid or device id, and sends an empty group id when groupInfo is
     * null.
     */
    private void loadGroupLocations(GroupInfoBean groupInfo) {
        if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
            return;
        }

        String uuid = DataManager.getInstance(getApplicationContext()).getDeviceUuid();
        UserBean currentUser = DataManager.getInstance(getApplicationContext()).getUserInfo();
        String uid = currentUser != null ? currentUser.getUid() : "";
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(uuid)) {
            return;
        }

        String gid = groupInfo != null ? groupInfo.getGroupId() : "";

        ReportLocationRequest.ReportLocationBuilder builder = new ReportLocationRequest.ReportLocationBuilder();
        builder.setUid(uid);
        builder.setGid(gid);
        builder.setUuid(uuid);
        builder.setLocationAuthStatus(PermissionUtils.getLocationPermissionState(LocationDetailActivity.this));

        HttpTask task = builder.build();

        ReportLocationResponse response = new ReportLocationResponse();
        response.setListener(new ResponseCallback() {
            @Override
            public void onMessage(String result) {
                try {
                    stopRefreshAnimation();
                    Gson gson = new Gson();
                    ReportInfoBean reportInfoBean = gson.fromJson(result, ReportInfoBean.class);
                    // These returns still run the finally block, so the address and marker are
                    // redrawn from the current location even when the reply has no usable data.
                    if (reportInfoBean == null) return;

                    ReportInfoBean.DataBean dataBean = reportInfoBean.getData();
                    if (dataBean == null) return;

                    ArrayList<GroupUserBean> groupUsers = dataBean.getGroupUsersInfo();
                    if (groupUsers == null || groupUsers.size() <= 0) return;

                    // Matches entries to the shown user by uid; when nothing matches, location
                    // keeps its previous value.
                    for (GroupUserBean guBean : groupUsers) {
                        UserBean uBean = guBean.getUserInfo();
                        if (uBean != null && user != null && TextUtils.equals(uBean.getUid(), user.getUid())) {
                            location = guBean.getLocation();
                        }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    updateAddressUi();
                    refreshMapMarker();
                }
            }

            @Override
            public void onResponse(int errorCode, com.yanzhenjie.nohttp.rest.Response<String> result) {
                stopRefreshAnimation();
            }
        });

        // Tag that onDestroy passes to HttpManager.cancel.
        task.setCancelSign("LocationDetailActivity");
        task.execute(14, response);
    }

    private void refreshMapMarker() {
        if (!hasMap() || location == null) return;

        clearMap();
        drawMarker();
    }

    /**
     * Fetches the shown member's history, then cleans and splits it off the UI thread. The loading
     * bar, which also blocks the history button, is hidden when the network or ids are missing, on
     * error replies and when background processing ends.
     */
    private void loadLocationHistory() {
        if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
            loadingBar.setVisibility(View.GONE);
            return;
        }

        String uuid = DataManager.getInstance(getApplicationContext()).getDeviceUuid();
        UserBean currentUser = DataManager.getInstance(getApplicationContext()).getUserInfo();
        String uid = currentUser != null ? currentUser.getUid() : "";
        String reqUid = user != null ? user.getUid() : "";
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(uuid) || TextUtils.isEmpty(reqUid)) {
            loadingBar.setVisibility(View.GONE);
            return;
        }

        GetTrackRequest.Builder builder = new GetTrackRequest.Builder();
        // The signed-in uid identifies the requester and the shown member's uid is the one whose
        // track is wanted.
        builder.setUid(uid);
        builder.setLocationUid(reqUid);

        HttpTask task = builder.build();

        GetHistoryTrackResponse response = new GetHistoryTrackResponse();
        response.setListener(new ResponseCallback() {
            @Override
            public void onMessage(String result) {
                try {
                    Gson gson = new Gson();
                    HistoryTrackBean historyTrackBean = gson.fromJson(result, HistoryTrackBean.class);
                    // Replies whose ret is not 200 are ignored here.
                    if (historyTrackBean.getRet() != 200) return;

                    executor.execute(() -> {

                        try {
                            ArrayList<LocationHistoryBean> histories = historyTrackBean.getData().getLocationHistories();
                            // Cleaning order: drop duplicate timestamps, merge points within 200
                            // m, drop stays shorter than 900 seconds, then merge what is left
                            // within 700 m, so long stays that were split by short stops can join.
                            ArrayList<LocationHistoryBean> withoutDuplicates = fixLocationHistoriesByDeleting(histories);
                            ArrayList<LocationHistoryBean> nearbyMerged = fixLocationHistoriesByMerging(withoutDuplicates, 200);
                            ArrayList<LocationHistoryBean> longStays = fixLocationHistoriesByLimiting(nearbyMerged, 15 * 60);
                            ArrayList<LocationHistoryBean> merged = fixLocationHistoriesByMerging(longStays, 700);
                            splitTrackByDay(merged);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A failure shows the empty view; either way the loading bar is then
                            // hidden, both on the UI thread.
                            runOnUiThread(() -> showEmptyView());
                        }

                        runOnUiThread(() -> loadingBar.setVisibility(View.GONE));
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    showEmptyView();
                    loadingBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onResponse(int ret, com.yanzhenjie.nohttp.rest.Response<String> result) {
                loadingBar.setVisibility(View.GONE);
                showEmptyView();
            }
        });

        task.execute(31, response);
    }

    /**
     * Runs on an executor thread. Sorts stays by the day index TimeUtils.daysSinceEpoch gives for
     * their start and end: a stay goes into each of the today, yesterday and day-before lists that
     * its start or end falls on. The yesterday and day-before lists get copies so each list can
     * hold its own crossDay.
     */
    private void splitTrackByDay(ArrayList<LocationHistoryBean> ret) {
        // 把今天、昨天、前天的轨迹分割出来
        String uid = user != null ? user.getUid() : "";
        if (TextUtils.isEmpty(uid)) return;

        UserTrackBean userTrackBean = new UserTrackBean();
        userTrackBean.setUid(uid);

        if (ret != null && ret.size() > 0) {
            // 当前的天数
            int sameDay = TimeUtils.daysSinceEpoch(System.currentTimeMillis() / 1000);

            List<LocationHistoryBean> todayList = new ArrayList<>();
            List<LocationHistoryBean> yesterdayList = new ArrayList<>();
            List<LocationHistoryBean> beforeList = new ArrayList<>();

            for (LocationHistoryBean bean : ret) {
                // 开始时间所在天数
                int sDays = TimeUtils.daysSinceEpoch((long) bean.getTimestamp());
                // 结束时间所在天数
                int eDays = TimeUtils.daysSinceEpoch((long) bean.getTimestamp() + (long) bean.getDuration());

                // For today, crossDay is -1 times the day span when the stay ends today, else the
                // span. A stay that starts yesterday and ends today gets -1 here and 1 in
                // yesterday's list, so buildTrackList shows it once, under yesterday.
                if (eDays == sameDay || sDays == sameDay) {
                    // 跨同一天，或者跨了11:59:59 ~ 00:00:00这个时间段
                    bean.setCrossDay((eDays == sameDay ? -1 : 1) * (eDays - sDays));
                    todayList.add(bean);
                }

                if (eDays == sameDay - 1 || sDays == sameDay - 1) {
                    // 跨同一天，或者跨了11:59:59 ~ 00:00:00这个时间段
                    LocationHistoryBean yesterdayBean = bean.copy();
                    yesterdayBean.setCrossDay((eDays == sameDay - 1 ? -1 : 1) * (eDays - sDays));
                    yesterdayList.add(yesterdayBean);
                }

                if (eDays == sameDay - 2 || sDays == sameDay - 2) {
                    // 跨同一天，或者跨了11:59:59 ~ 00:00:00这个时间段
                    LocationHistoryBean beforeBean = bean.copy();
                    // For the day before, an entry ending on that day gets 0 and is never skipped;
                    // one that only starts there gets its positive span.
                    beforeBean.setCrossDay((eDays == sameDay - 2 ? 0 : 1) * (eDays - sDays));
                    beforeList.add(beforeBean);
                }

            }

            // After sorting, the first element is flagged as the end point and the last as the
            // start point of that day's track; a one-element list gets both flags.
            CommonUtils.sortHistoryByTime(todayList);
            if (todayList.size() > 0) {
                todayList.get(0).setEnd(true);
                todayList.get(todayList.size() - 1).setStart(true);
            }

            CommonUtils.sortHistoryByTime(yesterdayList);
            if (yesterdayList.size() > 0) {
                yesterdayList.get(0).setEnd(true);
                yesterdayList.get(yesterdayList.size() - 1).setStart(true);
            }

            CommonUtils.sortHistoryByTime(beforeList);
            if (beforeList.size() > 0) {
                beforeList.get(0).setEnd(true);
                beforeList.get(beforeList.size() - 1).setStart(true);
            }

            userTrackBean.setTodayList(todayList);
            userTrackBean.setYesterdayList(yesterdayList);
            userTrackBean.setEarliestList(beforeList);
        }

        // UI work is posted back to the main thread; the bean is saved even when the input was
        // empty and it holds no lists.
        if (ret != null && ret.size() > 0) {
            runOnUiThread(() -> onTrackLoaded(userTrackBean));
        } else {
            runOnUiThread(() -> showEmptyView());
        }

        DataManager.getInstance(getApplicationContext()).saveUserTrack(userTrackBean);
    }

    /**
     * Flattens the three day lists in order and builds adapter rows: each entry with crossDay of 0
     * or more gets a point row, then a movement row pairing it with the next entry in the flat
     * list as the start. Entries A, B, C give A, move B to A, B, move C to B, C; the last entry
     * has no movement row.
     */
    private void buildTrackList(UserTrackBean userTrackBean) {
        if (userTrackBean == null) {
            showEmptyView();
            return;
        }

        List<LocationHistoryBean> todayTracks = userTrackBean.getTodayList();
        List<LocationHistoryBean> yesterdayTracks = userTrackBean.getYesterdayList();
        List<LocationHistoryBean> earliestList = userTrackBean.getEarliestList();

        ArrayList<LocationHistoryBean> tracks = new ArrayList<>();
        ArrayList<TrackBean> ret = new ArrayList<>();

        if (todayTracks != null) {
            tracks.addAll(todayTracks);
        }

        if (yesterdayTracks != null) {
            tracks.addAll(yesterdayTracks);
        }

        if (earliestList != null) {
            tracks.addAll(earliestList);
        }

        LocationHistoryBean startBean;
        LocationHistoryBean endBean;
        for (int i = 0; i < tracks.size(); i++) {
            endBean = tracks.get(i);

            // A negative crossDay marks today's copy of a stay that began earlier; it gets no rows
            // of its own but can still be the start of the previous entry's movement row.
            if (endBean.getCrossDay() < 0) {
                continue;
            }

            // 结束点
            TrackBean endTrack = new TrackBean();
            endTrack.timestamp = endBean.getTimestamp();
            endTrack.formatTime = endBean.getFormatTime();
            endTrack.endTrack = endBean;
            ret.add(endTrack);

            // 同时获取开始点，生成移动轨迹
            startBean = null;
            if (tracks.size() > i + 1) {
                startBean = tracks.get(i + 1);
            }

            if (startBean != null) {
                TrackBean track = new TrackBean();
                track.timestamp = endBean.getTimestamp();
                track.formatTime = endBean.getFormatTime();
                track.endTrack = endBean;
                track.startTrack = startBean;
                ret.add(track);
            }
        }

        if (trackAdapter != null) {
            trackAdapter.setTracks(ret);
        }

        // The empty view follows the final row count, e.g. it shows when every entry was skipped.
        if (isEmptyList(ret)) {
            showEmptyView();
        } else {
            hideEmptyView();
        }
    }

    /**
     * Delivered on the main thread after a location upload; the spinner stops for any member, but
     * only the self view reads the last location from DataManager and redraws.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void UploadLocationEvent(UploadLocationEvent uploadLocationEvent) {
        if (uploadLocationEvent != null) {
            uploadLocationEvent.getRaw();
        }

        stopRefreshAnimation();
        if (!isSelf()) return;

        location = DataManager.getInstance(getApplicationContext()).getLastLocation();
        updateAddressUi();
        refreshMapMarker();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String eventAd = "";
        // 2001: when background location is now granted, refreshes and then runs the permission
        // flow again; otherwise it only logs the denial. 1001: when location services are now on,
        // posts the permission update and redraws the address.
        switch (requestCode) {
            case 2001: {
                if (PermissionUtils.isBackgroundLocationGranted(getApplicationContext())) {
                    eventAd = "locate_permission_got";
                    EventLogger.logEvent(getApplicationContext(), eventAd);

                    refreshLocation();
                    requestLocationPermission();
                    return;
                } else {
                    eventAd = "locate_permission_denied";
                    EventLogger.logEvent(getApplicationContext(), eventAd);
                    return;
                }
            }
            case 1001: {
                String adResult = "";
                if (LocationSettings.isLocationEnabled(getApplicationContext())) {
                    adResult = "gps_open";
                    postPermissionUpdate();
                    updateAddressUi();
                } else {
                    adResult = "gps_not_open";
                }

                eventAd = adResult;
                EventLogger.logEvent(getApplicationContext(), eventAd);
                return;
            }
            default:
                return;
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; the SOS, love and ring ids reach here only while their listeners
        // are bound, which is while the sheet is collapsed.
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.history_track:
                EventLogger.logEvent(getApplicationContext(), "historical_route_button_click");
                // History opens only after loading ends; while the bar is visible a hint toast is
                // shown instead.
                if (loadingBar.getVisibility() == View.VISIBLE) {
                    ToastHelper.makeText(this, getString(R.string.track_loading_hint), Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent intent = new Intent(this, HistoricalTrackDetailsActivity.class);
                intent.putExtra("username", user == null ? "" : user.getUserName());
                intent.putExtra("avatar_url", user != null ? user.getAvatarUrl() : "");
                intent.putExtra("uid", user == null ? null : user.getUid());
                startActivity(intent);
                break;
            case R.id.map_layer_button:
                MapTypeSelector.getInstance().show(this, locateButton);
                break;
            case R.id.refresh_button:
                if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
                    ToastHelper.makeText(this, getString(R.string.network_not_connected_hint), Toast.LENGTH_SHORT).show();
                    return;
                }

                // The spinner is stopped by an UploadLocationEvent for self, or by the server
                // reply (onMessage or onResponse) for other members.
                startRefreshAnimation();
                if (isSelf()) {
                    RefreshLocationEvent locationEvent = new RefreshLocationEvent();
                    locationEvent.setGroupInfo(DataManager.getInstance(getApplicationContext()).getCurGroupInfo());
                    EventBus.getDefault().post(locationEvent);
                } else {
                    loadGroupLocations(groupInfo);
                }
                break;
            case R.id.sos_alert_btn:
                startActivity(new Intent(this, SendEmergencyAlarmActivity.class));
                EventLogger.logEvent(this, "emergency_alert_button_click");
                break;
            case R.id.love_btn:
                // Writing 1 drops the count below 2, which hides the bubble at the next
                // updateLoveBubble.
                if (getLoveBubbleCount() >= 2) {
                    PrefsHelper.putValue(this, "pref_int_love_red_bubble", 1);
                }

                startActivity(new Intent(this, SendLoveActivity.class));
                EventLogger.logEvent(this, "send_love_button_click");
                break;
            case R.id.remote_ring_btn:
                startActivity(new Intent(this, SendRemoteRingActivity.class));
                EventLogger.logEvent(this, "remote_ring_button_click");
                break;
            case R.id.tap_to_dismiss:
                resetBottomSheetViews();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        // These are registered before the groupUser check; onDestroy undoes both, including when
        // the activity finishes early.
        registerWifiReceiver();
        registerEventBus();

        Intent intent = getIntent();
        if (intent != null) {
            groupInfo = (GroupInfoBean) intent.getSerializableExtra("extra_group_info");
        }

        DataManager dataManager = DataManager.getInstance(getApplicationContext());
        groupUser = dataManager.getSelectedGroupUser();
        // Without a selected member there is nothing to show, so the activity finishes before
        // views, executor or map are set up.
        if (groupUser == null) {
            finish();
            return;
        }

        executor = new ThreadPoolExecutor(5, 5,
                0L,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingDeque<>()
        );

        initViews();

        mapView = findViewById(R.id.map_view);
        // MapView needs its host's lifecycle calls forwarded; these two calls and the lifecycle
        // overrides below do that.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();

        try {
            MapsInitializer.initialize(this);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("MapsInitializer.initialize()  exception : " + e.toString());
        }

        // The map loads asynchronously, so the later steps here do not wait for onMapReady and
        // must cope with googleMap still being null.
        checkPlayServices();
        updateGpsTip();
        loadLocationHistory();

        setupMapType();

        handleNotificationIntent();
        updateLoveBubble();
        checkPermissionOff();
        LocationHelper.requestLocationSettings(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        HttpManager httpManager = HttpManager.getInstance();
        httpManager.cancel("LocationDetailActivity");

        unregisterEventBus();
        stopRefreshAnimation();

        clearMap();

        if (mapView != null)
            mapView.onDestroy();


        if (wifiReceiver != null)
            unregisterReceiver(wifiReceiver);

        if (gpsTipView != null)
            gpsTipView.setOnClickListener(null);

        if (backButton != null)
            backButton.setOnClickListener(null);

        if (refreshButton != null)
            refreshButton.setOnClickListener(null);

        if (historyButton != null)
            historyButton.setOnClickListener(null);

        if (locateButton != null)
            locateButton.setOnClickListener(null);

        if (slideView != null)
            slideView.clearAnimation();

        if (bottomSheetBehavior != null)
            bottomSheetBehavior.setBottomSheetCallback(null);

        MapTypeSelector selector = MapTypeSelector.getInstance();
        selector.removeListener(mapTypeListener);

        try {
            // shutdownNow interrupts running history work and drops queued work; any exception is
            // printed and ignored.
            executor.shutdownNow();
        } catch (Exception e) {
            e.printStackTrace();
        }

        releaseAlarm();
        unbindClickListeners();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null)
            mapView.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is stored before initMap so hasMap() is true for the marker drawn there and for
        // later redraws.
        this.googleMap = googleMap;
        initMap();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null)
            mapView.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        updateLoveBubble();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null)
            mapView.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mapView != null)
            mapView.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mapView != null)
            mapView.onStop();
    }

    /**
     * Plays a raw resource as a ringtone on TaskExecutor, stops it after 5000 ms through
     * StopRingtoneTask on a Timer thread, and vibrates for the same 5000 ms when asked. The
     * runnable is stored so releaseAlarm can cancel it before it runs.
     */
    public void playRingtone(boolean vibrate, int music) {
        ringRunnable = () -> {
            ringtone = RingtoneManager.getRingtone(this, UriUtils.getResourceUri(this, music));
            ringtone.play();

            // Play ringtone only for 5 seconds
            ringTimer = new Timer();
            ringTimer.schedule(new StopRingtoneTask(this), 5000);

            if (vibrate) {
                CommonUtils.vibrate(this, 5000);
            }
        };

        TaskExecutor.getInstance().execute(ringRunnable);
    }
}
