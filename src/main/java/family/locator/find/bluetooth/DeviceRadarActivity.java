/*
 * Shows one Bluetooth device, passed in as the "device_info" extra, as a signal radar plus a map
 * of the phone's last known location, and lets the user play a sound on it, mark it found or share
 * the map. bindViews reads the device, registers listeners on the BluetoothManager singleton,
 * starts a one-second Timer poll and sets the first view state. The listeners write fresh rssi and
 * timestamp values into the shared device object. Each poll tick compares the device's connected
 * state with the nearby field to redraw the radar and fire the lost or found notification once.
 * onDestroy cancels the timer and address lookup and removes the listeners it added.
 */
package family.locator.find.bluetooth;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.Group;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;

import family.locator.find.R;
import family.locator.find.SwipeBackActivity;
import family.locator.find.util.AddressResolver;
import family.locator.find.util.AppDialogs;
import family.locator.find.util.DialogHelper;
import family.locator.find.util.EventLogger;
import family.locator.find.util.LocationDialogHelper;
import family.locator.find.util.Logger;
import family.locator.find.util.NotificationWrapper;
import family.locator.find.util.PrefsHelper;
import family.locator.find.util.TimeUtils;
import family.locator.find.helper.permission.PermissionUtils;
import family.locator.find.broadcast.CommonReceiver;
import family.locator.find.contacts.DataManager;
import family.locator.find.database.NotificationDao;
import family.locator.find.thirdparty.ClipCenterView;
import family.locator.find.thirdparty.SignalView;
import com.permissionx.guolindev.callback.RequestCallback;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceRadarActivity extends SwipeBackActivity {

    /**
     * showRadarMode makes this group visible and radarGroup invisible, and showMapMode does the
     * reverse, so these two methods never leave both groups visible.
     */
    private Group mapGroup;
    private Group radarGroup;
    private MaterialButton soundButton;
    private SignalView signalView;
    private SwitchCompat foundSwitch;
    private SwitchCompat lostSwitch;
    private TextView statusText;
    private TextView addressText;
    private CheckBox mapCheckBox;
    private MaterialButton foundButton;
    private ClipCenterView clipView;

    private GoogleMap map;
    private ImageView soundProgress;
    private Timer timer;
    /**
     * The listeners are kept in fields so onDestroy can remove these same instances from the
     * BluetoothManager singleton.
     */
    private BluetoothManager.DeviceFoundListener deviceListener;
    private BluetoothManager.ConnectionStateListener stateListener;
    private BluetoothManager.AdapterStateListener adapterListener;

    /**
     * Shared, mutable state. The device-found listener copies scan data into it, the state
     * listeners and the poll overwrite rssi, and returnDeviceResult hands it back to the caller.
     */
    private BluetoothDeviceInfo device;
    private TextView shareButton;
    /**
     * Null until requestLastLocation gets a fix, and passed as it is to DeviceLocationActivity.
     */
    private Location lastLocation;
    /**
     * Handle for the pending address lookup, so onDestroy can cancel it. Each lookupAddress call
     * replaces it, so only the latest lookup is held.
     */
    private Runnable cancelLookup;
    /**
     * Set only by the map's loaded callback; the share action takes a snapshot only when this is
     * true.
     */
    private boolean mapLoaded = false;

    /**
     * Centres the camera without changing zoom, then adds a pin and a 200 m circle. Nothing in
     * this class removes earlier markers or circles, so each call adds another pair.
     */
    private void addLocationMarker(LatLng latLng) {
        if(map == null) {
            return;
        }
        map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        MarkerOptions markerOptions = new MarkerOptions().position(latLng).icon(
                BitmapDescriptorFactory.fromResource(R.drawable.ease_map_location_me)).anchor(0.5f, 0.9f);
        map.addMarker(markerOptions);

        CircleOptions circleOptions = new CircleOptions()
                .center(latLng).radius(200).strokeWidth(2f)
                .strokeColor(getColor(R.color.ease_location_circle_default))
                .fillColor(getColor(R.color.ease_location_circle_default_bg));
        map.addCircle(circleOptions);
    }

    /**
     * Shows the resolving placeholder first; the resolver callback replaces it with the address
     * text.
     */
    private void lookupAddress(LatLng latLng) {
        setAddressText(null);
        cancelLookup = AddressResolver.getInstance().resolveAddress(this, latLng, addr -> setAddressText(addr));
    }

    /**
     * Runs on the main thread. device.timestamp must be in epoch seconds to match the clock here.
     * Example: heard at 1000, now 1031, so 31 > 30 and it is marked lost (1000). A device flagged
     * connected (1001) is never aged out.
     */
    private void markStaleDevice() {
        if(device == null) {
            return;
        }
        long cellSec = System.currentTimeMillis() / 1000;
        // 1001 marks a connected device, 1000 a lost one
        if (cellSec - device.timestamp > 30 && device.rssi != 1001) {
            device.rssi = 1000;
        }
    }

    /**
     * Asks the fused provider for its cached fix. A null location means no fix, and the map and
     * address are left unchanged. A failure shows the resolving placeholder. A SecurityException
     * is thrown when location permission is missing.
     */
    private void requestLastLocation() {
        FusedLocationProviderClient fusedLocationClient =
                LocationServices.getFusedLocationProviderClient(this);
        try {
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(location -> {
                        if (location == null) {
                            return;
                        }
                        lastLocation = location;
                        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                        if (map != null) {
                            // Zooms to level 15 first; addLocationMarker then re-centres without
                            // touching the zoom, so the zoom set here stays.
                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
                        }
                        addLocationMarker(latLng);
                        lookupAddress(latLng);
                    })
                    .addOnFailureListener(e -> setAddressText(null));
        } catch (SecurityException e) {
            setAddressText(null);
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 while the activity has no device; otherwise BluetoothManager converts rssi and
     * txPower into a percentage for the radar.
     */
    private int getSignalLevel(BluetoothDeviceInfo device) {
        if (this.device == null) {
            return 0;
        }
        return BluetoothManager.getSignalPercentage(device.rssi, device.txPower);
    }

    /**
     * The map arrives asynchronously, so map stays null until this callback runs and the other
     * methods check for null. The first location refresh and the tap handlers are set up only once
     * the map exists.
     */
    private void initMap() {
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(googleMap -> {
            if (googleMap == null) {
                return;
            }
            map = googleMap;
            int mapType = DataManager.getInstance(getApplicationContext()).getMapType();
            map.setMapType(mapType);

            refreshLocation();

            map.setOnMapClickListener(latLng -> openLocationMap());
            // The address is clickable only after the map is ready, so a tap cannot open the
            // detail screen before it.
            addressText.setOnClickListener(v -> openLocationMap());

            map.setOnMapLoadedCallback(() -> mapLoaded = true);

        });
    }

    /**
     * First tick after 1 s, then every 1 s. The stale check and view work are posted to the main
     * thread.
     */
    private void startPolling() {
        // The device-found listener also schedules ScanPollTask on this same Timer, and cancelling
        // it in onDestroy stops both.
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> {
                    markStaleDevice();
                    updateStatusText();
                    if(device == null) {
                        return;
                    }
                    boolean connected = BluetoothManager.isDeviceConnected(device);
                    // Work happens only on a change. For example, nearby is true and connected
                    // becomes false: the radar is redrawn, and if the lost switch is on, the
                    // notification is shown and the switch is turned off. Turning the switch off
                    // runs its listener, which saves false, so each reminder fires once.
                    if (connected != nearby) {
                        nearby = connected;
                        updateRadarState();
                        if (lostSwitch.isChecked() && !nearby) {
                            showNotification(getString(R.string.fm_device_notify_title_lost, device.name));
                            lostSwitch.setChecked(false);
                        }
                        if (foundSwitch.isChecked() && nearby) {
                            showNotification(getString(R.string.fm_device_notify_title_found, device.name));
                            foundSwitch.setChecked(false);
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    /**
     * Last connected state the poll acted on. It is seeded in bindViews and compared on each tick
     * to detect a change.
     */
    private boolean nearby;

    private void bindViews() {
        mapGroup = findViewById(R.id.map_group);
        radarGroup = findViewById(R.id.group);
        soundButton = findViewById(R.id.my_device_play);
        signalView = findViewById(R.id.signal_view);
        foundButton = findViewById(R.id.list_finded_button);
        shareButton = findViewById(R.id.tv_share);
        mapCheckBox = findViewById(R.id.mode_checkbox);
        lostSwitch = findViewById(R.id.remind_device_lost_switch);
        foundSwitch = findViewById(R.id.remind_device_connected_switch);
        statusText = findViewById(R.id.timeStatusText);
        addressText = findViewById(R.id.address);
        clipView = findViewById(R.id.clip_view);
        soundProgress = findViewById(R.id.iv_sound_progress);

        // Starts the clip view closed, the same state showRadarMode sets.
        clipView.close();
        TextView deviceNameText = findViewById(R.id.device_name_text);

        Intent intent = getIntent();
        device = intent.getParcelableExtra("device_info");
        if (device != null) {
            nearby = BluetoothManager.isDeviceConnected(device);
            // Posted so the animation starts once the view is attached, rather than during
            // onCreate.
            signalView.post(() -> signalView.startAnimation(getSignalLevel(device)));
            deviceNameText.setText(device.name);

            //for ui display
            foundSwitch.setChecked(device.isFoundNotify());
            lostSwitch.setChecked(device.isLostNotify());

            // For audio/video devices, a connect is requested once the profile proxy is ready. The
            // sound button shows its idle label, and the AirPods tip sheet may appear.
            if(device.majorClass == BluetoothClass.Device.Major.AUDIO_VIDEO){
                BluetoothManager.getInstance().connectWhenProxyReady(this, BluetoothManager.createBluetoothDevice(device.address));
                updateSoundButton(false);
                showAirPodsSheet();
            }
        }
        initMap();
        setupListeners();
        startPolling();
        updateRadarState();
    }

    /**
     * Hands the device, the last location (possibly null) and the current address text, which may
     * still be the placeholder, to the map detail screen.
     */
    private void openLocationMap() {
        Intent intent = new Intent(DeviceRadarActivity.this, DeviceLocationActivity.class);
        intent.putExtra("device_info", device);
        intent.putExtra("location", lastLocation);
        intent.putExtra("address", addressText.getText());
        startActivity(intent);
        EventLogger.logEvent(this, "find_device_show_map_detail");
    }

    /**
     * Only fetches a location when background location permission is granted; otherwise nothing
     * happens.
     */
    private void refreshLocation() {
        if(PermissionUtils.isBackgroundLocationGranted(DeviceRadarActivity.this)) {
            requestLastLocation();
        }
    }

    /**
     * The notification id and the PendingIntent request code both come from the message's
     * hashCode. A repeat of the same message replaces the earlier notification, and different
     * messages get separate intents. On Android O and later the "fm" channel is created before
     * notifying. A tap broadcasts the find-device action to CommonReceiver.
     */
    private void showNotification(String message) {
        int notifyId = message.hashCode();
        NotificationWrapper notificationWrapper = new NotificationWrapper(this);
        NotificationManager mNotificationManager = notificationWrapper.getNotificationManager();

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "fm");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationWrapper.createChannel("fm",
                    "FM", NotificationManager.IMPORTANCE_HIGH);
        }

        Intent findActionIntent = new Intent();
        findActionIntent.setClass(this, CommonReceiver.class);
        findActionIntent.setAction("family.locator.find.my.friends.ACTION.FIND_DEVICE");
        PendingIntent notifyPendingIntent = PendingIntent.getBroadcast(this, notifyId,
                findActionIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentText(message);
        mBuilder.setContentTitle(getResources().getString(R.string.app_name));
        mBuilder.setSmallIcon(R.mipmap.offline_notication);
        mBuilder.setContentIntent(notifyPendingIntent);
        mBuilder.setAutoCancel(true);
        mNotificationManager.notify(notifyId, mBuilder.build());
    }

    /**
     * Called on every switch change, so the result always carries the latest notify flags when the
     * activity finishes.
     */
    private void returnDeviceResult() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("device_info", device);
        setResult(Activity.RESULT_OK, resultIntent);
    }

    /**
     * Runs on each poll tick, so the relative "last activity" time stays current. With the
     * checkbox checked, the fixed no-connection text is shown instead. With no device, the text is
     * cleared.
     */
    private void updateStatusText() {
        if(mapCheckBox.isChecked()) {
            statusText.setText(R.string.fm_device_no_connected);
        } else {
            if(device == null) {
                statusText.setText(null);
                return;
            }
            String timeAgo = TimeUtils.timeAgo(DeviceRadarActivity.this, device.timestamp, true);
            statusText.setText(getString(R.string.fm_device_last_activity, timeAgo));
        }
    }

    private void setupListeners() {
        // One listener serves all four clickable views and dispatches on the view id.
        View.OnClickListener clickListener = v -> {
            switch (v.getId()) {
                case R.id.my_device_play:
                    EventLogger.logEvent(getApplicationContext(), "find_device_play_sound");
                    Logger.logDebugTag("bluetoothManager", "playMusicClicked");
                    // An empty label means a playback request is in progress, since
                    // showPlayingState clears it. Taps are ignored until the A2DP listener
                    // restores the label.
                    if(TextUtils.isEmpty(soundButton.getText())) {
                        return;
                    }
                    // The playing state is read before the progress indicator is shown. Taps
                    // toggle: start playback if nothing is playing, otherwise stop.
                    boolean playing = BluetoothManager.getInstance().isA2dpPlaying(device == null ? null : device.address);
                    showPlayingState();
                    BluetoothDevice bluetoothDevice = BluetoothManager.createBluetoothDevice(device.address);
                    if(!playing && bluetoothDevice != null) {
                        BluetoothManager.getInstance().playForDevice(this, bluetoothDevice);
                    } else {
                        BluetoothManager.getInstance().stopMusic();
                    }
                    break;
                case R.id.list_finded_button:
                    EventLogger.logEvent(getApplicationContext(), "find_device_found_click");
                    if(BluetoothManager.getInstance().isA2dpPlaying(device != null ? device.address : null)) {
                        BluetoothManager.getInstance().stopMusic();
                        showPlayingState();
                    }
                    // Stops any sound first. The rating dialog appears only when BluetoothManager
                    // allows the reminder.
                    if (BluetoothManager.allowGroundDeviceReminder(this)) {
                        EventLogger.logEvent(getApplicationContext(), "find_device_rating_window_show");
                        new AppDialogs().showRateUsDialog(DeviceRadarActivity.this);
                    }
                    break;
                case R.id.tv_share:
                    // Sharing needs background location. Without it, permission is requested, and
                    // permissionCallback refreshes the location on grant.
                    if(!PermissionUtils.isBackgroundLocationGranted(DeviceRadarActivity.this)){
                        LocationDialogHelper locationDialogHelper = new LocationDialogHelper();
                        locationDialogHelper.requestLocationPermission(DeviceRadarActivity.this, permissionCallback);
                        return;
                    }
                    EventLogger.logEvent(getApplicationContext(), "find_device_share_location");
                    // A snapshot is taken only after the map has loaded; before that, a toast is
                    // shown instead.
                    if (mapLoaded) {
                        map.snapshot(bitmap -> DialogHelper.shareMapSnapshot(this, bitmap));
                    } else {
                        toast.support.compat.widget.ToastHelper.makeText(this, R.string.map_is_not_loaded, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.toolbar_back:
                    finish();
                    break;
            }
        };
        findViewById(R.id.toolbar_back).setOnClickListener(clickListener);
        soundButton.setOnClickListener(clickListener);
        foundButton.setOnClickListener(clickListener);
        shareButton.setOnClickListener(clickListener);
        // Checked switches to radar mode. Unchecked switches to map mode and also asks for
        // location permission if it is missing.
        mapCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                showRadarMode();
            } else {
                EventLogger.logEvent(getApplicationContext(), "find_device_show_map");
                showMapMode();
                if(!PermissionUtils.isBackgroundLocationGranted(DeviceRadarActivity.this)){
                    LocationDialogHelper locationDialogHelper = new LocationDialogHelper();
                    locationDialogHelper.requestLocationPermission(DeviceRadarActivity.this, permissionCallback);
                }
            }
        });
        // Saves the flag per device address, mirrors it on the device object, and updates the
        // activity result.
        lostSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            NotificationDao.updateLostNotify(this, device.address, isChecked);
            device.setLostNotify(isChecked);
            returnDeviceResult();
            if(isChecked){
                EventLogger.logEvent(getApplicationContext(), "find_device_notify_when_lost_open");
            }
        });
        foundSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            NotificationDao.updateFoundNotify(this, device.address, isChecked);
            device.setFoundNotify(isChecked);
            returnDeviceResult();
            if(isChecked){
                EventLogger.logEvent(getApplicationContext(), "find_device_notify_when_found_open");
            }
        });
        // The address is captured once; incoming scan results and connection events are matched
        // against it.
        String address = device.address;
        // Merges the matching scan result into the shared device and redraws the radar and status.
        // ScanPollTask is scheduled 100 ms later on the polling timer.
        deviceListener = newDevice -> {
            if (TextUtils.equals(address, newDevice.address)) {
                device.copyFrom(newDevice);
                signalView.startAnimation(getSignalLevel(device));
                updateStatusText();
                timer.schedule(new ScanPollTask(this), 100);
            }
        };
        BluetoothManager.getInstance().addDeviceFoundListener(deviceListener);
        // When the adapter turns off, the device gets the lost value so the next poll can treat it
        // as gone.
        adapterListener = state -> {
            if(state == BluetoothAdapter.STATE_OFF) {
                device.rssi = 1000;
            }
        };
        BluetoothManager.getInstance().addAdapterStateListener(adapterListener);
        // Playing and not-playing restore the sound button label and hide the progress indicator;
        // other A2DP states leave the button as it is.
        BluetoothManager.getInstance().setA2dpStateListener(new BluetoothManager.A2dpStateListener() {
            @Override
            public void onStateChanged(int state) {
                switch (state){
                    case BluetoothA2dp.STATE_NOT_PLAYING:
                        updateSoundButton(false);
                        break;
                    case BluetoothA2dp.STATE_PLAYING:
                        updateSoundButton(true);
                        break;
                    default:
                        break;
                }
            }
        });
        // A connection event of this device sets the connected (1001) or lost (1000) marker that
        // markStaleDevice and the poll rely on.
        stateListener = ((address1, state) -> {
            if (TextUtils.equals(address, address1.address)) {
                device.rssi = state == BluetoothProfile.STATE_CONNECTED ? 1001 : 1000;
            }
        });
        BluetoothManager.getInstance().addConnectionStateListener(stateListener);
    }

    /**
     * Empty label plus spinner marks a pending play or stop; updateSoundButton clears this state.
     */
    private void showPlayingState() {
        soundButton.setText("");
        soundProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Restores the label for the given state. The sound button is made visible only while the
     * found button is visible, that is, while updateRadarState treats the device as connected.
     * This method never hides it.
     */
    private void updateSoundButton(boolean playing) {
        if(playing) {
            soundButton.setText(getString(R.string.finding_earbuds));
        } else {
            soundButton.setText(R.string.ground_find_song);
        }
        soundProgress.setVisibility(View.GONE);
        if (foundButton.getVisibility() == View.VISIBLE) {
            soundButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The sheet appears only for headphone-class devices whose name contains one of four spellings
     * of the name, when BluetoothManager allows the tip and the stub has not been inflated yet.
     */
    private void showAirPodsSheet() {
        if(device ==null) {
            return;
        }
        if(device.deviceClass != BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES) {
            return;
        }
        if(!(device.name.contains("airPod") || device.name.contains("AirPod") ||
            device.name.contains("airpod") || device.name.contains("Airpod"))
        ) {
            return;
        }
        if (!BluetoothManager.shouldShowAirPodsTips(getApplicationContext())) {
            return;
        }
        ViewStub sheetStub = findViewById(R.id.sheetStub);
        // An inflated ViewStub is replaced in the hierarchy, so a null lookup means the sheet was
        // already inflated.
        if (sheetStub == null) {
            return;
        }
        sheetStub.inflate();
        BottomSheetBehavior<ViewStub> sheetBehavior = BottomSheetBehavior.from(sheetStub);
        if(sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
        TextView tvClose = findViewById(R.id.tv_known);
        tvClose.setOnClickListener(v -> sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED));
    }

    /**
     * Opens the clip view, hides mapGroup, shows radarGroup and changes the toggle label to offer
     * the radar.
     */
    private void showMapMode() {
        updateStatusText();
        clipView.open();
        mapGroup.setVisibility(View.INVISIBLE);
        radarGroup.setVisibility(View.VISIBLE);
        mapCheckBox.setText(R.string.show_radar);
    }
    /**
     * Runs at start and on each nearby change. When connected, the found switch is replaced by the
     * found button, and audio/video devices also get the sound button labelled by the current A2DP
     * state. When not connected, only the found switch is shown.
     */
    private void updateRadarState() {
        signalView.startAnimation(getSignalLevel(device));
        updateStatusText();
        if(BluetoothManager.isDeviceConnected(device)) {
            EventLogger.logEvent(getApplicationContext(), "find_device_signal_founded");
            foundSwitch.setVisibility(View.GONE);
            foundButton.setVisibility(View.VISIBLE);
            if(device.majorClass == BluetoothClass.Device.Major.AUDIO_VIDEO){
                soundProgress.setVisibility(View.VISIBLE);
                soundButton.setVisibility(View.VISIBLE);
                boolean playing = BluetoothManager.getInstance().isA2dpPlaying(device == null ? null : device.address);
                updateSoundButton(playing);
            } else {
                soundProgress.setVisibility(View.GONE);
                soundButton.setVisibility(View.GONE);
            }
        } else {
            foundSwitch.setVisibility(View.VISIBLE);
            foundButton.setVisibility(View.GONE);
            soundProgress.setVisibility(View.GONE);
            soundButton.setVisibility(View.GONE);
        }
    }

    /**
     * Closes the clip view, restores the sound label, swaps the groups back and sets the fixed
     * no-connection status.
     */
    private void showRadarMode() {
        clipView.close();
        mapGroup.setVisibility(View.VISIBLE);
        boolean playing = BluetoothManager.getInstance().isA2dpPlaying(device == null ? null : device.address);
        updateSoundButton(playing);
        radarGroup.setVisibility(View.INVISIBLE);
        mapCheckBox.setText(R.string.show_map);
        statusText.setText(R.string.fm_device_no_connected);
    }

    /**
     * A null address shows the resolving placeholder, which is how both a pending lookup and a
     * failure are displayed.
     */
    private void setAddressText(String address) {
        if(address == null) {
            address = getString(R.string.address_resolving);
        }
        addressText.setText(address);
    }

    /**
     * If everything is granted, the location is refreshed once background access is confirmed. If
     * a permission is permanently denied, the refusal dialog is shown with this same callback for
     * a retry, and the denial is logged and saved in preferences.
     */
    private final RequestCallback permissionCallback = new RequestCallback() {
        @Override
        public void onResult(boolean isAllGranted, List<String> granted,
                                       List<String> deniedPermission) {
            if (isAllGranted) {
                if(PermissionUtils.isBackgroundLocationGranted(getApplicationContext())) {
                    refreshLocation();
                }
                return;
            }
            //check permission denied
            if (PermissionUtils.hasPermanentlyDenied(DeviceRadarActivity.this, deniedPermission)) {
                LocationDialogHelper locationDialogHelper = new LocationDialogHelper();
                locationDialogHelper.showRefuseDialog(DeviceRadarActivity.this, this);

                EventLogger.logEvent(getApplicationContext(), "locate_permission_never_remind");
                PrefsHelper.savePermission(getApplicationContext(), "pre_location_denied_key", true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_device_radar);
        // bindViews does all setup, including reading the device, the listeners and the timer, so
        // it must run after setContentView.
        bindViews();
        EventLogger.logEvent(getApplicationContext(), "find_device_signal_show");
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending address lookup, the poll timer and the radar animation, then stops
        // any playback and detaches every BluetoothManager listener this screen registered.
        super.onDestroy();
        if(cancelLookup != null) {
            AddressResolver.getInstance().cancelTask(cancelLookup);
        }
        if(timer != null) {
            timer.cancel();
        }
        if(signalView != null) {
            signalView.stopAnimation();
        }
        BluetoothManager.getInstance().removeDeviceFoundListener(deviceListener);
        BluetoothManager.getInstance().stopMusic();
        BluetoothManager.getInstance().clearA2dpStateListener();
        BluetoothManager.getInstance().removeConnectionStateListener(stateListener);
        BluetoothManager.getInstance().removeAdapterStateListener(adapterListener);
    }

}
