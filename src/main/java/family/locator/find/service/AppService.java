/*
 * Runs as a long-lived foreground service that gets device fixes, turns them into address records
 * and uploads them, along with a separate rest-point track. Fixes come from three places: the
 * fused location callback, a one-shot last-location query, or the platform LocationManager. Each
 * fix goes through handleNewLocation and then through ServiceHandler on the main looper: message 2
 * reverse-geocodes it on a background executor, and message 3 calls reportLocation and then
 * reportTrack. The shared state is groupInfo, the requestingLocationUpdates flag, retryCount and
 * the stored location records in DataManager, and the handler's message queue orders every step.
 * Google API connection, retry timers and an hourly AppHolder task are also driven through the
 * same handler codes.
 */
package family.locator.find.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.acp.localpreferences.widgets.BaseService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.maps.android.SphericalUtil;
import com.yanzhenjie.nohttp.rest.Response;

import family.locator.find.R;
import family.locator.find.SplashActivity;
import family.locator.find.util.Logger;
import family.locator.find.util.NetworkUtils;
import family.locator.find.util.NotificationWrapper;
import family.locator.find.util.BatteryHelper;
import family.locator.find.util.TimeUtils;
import family.locator.find.util.CommonUtils;
import family.locator.find.util.PrefsHelper;
import family.locator.find.helper.permission.PermissionUtils;
import family.locator.find.broadcast.CommonReceiver;
import family.locator.find.event.GoogleConnectEvent;
import family.locator.find.event.RefreshLocationEvent;
import family.locator.find.event.UploadLocationEvent;
import family.locator.find.network.bean.GroupDetailsBean;
import family.locator.find.network.bean.GroupInfoBean;
import family.locator.find.network.bean.GroupUserBean;
import family.locator.find.network.bean.LocationBean;
import family.locator.find.network.bean.PropertiesBean;
import family.locator.find.network.bean.ReportInfoBean;
import family.locator.find.network.bean.ReverseGeocodBean;
import family.locator.find.network.bean.UserBean;
import family.locator.find.contacts.DataManager;
import family.locator.find.net.LogoutRequest;
import family.locator.find.net.SignOutCallback;
import family.locator.find.net.ReportTrackRequest;
import family.locator.find.net.ReportHistoryTrackResponse;
import family.locator.find.net.ReportLocationRequest;
import family.locator.find.net.ReportLocationResponse;
import family.locator.find.net.ReverseGeocodeRequest;
import family.locator.find.net.GeocodeResponse;
import family.locator.find.http.request.HttpTask;
import family.locator.find.http.request.HttpManager;
import family.locator.find.http.callback.ResponseCallback;
import family.locator.find.module.epidemic.report.AppHolder;
import family.locator.find.util.asynctask.AsyncTaskEx;
import family.locator.find.util.asynctask.BoundedTaskExecutor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Cannot be bound; it is only started, through start() or startService. It receives the Google API
 * client connection callbacks itself.
 */
public class AppService extends BaseService
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Set in onCreate. Only the permission-state lookup in reportLocation reads it; the other
     * calls use getApplicationContext() directly.
     */
    private Context appContext;
    /**
     * The main looper, so every ServiceHandler message and every callback posted through it runs
     * on the main thread.
     */
    private Looper looper;
    /**
     * Null until onCreate, which is why most posting helpers check it first. scheduleTaskDelayed
     * does not check it, so it must not run before onCreate creates the handler.
     */
    private ServiceHandler handler;
    /**
     * Created on first use in analyzeLocation. onDestroy cancels all its tasks and sets it back to
     * null.
     */
    private BoundedTaskExecutor taskExecutor = null;
    /**
     * Created on the first checkLocation, which also attaches gpsStatusListener once;
     * unregisterGpsListener does nothing while this is still null.
     */
    private LocationManager locationManager;
    /**
     * Chosen again on every checkLocation. It is empty when no enabled provider exists.
     */
    private String locationProvider;
    /**
     * Taken from DataManager in onCreate and replaced on each RefreshLocationEvent, possibly with
     * null. Its group id is sent as gid by reportLocation, and a null group sends an empty gid.
     */
    private GroupInfoBean groupInfo;                  //分享信息
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Must be the same instance in requestLocationUpdates and removeLocationUpdates, or the
     * removal would not match the registration.
     */
    private LocationCallback locationCallback;
    private LocationRequest locationRequest;
    /**
     * True from the moment a fused update request is issued until stopLocationUpdates runs or the
     * request task fails.
     */
    private boolean requestingLocationUpdates;
    /**
     * Radius in metres used by computeStayDuration. A new point closer than this to the stored
     * previous point counts as staying there.
     */
    private double maxDistance = 360;      //定位点距离
    private CommonReceiver commonReceiver;// 通用广播接收器，接收推送通知
    /**
     * Built once in connectGoogleApi; its connection result decides when startLocationUpdates is
     * first scheduled.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Compared in reportTrack with the SphericalUtil distance in metres between the cached track
     * point and the new point.
     */
    private double rangeDistance = 150;         //定位点距离阈值 150m
    /**
     * Kept equal to the 180 000 ms fused update interval in createLocationRequest. For example,
     * usedTime 120 falls in the short-interval branch of reportTrack and usedTime 600 falls in the
     * long one.
     */
    private float minTimeInterval = 180;  //定位时间间隔阈值 (seconds, as usedTime in reportTrack)
    /**
     * Compared with distance / usedTime in reportTrack, where usedTime comes from
     * TimeUtils.currentTimeSeconds(). For example, 400 m over 1800 is about 0.22, which is under
     * the limit and counts as slow.
     */
    private double speedLimit = 0.3;    //定位点移动速度阈值

    /**
     * Shared by every reportTrack attempt and sent as the try count. It is reset on success, after
     * the eighth failed attempt, or when a new non-retry call cancels an older chain.
     */
    private int retryCount = 0; //请求休闲轨迹失败重试次数

    /**
     * Dispatches the service's work by message code, all on the main looper, so the stages never
     * run at the same time as each other.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // The hourly job: runs the AppHolder task and queues itself again in 3 600 000 ms.
                // scheduleTaskDelayed skips queuing while a code 0 message is pending, so only one
                // chain exists.
                case 0: {
                    AppHolder.getInstance().run();
                    scheduleTaskDelayed(60 * 60 * 1000L);
                    break;
                }

                // Gets a fix from the platform LocationManager; the fix, or null, re-enters the
                // pipeline through postLocationStart.
                case 1: {
                    checkLocation();
                    break;
                }

                // Stage one of the pipeline: reverse-geocode the raw fix. analyzeLocation ends by
                // posting code 3.
                case 2: {
                    Location location = (Location) msg.obj;
                    analyzeLocation(location);
                    break;
                }

                // obj is null when no fix was obtained. reportLocation still sends a request with
                // an empty location string, while reportTrack returns at once on null.
                case 3: {
                    // Stays null when no fix was found, so the upload goes ahead without
                    // coordinates.
                    LocationBean locationBean = null;
                    if (null != msg.obj) {
                        locationBean = (LocationBean) msg.obj;
                    }
                    //上传位置
                    reportLocation(locationBean, groupInfo);
                    // 判断条件,上传休闲轨迹
                    reportTrack(locationBean);
                    break;
                }

                // postToast sends this code, so the string it carries becomes the notification
                // text inside signOutAccount.
                case 4: {
                    String message = (String) msg.obj;
                    signOutAccount(message);
                    break;
                }

                // Queued by onConnected, by permission retries and by failed update requests, with
                // a delay of 0 or 180 000 ms.
                case 5: {
                    startLocationUpdates();
                    break;
                }

                // Reconnect attempt queued by onConnectionFailed three minutes after a failure.
                case 6: {
                    connectGoogleApi();
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Tag for the reportTrack and retryReportTrack log lines, which keeps the track decisions
     * apart from the general logs.
     */
    private static final String TAG = "iFinder_history";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.logDebug("AppService  onConfigurationChanged()");
    }

    /**
     * Delivered on the main thread. A null event clears groupInfo. Each event then triggers a
     * one-shot last-location query, and that always ends in an upload, either with a fix or with
     * an empty location.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RefreshLocationEvent(RefreshLocationEvent event) {
        this.groupInfo = event != null ? event.getGroupInfo() : null;
        requestLastLocation();
    }

    /**
     * Order matters here: the handler must exist before scheduleTaskDelayed, which does not
     * null-check it. onConnected only posts code 5, so startLocationUpdates runs from the queue
     * after this method has created fusedLocationClient and locationRequest.
     */
    @Override
    public void onCreate() {
        Logger.logDebug("AppService  ------->  onCreate()");

        appContext = getApplicationContext();
        looper = getMainLooper();
        handler = new ServiceHandler(looper);

        // 注册EventBus
        registerEventBus();
        //注册广播
        registerPushReceiver();
        // A delay of 0 starts the hourly code 0 chain as soon as the main looper is free.
        scheduleTaskDelayed(0);
        //google
        connectGoogleApi();

        // Seeds the group used for gid until a RefreshLocationEvent replaces it.
        groupInfo = DataManager.getInstance(getApplicationContext()).getCurGroupInfo();

        //google  位置服务
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // Only the newest fix of each delivered batch is passed on; earlier fixes in the same
        // batch are dropped.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                Location location = locationResult.getLastLocation();
                handleNewLocation(location);
            }
        };

        createLocationRequest();
    }

    /**
     * Moves the service to the foreground on every start command. On Android O and later the
     * notification goes through a channel created first; older versions use the channel-less
     * builder, and both paths use notification id 1.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            showForegroundNotification();
        } else {
            Notification notification = buildForegroundNotification();
            startForeground(1, notification);
        }

        Logger.logDebug("AppService  --------->  onStartCommand()...");
        return super.onStartCommand(intent, 1, startId);
    }

    @Override
    public void onDestroy() {
        Logger.logDebug("AppService  --------->  onDestroy()...");
        // Removes the fused callback while the client still exists, and clears
        // requestingLocationUpdates in its finally block.
        stopLocationUpdates();
        disconnectGoogleApi();
        // These tags match the strings passed to httpTask.setCancelSign for the requests in this class,
        // so in-flight requests with those tags are dropped.
        HttpManager.getInstance().cancel("AppService");
        HttpManager.getInstance().cancel("requestGeocoding");
        HttpManager.getInstance().cancel("QuitSignOutAccount");
        HttpManager.getInstance().cancel("request_epidemic");
        HttpManager.getInstance().cancel("report_track_cancel_sign");
        // Drops every queued message, including the hourly code 0 chain, pending code 5 and 6
        // retries, and undelivered pipeline stages.
        if (null != handler) {
            handler.removeCallbacksAndMessages(null);
        }

        unregisterEventBus();
        unregisterPushReceiver();
        unregisterGpsListener();
        // Cancels geocoding tasks still in flight so their onPostExecute does not run after the
        // service is gone.
        if (taskExecutor != null) {
            taskExecutor.cancelAll(true);
            taskExecutor = null;
        }

        stopForeground(true);
    }

    /**
     * Creates a location request.
     */
    private void createLocationRequest() {
        // The 180 000 ms interval matches the 180 s minTimeInterval in reportTrack. The 90 000 ms
        // fastest interval means updates can arrive twice as often when other apps request
        // location.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(3 * 60 * 1000);
        locationRequest.setFastestInterval(90 * 1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Used only on versions before O, where NotificationCompat ignores the channel id. The tap
     * opens SplashActivity, and auto-cancel is off so the notification stays while the service
     * runs.
     */
    private Notification buildForegroundNotification() {
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, "quit");

        Intent it = new Intent();
        it.setClass(this, SplashActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_CANCEL_CURRENT);

        b.setContentTitle(getResources().getString(R.string.app_name));
        b.setContentText(getResources().getString(R.string.sharing_location_in_background));
        b.setSmallIcon(R.mipmap.ic_notification_blue);
        b.setContentIntent(pendingIntent);
        b.setAutoCancel(false);

        return b.build();
    }

    private void showForegroundNotification() {
        // A low-importance channel is used so the persistent notification does not make a sound.
        // Creating a channel that already exists is allowed by the platform on every start.
        new NotificationWrapper(this).createChannel("iFinder", "iFinder", NotificationManager.IMPORTANCE_LOW);
        Intent it = new Intent(this, SplashActivity.class);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 1 keeps this PendingIntent apart from the request code 0 intents built for
        // the other notifications.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, it, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, "iFinder");

        b.setContentTitle(getResources().getString(R.string.app_name));
        b.setContentText(getResources().getString(R.string.sharing_location_in_background));
        b.setSmallIcon(R.mipmap.ic_notification_blue);
        b.setContentIntent(pendingIntent);
        startForeground(1, b.build());
    }

    /**
     * Every outcome reaches handleNewLocation: a fix, a failed or empty task, and a
     * SecurityException all pass on. A null result leads to reportLocation sending an empty
     * location string.
     */
    private void requestLastLocation() {
        Logger.logDebug("getLastLocation() start...");
        try {
            fusedLocationClient.getLastLocation()
                    .addOnCompleteListener(new OnCompleteListener<Location>() {
                        @Override
                        public void onComplete(Task<Location> task) {
                            Logger.logDebug("getLastLocation() ---> onComplete()");
                            if (task.isSuccessful() && task.getResult() != null) {
                                Location location = task.getResult();
                                handleNewLocation(location);
                            } else {
                                Logger.logError("Failed to get location.");

                                handleNewLocation(null);
                            }
                        }
                    });
        } catch (SecurityException unlikely) {
            Logger.logError("getLastLocation() Lost location permission." + unlikely);
            handleNewLocation(null);
        }
    }

    /**
     * Requests location updates from the FusedLocationProviderClient.
     */
    private void startLocationUpdates() {
        Logger.logDebug("requestLocationUpdates()...    mRequestingLocationUpdates = " + requestingLocationUpdates);

        try {

            if (!PermissionUtils.isBackgroundLocationGranted(getApplicationContext())) {
                scheduleLocationUpdate(3 * 60 * 1000);
                return;
            }

            // Guards against registering the same callback twice. The flag is set right after the
            // request, not when it completes. stopLocationUpdates or a failed request clears it.
            if (requestingLocationUpdates) {
                return;
            }

            // This runs from the main-looper handler, so Looper.myLooper() is the main looper and
            // locationCallback is delivered on the main thread.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper())
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (null != task && task.isSuccessful()) {
                                Logger.logDebug("requestLocationUpdates  ---> onComplete() true");
                            } else {
                                // A failed registration clears the flag and schedules another
                                // attempt in three minutes, so the callback is not left
                                // half-registered.
                                requestingLocationUpdates = false;
                                scheduleLocationUpdate(3 * 60 * 1000);
                            }
                        }
                    });
            // Set right after the call, before the task completes, so a second code 5 queued in
            // the meantime returns early.
            requestingLocationUpdates = true;
        } catch (SecurityException unlikely) {
            // Both catch paths fall back to a one-shot fix so this cycle still uploads, and then
            // schedule another registration attempt.
            Logger.logError("Lost location permission. Could not request updates. " + unlikely);
            //防止异常情况下没有请求定位
            requestLastLocation();
            scheduleLocationUpdate(3 * 60 * 1000);
        } catch (Exception e) {
            Logger.logError("Could not request updates : " + e.toString());
            //防止异常情况下没有请求定位
            requestLastLocation();
            scheduleLocationUpdate(3 * 60 * 1000);
        }

    }


    /**
     * The flag is cleared in finally, so the next startLocationUpdates registers again even when
     * the removal threw.
     */
    private void stopLocationUpdates() {
        Logger.logDebug("removeLocationUpdates()...  mRequestingLocationUpdates = " + requestingLocationUpdates);

        try {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        } catch (SecurityException unlikely) {
            Logger.logError("Lost location permission. Could not remove updates. " + unlikely);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            requestingLocationUpdates = false;
        }
    }

    /**
     * 上传当前位置
     */
    private void reportLocation(LocationBean locationBean, GroupInfoBean group) {
        Logger.logDebug("requestReportLocation() locationBean = " + locationBean);

        // The offline check comes before anything else, so nothing is stamped or stored when there
        // is no network.
        if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
            postUploadEvent(-100);
            return;
        }

        String token = DataManager.getInstance(getApplicationContext()).getDeviceUuid();

        UserBean user = DataManager.getInstance(getApplicationContext()).getUserInfo();
        String uid = user != null ? user.getUid() : "";

        // A missing user id or device uuid stops here, before any location data is serialised.
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(token)) {
            postUploadEvent(-102);
            return;
        }

        String gid = "";
        if (null != group) {
            gid = group.getGroupId();
        }

        String receipt = DataManager.getInstance(getApplicationContext()).getSubReceipt();

        String location = "";
        try {
            // A null bean skips this block, and the request goes out with an empty location
            // string.
            if (null != locationBean) {
                locationBean.setTimestamp(TimeUtils.currentTimeSeconds());
                // -1 means no nearby previous point; a value of 0 or more is the number of seconds
                // spent near it.
                double duration = computeStayDuration(locationBean);
                locationBean.setDuration(duration);
                Gson gson = new Gson();
                location = gson.toJson(locationBean);
                //第一次上传位置记录到缓存中
                if (duration <= 0) {
                    DataManager.getInstance(getApplicationContext()).saveLocationPrevious(location);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ReportLocationRequest.ReportLocationBuilder builder = new ReportLocationRequest.ReportLocationBuilder();

        builder.setUid(uid);
        builder.setGid(gid);
        builder.setUuid(token);
        builder.setLocation(location);
        builder.setReceipt(receipt);

        builder.setBattery(BatteryHelper.getInstance(getApplicationContext()).getBatteryLevel());
        builder.setIsCharging(BatteryHelper.getInstance(getApplicationContext()).isCharging());
        builder.setNetworkStatus(NetworkUtils.getNetworkName(getApplicationContext()));
        builder.setLocationAuthStatus(PermissionUtils.getLocationPermissionState(appContext));

        HttpTask httpTask = builder.build();
        ReportLocationResponse response = new ReportLocationResponse();

        response.setListener(new ResponseCallback() {
            @Override
            public void onMessage(String result) {
                try {
                    Gson gson = new Gson();
                    ReportInfoBean reportInfoBean = gson.fromJson(result, ReportInfoBean.class);
                    if (reportInfoBean == null) {
                        postUploadEvent(-102);
                        return;
                    }

                    // Neither special ret code posts an UploadLocationEvent. 10209 notifies and
                    // clears the session here; 20203 goes through postToast, which becomes message
                    // 4 and so signOutAccount.
                    if (reportInfoBean.getRet() == 10209) {
                        showQuitNotification(getString(R.string.toast_tip4));
                        DataManager.getInstance(getApplicationContext()).clearSession();
                    } else if (reportInfoBean.getRet() == 20203) {
                        postToast(getString(R.string.session_signed_in_elsewhere));
                    } else {
                        ReportInfoBean.DataBean data = reportInfoBean.getData();
                        if (data == null) {
                            postUploadEvent(-102);
                            return;
                        }

                        UserBean userBean = data.getUserInfo();

                        ArrayList<GroupInfoBean> groupsInfo = data.getGroupsInfo();

                        GroupInfoBean groupInfo = data.getGroupInfo();
                        ArrayList<GroupUserBean> groupUsersInfo = data.getGroupUsersInfo();

                        if (userBean != null) {
                            DataManager.getInstance(getApplicationContext()).saveUserBean(userBean);
                            // The trial toast is requested only when the user is neither active
                            // nor special; postToast routes the text to signOutAccount.
                            if (!userBean.isStatus() && !userBean.isSpecial()) {
                                postToast(getString(R.string.toast_stop_increase_trial));
                            }
                        }

                        // Called even when the group list is null, so whatever saveGroups stores
                        // reflects the latest response.
                        DataManager.getInstance(getApplicationContext()).saveGroups(groupsInfo);

                        // Current group details are replaced only when the group has an id and at
                        // least one member; otherwise they are cleared.
                        if (null != groupInfo && null != groupUsersInfo && !groupUsersInfo.isEmpty() && !TextUtils.isEmpty(groupInfo.getGroupId())) {
                            GroupDetailsBean.GroupDetailsData mGroupDetailsData = new GroupDetailsBean.GroupDetailsData();
                            mGroupDetailsData.setGroupInfo(groupInfo);
                            mGroupDetailsData.setGroupUsersInfo(groupUsersInfo);
                            DataManager.getInstance(getApplicationContext()).setCurGroupDetails(mGroupDetailsData);
                        } else {
                            DataManager.getInstance(getApplicationContext()).setCurGroupDetails(null);
                        }

                        postUploadEvent(reportInfoBean.getRet());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    postUploadEvent(-102);
                }
            }

            @Override
            public void onResponse(int responseCode, Response<String> response) {
                postUploadEvent(-102);
            }
        });

        // This tag lets onDestroy cancel the request with HttpManager.cancel("AppService").
        httpTask.setCancelSign("AppService");
        httpTask.execute(14, response);

    }

    /**
     * 退出账号
     */
    private void signOutAccount(final String message) {
        if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
            DataManager.getInstance(getApplicationContext()).clearSession();
            return;
        }

        UserBean user = DataManager.getInstance(getApplicationContext()).getUserInfo();
        String uid = user != null ? user.getUid() : "";

        if (TextUtils.isEmpty(uid)) {
            DataManager.getInstance(getApplicationContext()).clearSession();
            return;
        }

        LogoutRequest.Builder builder = new LogoutRequest.Builder();
        builder.setUid(uid);

        HttpTask httpTask = builder.build();
        SignOutCallback callback = new SignOutCallback();
        callback.setListener(new ResponseCallback() {
            @Override
            public void onMessage(String result) {
                try {
                    // A body that is not JSON or has no ret field throws here. finally still
                    // clears the session, but no notification is shown.
                    if (new JSONObject(result).getInt("ret") == 200) {
                        showQuitNotification(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    DataManager.getInstance(getApplicationContext()).clearSession();
                }
            }

            @Override
            public void onResponse(int responseCode, Response<String> response) {
                // On a request error the notification is still shown, so the user learns of the
                // sign-out even though the server call failed.
                try {
                    showQuitNotification(message);
                    DataManager.getInstance(getApplicationContext()).clearSession();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        httpTask.setCancelSign("QuitSignOutAccount");
        httpTask.execute(4, callback);
    }

    /**
     * 展示退出通知
     */
    private void showQuitNotification(String msg) {
        try {
            NotificationWrapper wrapper = new NotificationWrapper(this);
            NotificationManager manager = wrapper.getNotificationManager();

            NotificationCompat.Builder b = new NotificationCompat.Builder(this, "quit");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                wrapper.createChannel("quit", "Quit", NotificationManager.IMPORTANCE_HIGH);
            }

            Intent it = new Intent();
            it.setClass(this, SplashActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_CANCEL_CURRENT);
            b.setContentText(msg);
            b.setContentTitle(getResources().getString(R.string.app_name));
            b.setSmallIcon(R.mipmap.ic_notification_blue);
            b.setContentIntent(pendingIntent);
            b.setAutoCancel(true);

            manager.notify(2, b.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 定位 post发送事件
     *
     */
    private void postLocationEnd(LocationBean locationBean) {
        Logger.logDebug("postAnalysisLocationEnd()------------\n\n");

        if (null != handler) {
            Message msg = new Message();
            msg.obj = locationBean;
            msg.what = 3;
            handler.sendMessage(msg);
        }
    }

    /**
     * 根据与缓存点的时间间隔和距离，上传休闲轨迹
     */
    private void reportTrack(final LocationBean currentLocation) {
        Logger.logErrorTag(TAG, "reportTrack() start...  curLocation = " + currentLocation);
        if (currentLocation == null) {
            return;
        }
        UserBean userBean = DataManager.getInstance(getApplicationContext()).getUserInfo();
        String token = DataManager.getInstance(getApplicationContext()).getDeviceUuid();
        if (userBean == null || TextUtils.isEmpty(userBean.getUid()) || TextUtils.isEmpty(token)) {
            return;
        }

        if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
            Logger.logDebugTag(TAG, "network unavailable...");
            // Offline, the new point just replaces the cache with a fresh timestamp, and nothing
            // is queued for later upload.
            cacheLocation(currentLocation);//没有打开网络，直接缓存
            return;
        }
        LocationBean lastLocation = DataManager.getInstance(getApplicationContext()).getLastLocationStored();
        // With no cached point, the new point is sent as the report, last and current point, with
        // zero distances and time.
        if (lastLocation == null) {
            Logger.logDebugTag(TAG, "没有缓存记录直接上报");
            retryReportTrack(userBean, currentLocation, currentLocation, currentLocation, 0.0D, 0.0D, 0L, false);
            return;
        } else {
            long lastLocationTime = lastLocation.getTimestamp();
            long currTime = TimeUtils.currentTimeSeconds();
            long usedTime = currTime - lastLocationTime;
            LatLng currLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            LatLng lastLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            double distance = SphericalUtil.computeDistanceBetween(lastLatLng, currLatLng);
            // A negative usedTime, seen when the cached timestamp is ahead of the clock, also
            // falls into this branch.
            if (usedTime < minTimeInterval) {
                if (distance < rangeDistance) {
                    Logger.logDebugTag(TAG, "小于时间间隔 ----- 在一定范围内，上报该点");
                    //范围内lastLocation   能组成轨迹，有上传轨迹需求
                    retryReportTrack(userBean, lastLocation, lastLocation, currentLocation, 0, distance, usedTime, false);
                } else {
                    Logger.logDebugTag(TAG, "小于时间间隔 ----- 不在范围内，位置抖动");
                    cacheLocation(currentLocation);//位置抖动，直接缓存
                }
            } else {
                //定位时间间隔超出
                if (distance < rangeDistance) {
                    Logger.logDebugTag(TAG, "大于时间间隔 ----- 在一定范围内，上报该点");
                    retryReportTrack(userBean, lastLocation, lastLocation, currentLocation, 0, distance, usedTime, false);
                } else {
                    // Division is safe because this branch only runs with usedTime of at least
                    // 180. Example: 400 m over 2000 s gives 0.2, under the limit, so the cached
                    // point is sent.
                    double speed = distance / usedTime;
                    if (speed < speedLimit) {
                        //低于限定速度上报lastLocation
                        Logger.logDebugTag(TAG, "大于时间间隔 ----- 小于限定速度");
                        retryReportTrack(userBean, lastLocation, lastLocation, currentLocation, 0, distance, usedTime, false);
                    } else {
                        Logger.logDebugTag(TAG, "大于时间间隔 ----- 大于等于限定速度");
                        // The moving case puts the gap into distance1 and leaves distance2 at 0,
                        // the reverse of the staying cases.
                        retryReportTrack(userBean, currentLocation, lastLocation, currentLocation, distance, 0, usedTime, false);
                    }
                }

            }
        }
        // Logged only on the branches that fall through; the early-return paths never reach it.
        Logger.logErrorTag(TAG, "reportTrack() end...");
    }

    /**
     * 上报休闲轨迹，网络失败时重试
     */
    private void retryReportTrack(final UserBean userBean, final LocationBean reportLocation, final LocationBean lastLocation, final LocationBean curLocation,
                                  final double distance1, final double distance2, final long time, final boolean isRetry) {
        String location = "";
        String lastLoc = "";
        String currentLoc = "";
        Logger.logDebugTag(TAG, "retrySendReportTrackRequest() start...");
        Logger.logDebugTag(TAG, "reportLocation = " + reportLocation);
        Logger.logDebugTag(TAG, "lastLocation = " + lastLocation);
        Logger.logDebugTag(TAG, "curLocation = " + curLocation);
        Logger.logDebugTag(TAG, "distance1 = " + distance1 + "    distance2 = " + distance2 + "   time = " + time);

        // A fresh, non-retry call cancels any request from an older retry chain and restarts the
        // count, so only the newest fix keeps retrying.
        if (!isRetry && retryCount != 0) {
            HttpManager.getInstance().cancel("report_track_cancel_sign");
            retryCount = 0;
        }

        // The first attempt sends tryTimes 1 and each retry adds one.
        retryCount++;

        try {
            // duration and timestamp are left out of all three JSON strings, so the stamps set by
            // reportLocation and cacheLocation are never sent here.
            ExclusionStrategy strategy = new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    return ("duration".equals(f.getName()) || "timestamp".equals(f.getName()));
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    return false;
                }
            };
            Gson gson = new GsonBuilder().setExclusionStrategies(strategy).create();
            location = gson.toJson(reportLocation);
            lastLoc = gson.toJson(lastLocation);
            currentLoc = gson.toJson(curLocation);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // If serialisation failed, nothing is sent and nothing is cached.
        if (TextUtils.isEmpty(location)) {
            return;
        }

        ReportTrackRequest.ReportTrackBuilder builder = new ReportTrackRequest.ReportTrackBuilder();
        builder.setUid(userBean.getUid());
        builder.setLocation(location);
        builder.setCurrentLocation(currentLoc);
        builder.setLastLocation(lastLoc);
        builder.setDistance1(distance1);
        builder.setDistance2(distance2);
        builder.setTime(time);
        builder.setTryTimes(retryCount);//重试次数

        HttpTask httpTask = builder.build();
        ReportHistoryTrackResponse response = new ReportHistoryTrackResponse();
        httpTask.setCancelSign("report_track_cancel_sign");
        response.setListener(new ResponseCallback() {
            @Override
            public void onMessage(String result) {
                // Any response body counts as success; it is not parsed before the reported point
                // is cached.
                Logger.logErrorTag(TAG, "retrySendReportTrackRequest() json = " + result);
                cacheLocation(reportLocation);//上传成功，缓存上报的位置点
                retryCount = 0;
            }

            @Override
            public void onResponse(int responseCode, Response<String> response) {
                Logger.logErrorTag(TAG, "retrySendReportTrackRequest() onNetError");
                // Retries follow immediately. With the counter at 1 to 7 another attempt goes out;
                // the failure at 8 stops, so at most eight requests are sent before the reported
                // point is cached anyway.
                if (retryCount < 8) {
                    retryReportTrack(userBean, reportLocation, lastLocation, curLocation, distance1, distance2, time, true);
                } else {
                    retryCount = 0;
                    cacheLocation(reportLocation);//重试达到8次，不再上传，直接缓存上报的位置点
                }
            }
        });
        httpTask.execute(30, response);
        Logger.logDebugTag(TAG, "retrySendReportTrackRequest() end...");
    }


    /**
     * 发送上传结果事件
     */
    private void postUploadEvent(int raw) {

        try {
            UploadLocationEvent event = new UploadLocationEvent();
            event.setRaw(raw);
            EventBus.getDefault().post(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送退出账号消息
     */
    private void postToast(String msg) {
        if (null != handler) {
            Message message = handler.obtainMessage();
            message.obj = msg;
            message.what = 4;
            handler.sendMessage(message);
        }

    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger.logError("google  ---> onConnectionFailed() connectionResult = " + (connectionResult != null ? connectionResult.toString() : null));
        saveGoogleConnectStatus(false);
        // retry
        if (null != handler && !handler.hasMessages(6)) {
            handler.sendEmptyMessageDelayed(6, 3 * 60 * 1000L);
        }

        postGoogleConnectEvent(false);
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger.logError("google --->  onConnected()...");
        saveGoogleConnectStatus(true);
        // 连接成功后立即请求位置更新
        scheduleLocationUpdate(0);

        postGoogleConnectEvent(true);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Logger.logError("google  ---> onConnectionSuspended() cause = " + i);
    }

    /**
     * Handles a new location.
     */
    private void handleNewLocation(Location location) {
        Logger.logError("New location: " + location);
        //上传位置
        postLocationStart(location);
    }

    /**
     * 定位 post发送事件
     */
    private void postLocationStart(Location location) {
        Logger.logDebug("postAnalysisLocationStart()   location = " + location);
        if (location != null && null != handler) {
            Message msg = new Message();
            msg.obj = location;
            msg.what = 2;
            handler.sendMessage(msg);
        } else {
            postLocationEnd(null);
        }
    }

    /**
     * 安排定位上传位置 post发送事件
     */
    private void scheduleLocationUpdate(long delay) {
        Logger.logDebug("postLocationUpdate() ---->   delay = " + delay);
        if (null != handler) {
            handler.sendEmptyMessageDelayed(5, delay);
        }
    }

    /**
     * 分析坐标 (将经纬信息解析成具体的地名)
     */
    private void analyzeLocation(Location location) {
        Logger.logDebug("AppService ---> analysisLocation() ---->  location = " + location);
        if (location == null) {
            postLocationEnd(null);
            return;
        }

        final double latitude = location.getLatitude();
        final double longitude = location.getLongitude();

        if (taskExecutor == null) {
            taskExecutor = new BoundedTaskExecutor();
        }

        AsyncTaskEx<Void, Void, LocationBean> task = new AsyncTaskEx<Void, Void, LocationBean>() {

            @Override
            public LocationBean doInBackground(Void... params) {
                // When getFromLocation throws IOException, the bean keeps only the raw coordinates
                // and the empty street triggers requestGeocoding.
                Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
                LocationBean locationBean = new LocationBean();
                locationBean.setLatitude(latitude);
                locationBean.setLongitude(longitude);
                List<Address> addresses;
                try {
                    addresses = geocoder.getFromLocation(latitude, longitude, 1);
                    if (addresses != null && addresses.size() > 0) {
                        Address address = addresses.get(0);
                        Logger.logDebug("address = " + address.toString());

                        String country = address.getCountryName();
                        String city = address.getLocality();
                        String street = address.getAddressLine(1);
                        String name = address.getAddressLine(0);

                        locationBean.setCountry(country);
                        locationBean.setCity(city);
                        locationBean.setStreet(street);
                        locationBean.setName(name);
                        // The raw fix coordinates are replaced by those of the matched address.
                        locationBean.setLatitude(address.getLatitude());
                        locationBean.setLongitude(address.getLongitude());
                        Logger.logDebug("locationBean = " + locationBean.toString());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Logger.logError("getAddress() exception : " + e.toString());
                }

                return locationBean;
            }

            @Override
            public void onPostExecute(LocationBean result) {
                super.onPostExecute(result);
                Logger.logError("analysisLocation()  ---> onPostExecute()  result = " + result);

                // The stored location is written before any HTTP geocoding. requestGeocoding
                // writes it again once it has filled in more fields.
                DataManager.getInstance(getApplicationContext()).setLastLocation(result);

                //分析坐标完成再上传位置
                if (result != null && TextUtils.isEmpty(result.getStreet())) {
                    requestGeocoding(result);
                } else {
                    postLocationEnd(result);
                }
            }
        };

        // Runs the geocoding task through the bounded executor, which onDestroy cancels.
        taskExecutor.execute(task);


    }

    /**
     * 在上次上报点附近时返回停留时长，否则返回-1
     */
    private double computeStayDuration(LocationBean locationBean) {
        LocationBean lastLocationBean = DataManager.getInstance(getApplicationContext()).getPreviousLocation();
        double elapsedTime = 0;
        if (null != lastLocationBean && lastLocationBean.getTimestamp() <= TimeUtils.currentTimeSeconds()) {
            LatLng curLatLng = new LatLng(locationBean.getLatitude(), locationBean.getLongitude());
            LatLng lastLatLng = new LatLng(lastLocationBean.getLatitude(), lastLocationBean.getLongitude());

            //distance  米  meter
            double distance = SphericalUtil.computeDistanceBetween(curLatLng, lastLatLng);
            if (distance < maxDistance) {
                elapsedTime = TimeUtils.currentTimeSeconds() - lastLocationBean.getTimestamp();
            } else {
                elapsedTime = -1;
            }
        } else {
            elapsedTime = -1;
        }
        return elapsedTime;
    }

    /**
     * 定位（检查定位权限）
     */
    private void checkLocation() {
        Logger.logDebug("checkLocation()...\n\n");
        // Android 6.0及以上未授予定位权限时直接结束
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(AppService.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(AppService.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                postLocationEnd(null);
                return;
            }
        }

        if (null == locationManager) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // The GPS listener is attached only on this first creation, so it is registered once
            // per service instance.
            locationManager.addGpsStatusListener(gpsStatusListener);
        }

        Location location = null;

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);  //设置较为精准
        criteria.setPowerRequirement(Criteria.POWER_LOW); //设置低耗电模式
        criteria.setAltitudeRequired(false); //不需要获取海拔方向数据
        criteria.setSpeedRequired(false); //不需要获取速度方向数据
        criteria.setCostAllowed(false);   //不允许有花费
        // 获取GPS地址提供者
        locationProvider = locationManager.getBestProvider(criteria, true);
        if (TextUtils.isEmpty(locationProvider)) {
            // Fallback order is GPS, then network, then the first enabled provider in the list.
            List<String> allProviders = locationManager.getProviders(true);
            if (allProviders != null && allProviders.size() > 0) {
                if (allProviders.contains(LocationManager.GPS_PROVIDER)) {
                    locationProvider = LocationManager.GPS_PROVIDER;
                } else if (allProviders.contains(LocationManager.NETWORK_PROVIDER)) {
                    locationProvider = LocationManager.NETWORK_PROVIDER;
                } else {
                    locationProvider = allProviders.get(0);
                }
            } else {
                locationProvider = "";
            }
        }

        Logger.logDebug("locationProvider : " + locationProvider);

        if (TextUtils.isEmpty(locationProvider)) {
            Logger.logError("没有可用的gps...");
            postLocationEnd(null);
            return;
        }

        // A non-network provider with no cached fix falls back to the network provider's last fix,
        // which may also be null.
        location = locationManager.getLastKnownLocation(locationProvider);
        if (!TextUtils.equals(locationProvider, LocationManager.NETWORK_PROVIDER)) {
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }

        postLocationStart(location);
    }

    /**
     * 发送请求 (通过经纬坐标，反解国名，省名，市名)
     */
    private void requestGeocoding(final LocationBean bean) {
        Logger.logDebug("requestGeocoding()----------------\n\n");

        HttpTask httpTask;
        ReverseGeocodeRequest.ReverseGeocodeBuilder builder = new ReverseGeocodeRequest.ReverseGeocodeBuilder();
        builder.setLat(bean.getLatitude());
        builder.setLon(bean.getLongitude());

        httpTask = builder.build();
        GeocodeResponse response = new GeocodeResponse();
        response.setListener(new ResponseCallback() {
            @Override
            public void onMessage(String json) {
                try {
                    Gson gson = new Gson();
                    ReverseGeocodBean geocode = gson.fromJson(json, ReverseGeocodBean.class);
                    // A null parse result throws here. The catch logs it and finally still uploads
                    // the bean as it was.
                    ArrayList<ReverseGeocodBean.FeaturesData> featuresDataList = geocode.getFeatures();
                    if (featuresDataList != null && featuresDataList.size() > 0) {
                        ReverseGeocodBean.FeaturesData featuresData = featuresDataList.get(0);
                        PropertiesBean propertiesBean = featuresData.getProperties();

                        if (TextUtils.isEmpty(bean.getCountry())) {
                            bean.setCountry(propertiesBean.getCountry());
                        }

                        if (TextUtils.isEmpty(bean.getCity())) {
                            // The state property is used as the city when the platform Geocoder
                            // gave none.
                            bean.setCity(propertiesBean.getState());
                        }

                        if (TextUtils.isEmpty(bean.getName())) {
                            bean.setName(propertiesBean.getOsm_value());
                        }

                        bean.setStreet(propertiesBean.getName());
                        DataManager.getInstance(getApplicationContext()).setLastLocation(bean);
                        Logger.logDebug("requestGeocoding   locationBean : " + bean.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.logDebug("requestGeocoding   exception : " + e.toString());
                } finally {
                    postLocationEnd(bean);
                }
            }

            @Override
            public void onResponse(int responseCode, Response<String> response) {
                Logger.logError("requestGeocoding   onNetError() : ");
                postLocationEnd(bean);
            }
        });

        // Tagged so onDestroy can cancel a lookup still in flight.
        httpTask.setCancelSign("requestGeocoding");
        httpTask.execute(16, response);
    }

    // 发送延时动作
    private void scheduleTaskDelayed(long delay) {
        if (!handler.hasMessages(0)) {
            handler.sendEmptyMessageDelayed(0, delay);
        }
    }

    /**
     * 连接
     */
    private void connectGoogleApi() {
        if (null == googleApiClient) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();
        }

        if (null != googleApiClient && !googleApiClient.isConnected()) {
            googleApiClient.connect();
        }

    }

    /**
     * 断开连接
     */
    private void disconnectGoogleApi() {
        if (null != googleApiClient && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    /**
     * Package-private listener attached by checkLocation. A GPS start event requests a fresh fused
     * fix, which runs through the full pipeline.
     */
    GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {

        @Override
        public void onGpsStatusChanged(int event) {
            switch (event) {
                // 查看GPS可用状态
                case GpsStatus.GPS_EVENT_STARTED:
                    Logger.logError("GPS系统已开始工作");
                    requestLastLocation();
                    break;
                case GpsStatus.GPS_EVENT_STOPPED:
                    Logger.logError("GPS系统已停止工作");
                    break;
            }
        }
    };

    /**
     * 取消监听gps事件
     */
    private void unregisterGpsListener() {
        if (null != locationManager) {
            locationManager.removeGpsStatusListener(gpsStatusListener);
        }
    }

    private void registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Registers the receiver at most once. unregisterPushReceiver nulls it, so a later call would
     * register again.
     */
    private void registerPushReceiver() {
        if (null == commonReceiver) {
            commonReceiver = new CommonReceiver();
            IntentFilter commonFilter = new IntentFilter();
            commonFilter.addAction("family.locator.find.my.friends.ACTION.NOTIFICATION_PUSH");
            registerReceiver(commonReceiver, commonFilter);
        }
    }

    /**
     * Setting the field to null afterwards lets a later registerPushReceiver create a new
     * receiver.
     */
    private void unregisterPushReceiver() {
        if (null != commonReceiver) {
            unregisterReceiver(commonReceiver);
        }
        commonReceiver = null;
    }

    /**
     * 广播状态
     */
    private void postGoogleConnectEvent(boolean isConnect) {
        GoogleConnectEvent event = new GoogleConnectEvent();
        event.isConnect = isConnect;
        EventBus.getDefault().post(event);
    }


    /**
     * 保存google连接状态
     */
    private void saveGoogleConnectStatus(boolean state) {
        PrefsHelper.putValue(getApplicationContext(), "pref_bool_google_connect_status", state);
    }

    //缓存定位点并更新时间戳
    private void cacheLocation(LocationBean bean) {
        if (bean != null) {
            bean.setTimestamp(TimeUtils.currentTimeSeconds());
            DataManager.getInstance(getApplicationContext()).saveLastLocation(bean);
        }
    }

    /**
     * Starts the service only when basic user info exists and it is not already running. On
     * Android O and later, startService from the background throws IllegalStateException; the
     * fallback uses startForegroundService, and onStartCommand then calls startForeground as that
     * path requires.
     */
    public static void start(Context context) {
        if (context != null && DataManager.getInstance(context).hasUserBaseInfo()
                && !CommonUtils.isServiceRunning(context, AppService.class)) {
            final Intent it = new Intent(context, AppService.class);

            try {
                context.startService(it);
            } catch (Exception e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(it);
                }
            }
        }
    }
}
