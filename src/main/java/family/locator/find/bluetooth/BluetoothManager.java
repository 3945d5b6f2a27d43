/*
 * Wraps the device's Bluetooth adapter as a single shared instance that discovers nearby devices,
 * reports adapter and audio-connection changes, and plays a looping alarm once a chosen device is
 * connected for audio. Broadcasts reach the listener lists only after registerBluetoothReceiver
 * has run. Classic discovery (through that receiver) and the low-energy scan both build
 * BluetoothDeviceInfo records and hand them to every DeviceFoundListener. The A2DP profile proxy
 * arrives asynchronously and is kept in a field that the connect, playback and query methods read.
 * Static helpers turn RSSI into distance, percentage and icon values, and release undoes
 * registration, scanning, playback and the proxy together.
 */
package family.locator.find.bluetooth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.ArraySet;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import family.locator.find.R;
import family.locator.find.util.EventLogger;
import family.locator.find.util.LocationDialogHelper;
import family.locator.find.util.Logger;
import family.locator.find.util.PrefsHelper;
import family.locator.find.util.TimeUtils;
import family.locator.find.helper.permission.PermissionUtils;
import com.permissionx.guolindev.callback.RequestCallback;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class BluetoothManager {
    private static final String TAG = "BluetoothManager";

    /**
     * Created lazily by getInstance; every caller shares the listener lists, proxy and player
     * below.
     */
    private static BluetoothManager instance;
    /**
     * Null when the device has no Bluetooth hardware, which is why most methods check it or go
     * through isBluetoothAvailable.
     */
    private final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    private List<DiscoveryFinishedListener> discoveryFinishedListeners = new ArrayList<>();
    private List<DeviceFoundListener> deviceFoundListeners = new ArrayList<>();
    private List<AdapterStateListener> adapterStateListeners = new ArrayList<>();
    private List<ConnectionStateListener> connectionStateListeners = new ArrayList<>();

    /**
     * Created on the first playMusic call and released and cleared by stopMusic, so each new
     * playback session starts with a fresh player.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Set asynchronously when the profile service connects; while it is null, the connect,
     * playback and query methods return early or report false.
     */
    private BluetoothA2dp a2dpProfile;
    private BroadcastReceiver receiver;
    /**
     * Keeps startLeScan from starting a second scan. It is cleared by stopLeScan and by a scan
     * failure.
     */
    private boolean scanning;
    private BluetoothLeScanner leScanner;
    private ScanCallback scanCallback;
    /**
     * The device that playForDevice is working toward. The broadcast receiver uses it to decide
     * whether a bond or connection event should continue the connect-and-play sequence. stopMusic
     * clears it.
     */
    private BluetoothDevice targetDevice;
    private A2dpStateListener a2dpStateListener;

    private BluetoothManager() {
    }

    /**
     * Matches any language code ending in "zh". formatDistance uses it to choose between metric
     * and imperial wording.
     */
    public static boolean isChineseLocale(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        return language.endsWith("zh");
    }

    /**
     * getProfileProxy only starts the binding, so the callback runs later, from
     * onServiceConnected. Without an adapter it returns at once and the callback never runs.
     */
    private void connectA2dpProxy(Context context, ProfileReadyCallback callback) {
        if (bluetoothAdapter == null) {
            return;
        }
        BluetoothProfile.ServiceListener listener = new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                Logger.logDebugTag(TAG, "a2dpServiceConnected");
                // A different proxy object replaces the stored one, so the old one is closed first
                // rather than left open.
                if (a2dpProfile != null && a2dpProfile != proxy) {
                    closeA2dpProxy();
                }
                a2dpProfile = (BluetoothA2dp) proxy;
                callback.onProfileReady();

            }

            @SuppressLint("MissingPermission")
            @Override
            public void onServiceDisconnected(int profile) {

            }
        };
        // Each call asks for a new proxy. Repeated calls from getConnectedDevices therefore go
        // through the replacement check above.
        bluetoothAdapter.getProfileProxy(context, listener, BluetoothProfile.A2DP);
    }

    // Allows at most two reminders per day; the last digit of the stored seconds counts them.
    public static boolean allowGroundDeviceReminder(Context context) {
        SharedPreferences prefs = PrefsHelper.settingPrefs(context);
        long lastTime = prefs.getLong("pref_last_gound_device_time", 0);
        // Worked example: with 1234567 seconds on a new day, the counter digit is zeroed to
        // 1234560 and 1234561 is stored (allowed). The next call sees 1 and stores 1234562
        // (allowed). The call after that sees 2 and is refused.
        long currentTimeSeconds = System.currentTimeMillis() / 1000;
        int lastNotifyDay = TimeUtils.daysSinceEpoch(lastTime);
        int currentDay = TimeUtils.daysSinceEpoch(currentTimeSeconds);
        if (currentDay != lastNotifyDay) {
            // Rounding down to a multiple of ten resets the counter digit to zero for the new day.
            lastTime = currentTimeSeconds - currentTimeSeconds % 10;
        }
        long remain = lastTime % 10;
        if (remain > 1) {
            return false;
        }
        // Only allowed calls are stored, so refused calls do not advance the counter.
        prefs.edit().putLong("pref_last_gound_device_time", lastTime + 1).apply();
        return true;
    }

    private void showRequestDialog(final Activity activity) {
        try {
            View contentView = View.inflate(activity, R.layout.dlg_request_bluetooth, null);
            if (contentView == null) {
                return;
            }
            final Dialog dialog = new Dialog(activity, R.style.DialogFullscreen);
            dialog.setContentView(contentView);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setAttributes(params);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);

            View btnOK = contentView.findViewById(R.id.btnOK);
            View btnCancel = contentView.findViewById(R.id.btnCancel);
            // Cancel leads to the refusal dialog. That dialog may reopen this one once; see
            // showRefuseDialog.
            btnCancel.setOnClickListener((v) -> {
                dialog.dismiss();
                showRefuseDialog(activity);
            });

            btnOK.setOnClickListener((v) -> {
                dialog.dismiss();
                EventLogger.logEvent(activity, "bluetooth_request_window_ok_click");
                // requestEnableBluetooth only starts the system prompt if the adapter exists and
                // is still off.
                requestEnableBluetooth(activity);
            });
            // Showing a dialog on a finishing activity would fail, so the dialog and its analytics
            // event are skipped in that case.
            if (!activity.isFinishing()) {
                dialog.show();
                EventLogger.logEvent(activity, "bluetooth_request_window_show");
            }
        } catch (Exception e) {
            // Any failure while building or showing the dialog is only logged, and the caller gets
            // no signal.
            e.printStackTrace();
        }
    }

    private void playMusic(Context context) {
        try {
            if (mediaPlayer == null) {
                // The alarm loops until stopMusic runs, which happens on an A2DP disconnect of the
                // target device or through release.
                mediaPlayer = MediaPlayer.create(context, R.raw.alarm_full);
                mediaPlayer.setLooping(true);
            }
            // A call made while the player is already playing leaves it alone rather than
            // restarting it.
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopLeScan() {
        // The flag is cleared even when Bluetooth is off and stopScan is skipped, so the next
        // startLeScan can try again.
        scanning = false;
        if (!isBluetoothEnabled()) {
            return;
        }
        if (leScanner != null && scanCallback != null) {
            leScanner.stopScan(scanCallback);
        }
    }

    private void closeA2dpProxy() {
        try {
            if (bluetoothAdapter == null || a2dpProfile == null) {
                return;
            }
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProfile);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Needs both a connected proxy and a bonded device. Otherwise it returns silently and does not
     * report the skip.
     */
    private void connectA2dp(BluetoothDevice device) {
        if (a2dpProfile == null) {
            return;
        }
        int bondState = device.getBondState();
        if (bondState != BluetoothDevice.BOND_BONDED) {
            return;
        }
        try {
            // BluetoothA2dp's connect method is reached by reflection. Any lookup, access or
            // invocation error is caught and logged, so the caller cannot tell success from
            // failure.
            Method method = BluetoothA2dp.class.getMethod("connect", BluetoothDevice.class);
            method.invoke(a2dpProfile, device);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebugTag(TAG, "a2dpConnectFailed:" + e.getMessage());
        }
    }

    /**
     * Maps a major class value to an icon. Only the 0x0400 group also looks at the minor value:
     * 0x0418 gets the headset icon and any other minor value falls back to the unknown-device
     * icon.
     */
    public static int getDeviceIcon(int majorClass, int minorCls) {
        switch (majorClass) {
            case 0x0100 :
                return R.drawable.ic_computer_black_24dp;
            case 0x0200 :
                return R.drawable.ic_phone_android_24px;
            case 0x0400 :
                if (minorCls == 0x0418) {
                    return R.drawable.ic_headset_black_24dp;
                }
                return R.drawable.ic_device_unknown_black_24dp;
            case 0x0700 :
                return R.drawable.ic_watch_24dp;
            default:
                return R.drawable.ic_device_unknown_black_24dp;
        }
    }

    /**
     * Builds a BluetoothDevice for a stored address through a declared constructor that takes a
     * String. Returns null if any reflective step fails, so callers must accept a null device.
     */
    @SuppressLint("SoonBlockedPrivateApi")
    public static BluetoothDevice createBluetoothDevice(String address) {
        try {
            Class<?> bluetoothDeviceClass = Class.forName("android.bluetooth.BluetoothDevice");
            Constructor<?> constructor = bluetoothDeviceClass.getDeclaredConstructor(String.class);
            constructor.setAccessible(true);
            return (BluetoothDevice) constructor.newInstance(address);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String formatDistance(Context context, int rssi, int txPower) {
        double distance = estimateDistance(rssi, txPower);
        // Exactly 1000.0 is the value estimateDistance returns for the no-signal markers, so those
        // show "--" instead of a distance.
        if (distance == 1000.0) {
            return "--";
        }
        if (isChineseLocale(context)) {
            // Below one meter the value passed is the distance times 100. For example, 0.5 passes
            // 50 and 3.7 passes 3 to the second string.
            if (distance < 1.0) {
                return context.getString(R.string.bt_distance_desc_meters, (int) (distance * 100));
            } else {
                return context.getString(R.string.bt_distance_desc_meters1, (int) distance);
            }
        } else {
            // Worked example: 0.2 m gives 7.874 inches and 0.656 feet, so 7 goes to the inches
            // string. 2 m gives 78.74 inches and 6.56 feet, so 6 goes to the feet string.
            double inches = distance * 39.37;
            double feet = inches / 12.0;
            if (feet < 1.0) {
                return context.getString(R.string.bt_distance_desc_feet, (int) inches);
            } else {
                return context.getString(R.string.bt_distance_desc_feet1, (int) feet);
            }
        }
    }

    public static BluetoothManager getInstance() {
        if (instance == null) {
            synchronized (BluetoothManager.class) {
                if (instance == null) {
                    instance = new BluetoothManager();
                }
            }
        }
        return instance;
    }

    public static int getSignalIcon(int rssi, int txPower) {
        // Values outside the open range -127 to 127 give -1, meaning no icon. This range check
        // also catches the 1000 and 1001 markers.
        if (rssi >= 127 || rssi <= -127) {
            return -1;
        }
        double distance = estimateDistance(rssi, txPower);
        if (distance == 1000.0) {
            return -1;
        }
        // By the formula in estimateDistance, 10 m corresponds to |rssi| of 79. For example, -85
        // gives about 19.95 m and the one-bar icon, and -99 gives 100 m and the empty icon.
        if (distance <= 10.0) {
            return R.drawable.ic_signal_cellular_4_bar_black_24dp;
        } else if (distance < 50) {
            return R.drawable.ic_signal_cellular_1_bar_black_24dp;
        }
        return R.drawable.ic_signal_cellular_0_bar_black_24dp;
    }

    // Distance in meters from the RSSI; 1000 and 1001 are markers without a real signal value.
    public static double estimateDistance(int rssi, int txPower) {
        if (rssi == 1000 || rssi == 1001) {
            return 1000.0;
        }
        // Only rssi enters the formula: distance = 10^((|rssi| - 59) / 20). So -59 gives 1 m, -79
        // gives 10 m and -99 gives 100 m.
        return Math.pow(10d, ((double) Math.abs(rssi) - 59) / (10 * 2));
    }

    public static int getSignalPercentage(int rssi, int txPower) {
        // The 1000 marker, used for a device that is not connected, reads as 0%. The 1001
        // connected marker is returned unchanged so callers can tell it apart from any real
        // percentage.
        if (rssi == 1000) {
            return 0;
        }
        if (rssi == 1001) {
            return 1001;
        }
        double distance = estimateDistance(rssi, txPower);
        // Capping at 99 keeps the result at 1 or more. For example, -79 gives 10 m and 90%, and
        // -110 is capped to give 1%.
        if (distance >= 100) {
            distance = 99;
        }
        double percentage = (1 - distance / 100) * 100;
        int signalLevel = (int) percentage;
        // A distance between 99 and 100 m truncates to 0, which is reported as 10.
        return signalLevel != 0 ? signalLevel : 10;
    }

    public static boolean isDeviceConnected(BluetoothDeviceInfo device) {
        if (device == null) {
            return false;
        }
        // Asks the A2DP proxy about a device rebuilt from the stored address. This returns false
        // while the proxy is not yet connected.
        boolean deviceConnected = BluetoothManager.getInstance().isA2dpConnected(BluetoothManager.createBluetoothDevice(device.address));
        if (deviceConnected) {
            return true;
        }
        // Otherwise any recorded RSSI other than the 1000 disconnected marker counts as connected.
        // That includes the 1001 marker and real scan readings.
        return device.rssi != 1000;
    }

    /**
     * Returns true only on the first call, because the stored flag is switched off whatever the
     * result.
     */
    public static boolean shouldShowAirPodsTips(Context context) {
        SharedPreferences prefs = PrefsHelper.settingPrefs(context);
        boolean showAirPodsTips = prefs.getBoolean("pref_bool_show_air_pods_tips_key", true);
        prefs.edit().putBoolean("pref_bool_show_air_pods_tips_key", false).apply();
        return showAirPodsTips;
    }

    public void release(Context context) {
        // The receiver is unregistered before discovery is cancelled, so the resulting
        // discovery-finished broadcast cannot restart discovery through the receiver.
        unregisterBluetoothReceiver(context);
        cancelDiscovery();
        stopMusic();
        stopLeScan();
        clearListeners();
        closeA2dpProxy();
    }

    /**
     * Moves the device one step toward playback per call. The receiver then continues the
     * sequence: a bond to an audio/video target triggers connectA2dp, and an A2DP connection of
     * the target starts the alarm. That continuation needs registerBluetoothReceiver to have run.
     */
    public void playForDevice(Context context, BluetoothDevice device) {
        // Stored before any branch so that broadcasts arriving later can recognise this device as
        // the target.
        this.targetDevice = device;
        int bondState = device.getBondState();
        String hint;
        if (bondState != BluetoothDevice.BOND_BONDED) {
            hint = "play music:not bonded";
            createBond(device);
        } else {
            if (a2dpProfile == null) {
                hint = "play music:a2dp service not setup";
                // Returns straight away if a proxy already exists. When the proxy connects, the
                // callback connects A2DP and may also open an RFCOMM link.
                connectWhenProxyReady(context, device);
            } else {
                List<BluetoothDevice> connectedDevices = a2dpProfile.getConnectedDevices();
                if (!connectedDevices.contains(device)) {
                    hint = "play music:a2dp not connected";
                    connectA2dp(device);
                } else {
                    hint = "play music:ok";
                    // play music
                    playMusic(context);
                }
            }
        }
        Logger.logDebugTag(TAG, hint);
    }

    @SuppressLint("MissingPermission")
    public void registerBluetoothReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
        // A second call replaces the field, and only the receiver stored last can be unregistered
        // through unregisterBluetoothReceiver.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                switch (action) {
                    case BluetoothDevice.ACTION_BOND_STATE_CHANGED: {
                        // A missing extra defaults to 10, the value of BOND_NONE, so it never
                        // matches BOND_BONDED.
                        int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 10);
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if (bondState == BluetoothDevice.BOND_BONDED && device != null) {
                            // Only bonded audio/video devices that match the current target
                            // continue to an A2DP connection. Other bonds are ignored here.
                            if (device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.AUDIO_VIDEO) {
                                if (device.equals(targetDevice)) {
                                    connectA2dp(device);
                                }
                            }
                        }
                        break;
                    }
                    case BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED: {
                        int state = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, BluetoothA2dp.STATE_NOT_PLAYING);
                        if (a2dpStateListener != null) {
                            a2dpStateListener.onStateChanged(state);
                        }
                        break;
                    }
                    case BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED: {
                        int state = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, BluetoothA2dp.STATE_DISCONNECTED);
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if (device != null) {
                            BluetoothDeviceInfo info = new BluetoothDeviceInfo();
                            // The info gets the 1001 marker when connected and 1000 otherwise, in
                            // place of a measured RSSI. The static signal helpers and
                            // isDeviceConnected read those markers.
                            info.updateFromDevice(
                                    device,
                                    state == BluetoothA2dp.STATE_CONNECTED ? 1001 : 1000
                            );
                            info.timestamp = System.currentTimeMillis() / 1000;
                            // Listeners hear about every device's A2DP change, not only the
                            // target's.
                            for (ConnectionStateListener listener : connectionStateListeners) {
                                listener.onDeviceConnectionChanged(info, state);
                            }
                        }
                        // Only the target device starts or stops the alarm. Connecting and
                        // disconnecting states leave playback as it is.
                        if (device == null || !device.equals(targetDevice)) {
                            return;
                        }
                        if (state == BluetoothA2dp.STATE_CONNECTED) {
                            playMusic(context);
                        }
                        if (state == BluetoothA2dp.STATE_DISCONNECTED) {
                            // stopMusic also clears targetDevice, so later events for that device
                            // are ignored until playForDevice runs again.
                            stopMusic();
                        }
                        break;
                    }
                    case BluetoothAdapter.ACTION_STATE_CHANGED: {
                        // -1 is passed to listeners if the broadcast carries no state extra.
                        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                        if (!adapterStateListeners.isEmpty()) {
                            for (AdapterStateListener listener : adapterStateListeners) {
                                listener.onAdapterStateChanged(state);
                            }
                        }
                        break;
                    }

                    case BluetoothAdapter.ACTION_DISCOVERY_STARTED: {
                        String start = "bt start discovery";
                        Logger.logDebugTag(TAG, start);
                        break;
                    }
                    case BluetoothAdapter.ACTION_DISCOVERY_FINISHED: {
                        String start = " bt discovery finished";
                        Logger.logDebugTag(TAG, start);
                        if (!discoveryFinishedListeners.isEmpty()) {
                            for (DiscoveryFinishedListener listener : discoveryFinishedListeners) {
                                listener.onDiscoveryFinished();
                            }
                        }
                        // Restarting here keeps classic discovery running in a continuous cycle
                        // while the receiver is registered and the adapter is on.
                        startDiscovery();
                        break;
                    }
                    case BluetoothDevice.ACTION_FOUND: {
                        // Found devices are dropped when nobody is listening or the adapter has
                        // been switched off.
                        if (deviceFoundListeners.isEmpty() || !bluetoothAdapter.isEnabled()) {
                            return;
                        }
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if (device == null) {
                            return;
                        }
                        // Devices without a name are skipped, as in the low-energy scan callback.
                        if (device.getName() == null) {
                            return;
                        }
                        // Short.MIN_VALUE is used when the broadcast has no RSSI. That is outside
                        // the range getSignalIcon accepts, so such devices get no signal icon.
                        short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                        BluetoothDeviceInfo info = new BluetoothDeviceInfo();
                        info.updateFromDevice(device, rssi);
                        info.timestamp = System.currentTimeMillis() / 1000;
                        for (DeviceFoundListener listener : deviceFoundListeners) {
                            listener.onDeviceFound(info);
                        }
                        break;
                    }
                }
            }
        };
        context.registerReceiver(receiver, intentFilter);
    }

    public void clearA2dpStateListener() {
        this.a2dpStateListener = null;
    }

    public void removeAdapterStateListener(AdapterStateListener listener) {
        if (adapterStateListeners != null) {
            adapterStateListeners.remove(listener);
        }
    }

    public void removeConnectionStateListener(ConnectionStateListener listener) {
        if (connectionStateListeners != null) {
            connectionStateListeners.remove(listener);
        }
    }

    public void removeDeviceFoundListener(DeviceFoundListener listener) {
        if (deviceFoundListeners != null) {
            deviceFoundListeners.remove(listener);
        }
    }

    public void requestEnableBluetooth(Activity activity) {
        // The event is logged even when the adapter is missing or already on and no prompt
        // appears.
        EventLogger.logEvent(activity, "bluetooth_request_system_show");
        if (!isBluetoothAvailable()) {
            return;
        }
        if (!isBluetoothEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The user's answer comes back to the activity's onActivityResult with request code 1.
            activity.startActivityForResult(enableBtIntent, 1);
        }
    }

    public void requestBluetoothAccess(FragmentActivity activity, RequestCallback callback) {
        // Above Android 9, background location must be granted first. In that case only the
        // location request runs and Bluetooth enabling waits for a later call. The callback is
        // passed only to that location request.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && !PermissionUtils.isBackgroundLocationGranted(activity)) {
            LocationDialogHelper locationDialogHelper = new LocationDialogHelper();
            locationDialogHelper.requestLocationPermission(activity, callback);
            return;
        }
        if (!isBluetoothAvailable()) {
            return;
        }
        if (!isBluetoothEnabled()) {
            showRequestDialog(activity);
        }
    }

    public void startLeScan() {
        if (!isBluetoothEnabled()) {
            return;
        }
        // A scan already running is left as it is. The flag is cleared by stopLeScan or
        // onScanFailed.
        if (scanning) {
            return;
        }
        if (leScanner == null) {
            // The scanner is cached after the first successful lookup, while the callback is
            // replaced on every start. stopLeScan always stops the most recent callback.
            leScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        }
        scanning = true;
        scanCallback = new ScanCallback() {
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
                Logger.logDebug("onBatchScanResults: ");
            }

            @SuppressLint("MissingPermission")
            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                Logger.logDebug("onScanFailed: ");
                // Clearing the flag lets a later startLeScan try again after a failure.
                scanning = false;
            }

            @SuppressLint("MissingPermission")
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (deviceFoundListeners.isEmpty() || !bluetoothAdapter.isEnabled()) {
                    return;
                }
                super.onScanResult(callbackType, result);
                BluetoothDevice device = result.getDevice();
                if (device == null) {
                    return;
                }
                if (device.getName() == null) {
                    return;
                }
                BluetoothDeviceInfo info = new BluetoothDeviceInfo();
                info.updateFromDevice(result.getDevice(), result.getRssi());
                info.timestamp = System.currentTimeMillis() / 1000;
                // Transmit power is only copied on versions above Android 8.0. Older versions keep
                // whatever value updateFromDevice left.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                    info.txPower = result.getTxPower();
                }
                for (DeviceFoundListener listener : deviceFoundListeners) {
                    listener.onDeviceFound(info);
                }
            }
        };
        leScanner.startScan(scanCallback);
    }

    public void setA2dpStateListener(A2dpStateListener listener) {
        this.a2dpStateListener = listener;
    }

    public void connectWhenProxyReady(Context context, final BluetoothDevice device) {
        if (bluetoothAdapter == null) {
            return;
        }
        if (a2dpProfile != null) {
            return;
        }
        connectA2dpProxy(context, () -> {
            // Once the proxy is ready this connects A2DP and also opens an RFCOMM link. Nothing
            // happens when the proxy already exists.
            connectA2dp(device);
            connectRfcomm(device);
        });
    }

    public void showRefuseDialog(Activity activity) {
        try {
            SharedPreferences prefs = PrefsHelper.settingPrefs(activity);
            // Worked sequence with fresh preferences: Cancel on the request dialog shows this
            // dialog. Closing it sets the try-again flag to false and this key to false, and the
            // request dialog reopens. A second Cancel then finds this key false, sets it back to
            // true and shows nothing.
            boolean showRefuseDlgBluetooth = prefs.getBoolean("pref_bool_refuse_dlg_bluetooth_key", true);
            if (!showRefuseDlgBluetooth) {
                prefs.edit().putBoolean("pref_bool_refuse_dlg_bluetooth_key", true).apply();
                return;
            }
            View contentView = View.inflate(activity, R.layout.dlg_refuse, null);
            if (contentView == null) {
                return;
            }
            final Dialog dialog = new Dialog(activity, R.style.DialogFullscreen);
            dialog.setContentView(contentView);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setAttributes(params);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);

            View btnClose = contentView.findViewById(R.id.btnClose);
            btnClose.setOnClickListener((v) -> {
                dialog.dismiss();
            });
            dialog.setOnDismissListener(dialog1 -> {
                // The try-again flag is never set back to true in this class. The request dialog
                // reopens after a refusal only the first time this sequence runs.
                boolean tryAgain = prefs.getBoolean("pref_bool_try_again_request_bluetooth", true);
                if (tryAgain) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("pref_bool_try_again_request_bluetooth", false);
                    editor.putBoolean("pref_bool_refuse_dlg_bluetooth_key", false);
                    editor.apply();
                    showRequestDialog(activity);
                }
            });
            if (!activity.isFinishing()) {
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("MissingPermission")
    public void startDiscovery() {
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return;
        }
        // Cancelling first means each call begins a fresh discovery cycle, including the restart
        // made from the discovery-finished broadcast.
        cancelDiscovery();
        bluetoothAdapter.startDiscovery();
    }

    public void stopMusic() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            targetDevice = null;
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = null;
        }
    }

    public void unregisterBluetoothReceiver(Context context) {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            receiver = null;
        }
    }

    public void addConnectionStateListener(ConnectionStateListener listener) {
        if (connectionStateListeners != null) {
            connectionStateListeners.add(listener);
        }
    }


    public void addAdapterStateListener(AdapterStateListener listener) {
        if (adapterStateListeners != null) {
            adapterStateListeners.add(listener);
        }
    }

    public void addDeviceFoundListener(DeviceFoundListener listener) {
        if (deviceFoundListeners != null) {
            deviceFoundListeners.add(listener);
        }
    }

    @SuppressLint("MissingPermission")
    public void createBond(BluetoothDevice device) {
        // Only devices with no bond start pairing. A device already bonding or bonded is left
        // alone. Discovery is cancelled first because a running discovery slows pairing and
        // connection.
        if (device.getBondState() == BluetoothDevice.BOND_NONE) {
            cancelDiscovery();
            device.createBond();
        }
    }

    @SuppressLint("MissingPermission")
    public void cancelDiscovery() {
        try {
            if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Receiver, scan, proxy and player state are untouched, so broadcasts keep arriving but reach
     * no listener.
     */
    public void clearListeners() {
        if (adapterStateListeners != null) {
            adapterStateListeners.clear();
        }
        if (discoveryFinishedListeners != null) {
            discoveryFinishedListeners.clear();
        }
        if (deviceFoundListeners != null) {
            deviceFoundListeners.clear();
        }
        if (connectionStateListeners != null) {
            connectionStateListeners.clear();
        }
    }

    public void connectRfcomm(BluetoothDevice device) {
        // Only devices whose name contains "_t" get an RFCOMM connection attempt. Each call starts
        // a new thread.
        if (device.getName() != null && device.getName().contains("_t")){
            new ConnectThread(device).start();
        }
    }

    public void getConnectedDevices(Context context, ConnectedDevicesListener listener) {
        // Each call opens a new profile proxy, and the result arrives asynchronously on the
        // listener.
        connectA2dpProxy(context, () -> {
            List<BluetoothDevice> devices = a2dpProfile.getConnectedDevices();
            Set<BluetoothDeviceInfo> connectedDevices = new ArraySet<>();
            for (BluetoothDevice bluetoothDevice : devices) {
                int majorDeviceClass = bluetoothDevice.getBluetoothClass().getMajorDeviceClass();
                if (majorDeviceClass == BluetoothClass.Device.Major.AUDIO_VIDEO) {
                    BluetoothDeviceInfo bluetoothDeviceInfo = new BluetoothDeviceInfo();
                    bluetoothDeviceInfo.updateFromDevice(bluetoothDevice, 1001);
                    bluetoothDeviceInfo.timestamp = System.currentTimeMillis() / 1000;
                    connectedDevices.add(bluetoothDeviceInfo);
                    // The listener is called after each audio/video device is added, each time
                    // with the set built so far, and is not called at all when no such device is
                    // connected.
                    listener.onConnectedDevices(connectedDevices);
                }
            }
        });
    }

    public boolean isBluetoothReady(Context context) {
        // Mirrors the checks in requestBluetoothAccess: missing background location above Android
        // 9 counts as not ready, even when the adapter is on.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && !PermissionUtils.isBackgroundLocationGranted(context)) {
            return false;
        }
        if (!isBluetoothAvailable()) {
            Logger.logDebug("Bluetooth is not supported");
            return false;
        }
        return isBluetoothEnabled();
    }

    public boolean isBluetoothEnabled() {
        if (!isBluetoothAvailable()) {
            return false;
        }
        return bluetoothAdapter.isEnabled();
    }

    public boolean isBluetoothAvailable() {
        return bluetoothAdapter != null;
    }

    public boolean isA2dpConnected(BluetoothDevice device) {
        if (a2dpProfile == null) {
            return false;
        }
        List<BluetoothDevice> connectedDevices = a2dpProfile.getConnectedDevices();
        for (BluetoothDevice connectedDevice : connectedDevices) {
            if (connectedDevice.equals(device)) {
                return true;
            }
        }
        return false;
    }

    public boolean isA2dpPlaying(String address) {
        // Reports true only when this class's own alarm player exists and is playing and the proxy
        // also reports that the device is playing.
        if (a2dpProfile == null || address == null || mediaPlayer == null) {
            return false;
        }
        // The device is rebuilt from the address by reflection for this query.
        boolean playing = a2dpProfile.isA2dpPlaying(BluetoothManager.createBluetoothDevice(address));
        return  playing && mediaPlayer.isPlaying();
    }

    /**
     * One-shot flag: the first call returns true, and every later call returns false because the
     * flag is cleared on each read.
     */
    public boolean shouldShowFindDeviceGuide(Context context) {
        SharedPreferences prefs = PrefsHelper.settingPrefs(context);
        boolean findDeviceGuide = prefs.getBoolean("pref_bool_show_find_device_guide_key", true);
        prefs.edit().putBoolean("pref_bool_show_find_device_guide_key", false).apply();
        return findDeviceGuide;
    }

    public interface A2dpStateListener {
        public void onStateChanged(int state);
    }

    public interface AdapterStateListener {
        public void onAdapterStateChanged(int state);
    }

    public interface DeviceFoundListener {
        public void onDeviceFound(BluetoothDeviceInfo device);
    }

    public interface ConnectionStateListener {
        public void onDeviceConnectionChanged(BluetoothDeviceInfo device, int state);
    }

    public interface DiscoveryFinishedListener {
        public void onDiscoveryFinished();
    }

    public interface ConnectedDevicesListener {
        public void onConnectedDevices(Set<BluetoothDeviceInfo> devices);
    }

    private interface ProfileReadyCallback {
        public void onProfileReady();
    }

    private class ConnectThread extends Thread {
        private final BluetoothSocket socket;

        public ConnectThread(BluetoothDevice device) {
            // Stays null if the reflective createRfcommSocket lookup or call fails. run then goes
            // through its exception path.
            BluetoothSocket tmp = null;
            try {
                Method m = device.getClass().getDeclaredMethod("createRfcommSocket", int.class);
                // Channel 1 is requested directly through the hidden createRfcommSocket method
                // rather than through a service UUID lookup.
                tmp = (BluetoothSocket) m.invoke(device, 1);
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                e.printStackTrace();
            }
            socket = tmp;
        }

        @Override
        public void run() {
            // Discovery is cancelled before connecting because an ongoing discovery slows down
            // connection attempts.
            bluetoothAdapter.cancelDiscovery();

            try {
                socket.connect();
                Logger.logDebugTag(TAG, "bt connected");
            } catch (NullPointerException | IOException connectException) {
                Logger.logDebugTag(TAG, "bt connect failed or canceled");
                connectException.printStackTrace();
                String hint = "bt closed exception";
                try {
                    // A successful close returns without logging the hint. A close that throws
                    // IOException logs "bt closed exception", and any other close failure logs the
                    // exception text.
                    socket.close();
                    return;
                } catch (IOException closeException) {
                } catch (Exception e1) {
                    hint="e1 exception : " + e1.toString();
                }
                Logger.logDebugTag(TAG, hint);

            }

        }
    }
}
