/*
 * Lets the user pick a place on a map, give it a name and radius, and save it to the current group
 * on the server. The map center is the chosen point: camera moves update currentLatLng and the
 * marker scale, and each camera stop resolves the street address. Saving waits, through
 * pendingSave, until both the camera and the address lookup are idle. It then sends uid, group id,
 * coordinates, radius, name, address and place type, and a 200 reply stores the returned regions,
 * logs events, sets RESULT_OK and finishes. The map arrives asynchronously; only then are stored
 * or last-known locations applied and location permission requested.
 */
package family.locator.find.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.yanzhenjie.nohttp.rest.Response;

import org.greenrobot.eventbus.EventBus;

import family.locator.find.R;
import family.locator.find.SwipeBackActivity;
import family.locator.find.contacts.DataManager;
import family.locator.find.event.UpdateLocationPermissionEvent;
import family.locator.find.location.LocationSettings;
import family.locator.find.net.AddPlaceResponse;
import family.locator.find.net.CreateDestinationRequest;
import family.locator.find.http.callback.ResponseCallback;
import family.locator.find.http.request.HttpManager;
import family.locator.find.http.request.HttpTask;
import family.locator.find.network.bean.AllPlaceBean;
import family.locator.find.network.bean.GroupInfoBean;
import family.locator.find.network.bean.LocationBean;
import family.locator.find.network.bean.UserBean;
import family.locator.find.util.AddressResolver;
import family.locator.find.util.CommonUtils;
import family.locator.find.util.EventLogger;
import family.locator.find.util.LocationDialogHelper;
import family.locator.find.util.LocationHelper;
import family.locator.find.helper.permission.PermissionUtils;
import family.locator.find.util.Logger;
import family.locator.find.util.NetworkUtils;
import family.locator.find.util.PrefsHelper;
import com.permissionx.guolindev.callback.RequestCallback;
import toast.support.compat.widget.ToastHelper;

import java.util.List;

public class CreatePlaceActivity extends SwipeBackActivity implements View.OnClickListener, OnMapReadyCallback {
    private MapFragment mapFragment;
    private GoogleMap googleMap;
    private TextView saveButton;
    private ImageView backButton;

    private ImageView placeIcon;
    private View markerView;
    private EditText placeNameEdit;
    private TextView addressText;
    private AppCompatSeekBar radiusSeekBar;
    private TextView radiusText;

    private LatLng currentLatLng;

    /**
     * Radius at creation, taken from the seek bar's starting progress plus 10; while radius equals
     * this, markerScale is 1.
     */
    private double defaultRadius;
    private double radius;
    /**
     * Set when save is pressed while the camera moves or an address is loading; the next resolved
     * address clears it and clicks save again. It is read and written both from the resolver
     * callback and from the click handler.
     */
    private volatile boolean pendingSave = false;
    /**
     * False until the map first reports the camera idle, so a save pressed before that is queued
     * instead of sent.
     */
    private boolean cameraIdle;
    /**
     * Read from the "place_type" intent extra; the values are listed on initPlaceType.
     */
    private int placeType = 0;
    /**
     * Handle of the latest address lookup, kept so a newer request or onDestroy can cancel it.
     */
    private Runnable pendingAddressTask;
    /**
     * 2 raised to (zoom - 15): 1 at zoom 15, 2 at zoom 16, 0.5 at zoom 14, so the marker grows and
     * shrinks with the map.
     */
    private float zoomScale = 1.0f;
    /**
     * radius / defaultRadius; multiplied by zoomScale to size the marker.
     */
    private float markerScale = 1.0f;

    private void updateMarkerScale(){
        // Duration 0 applies the scale at once; for example, zoom 16 and a radius twice the
        // default give a scale of 4.
        markerView.animate().scaleX(zoomScale * markerScale).
                scaleY(zoomScale * markerScale).setDuration(0);
    }

    private void updateRadiusText(){
        // The label shows the radius truncated to an int.
        radiusText.setText(getString(R.string.create_radius, (int)radius));
        markerScale = (float)(radius / defaultRadius);
        updateMarkerScale();
    }

    private void requestAddress(LatLng location) {
        // Shows the loading placeholder first; savePlace later treats that placeholder as an
        // unknown address.
        setAddressText(null);

        // Cancelling the previous lookup stops a slow older result from overwriting the address of
        // the newest position.
        if (pendingAddressTask != null) {
            AddressResolver.getInstance().cancelTask(pendingAddressTask);
        }

        pendingAddressTask = AddressResolver.getInstance().resolveAddress(this, location, new AddressResolver.AddressCallback() {
            @Override
            public void onAddressResolved(String address) {
                setAddressText(address);

                // A save was requested while the address was still loading.
                if (pendingSave) {
                    pendingSave = false;
                    if (saveButton != null) {
                        // Re-enters onClick, which repeats the name and idle checks; if the camera
                        // is still moving, the save is queued again.
                        saveButton.performClick();
                    }
                }
            }
        });
    }

    private void showRequestError() {
        ToastHelper.makeText(getApplicationContext(), getString(R.string.request_toast_error),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Logs a type-specific event for types 1 to 3, then the general success event, then reports
     * RESULT_OK to the caller and closes.
     */
    private void finishAddingPlace() {
        switch (placeType){
            case 2:
                EventLogger.logEvent(getApplicationContext(), "place_home_add_success");
                break;
            case 3:
                EventLogger.logEvent(getApplicationContext(), "place_work_add_success");
                break;
            case 1:
                EventLogger.logEvent(getApplicationContext(), "place_school_add_success");
                break;
            default:
                break;
        }

        EventLogger.logEvent(getApplicationContext(), "place_add_success");

        setResult(RESULT_OK);
        ToastHelper.makeText(getApplicationContext(), getString(R.string.save_toast_success),
                Toast.LENGTH_SHORT).show();
        finish();
    }

    private void requestLastLocation(){
        FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        try {
            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(location -> {
                        // With no cached fix, the current camera center is used instead, or
                        // currentLatLng keeps its previous value if the map is not ready.
                        if (location == null) {
                            setAddressText(null);
                            if(googleMap!= null)
                                currentLatLng = googleMap.getCameraPosition().target;
                        }else{
                            currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                        }

                        // Zoom 15 is the level at which zoomScale is 1.
                        if (googleMap != null && currentLatLng != null) {
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 15.0f));
                        }

                        requestAddress(currentLatLng);

                    })
                    .addOnFailureListener(e -> {
                        // On failure the address line shows the loading placeholder.
                        setAddressText(null);
                    });
        }catch (SecurityException e){
            // Raised when location permission is missing; the camera then stays where it was.
            e.printStackTrace();
        }
    }

    private AddPlaceResponse createAddPlaceCallback(){
        AddPlaceResponse callback = new AddPlaceResponse();
        callback.setListener(new ResponseCallback() {
            @Override
            public void onResponse(int what, Response<String> response) {
                // Any call here is handled as a failed request.
                dismissProgress();
                showRequestError();
            }

            @Override
            public void onMessage(String msg) {
                try {
                    Gson gson = new Gson();
                    AllPlaceBean bean = gson.fromJson(msg, AllPlaceBean.class);
                    // A missing body or a ret other than 200 shows the error; finally still
                    // dismisses progress after this return.
                    if (bean == null || bean.getRet() != 200) {
                        showRequestError();
                        return;
                    }
                    AllPlaceBean.Data data = bean.getData();
                    DataManager dataManager = DataManager.getInstance(getApplicationContext());
                    // A null data object throws here and is handled by the generic catch below.
                    dataManager.saveRegions(data.getRegions());
                    finishAddingPlace();

                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    showRequestError();
                    Logger.logError("create region JsonSyntaxException : " + e.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    showRequestError();
                    Logger.logError("create region Exception : " + e.toString());
                } finally {
                    // Runs on every path, including the early return and after finishAddingPlace.
                    dismissProgress();
                }

            }

        });

        return callback;
    }

    private boolean hasLocationPermission(){
        Context context = getApplicationContext();
        // Checks the background location grant, not only foreground access.
        return PermissionUtils.isBackgroundLocationGranted(context);
    }

    private void initMap(){
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        boolean googleMapAvailable = false;

        // The map is requested only when Play services report SUCCESS and the fragment exists;
        // onMapReady then continues setup.
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (result == ConnectionResult.SUCCESS) {
            if (mapFragment != null) {
                mapFragment.getMapAsync(this);
                googleMapAvailable = true;

            }
        }

        // Otherwise an error dialog for the result code is shown, if the library returns one.
        if (!googleMapAvailable) {
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(result, this, 0);
            if (errorDialog != null) {
                errorDialog.show();
            }
        }
    }

    private void initViews(){
        backButton = findViewById(R.id.back_button);
        saveButton = findViewById(R.id.save_button);
        placeNameEdit = findViewById(R.id.et_name);
        addressText = findViewById(R.id.location_address);
        placeIcon = findViewById(R.id.image_place);
        markerView = findViewById(R.id.marker_view);
        radiusSeekBar = findViewById(R.id.seekbar_radius);
        radiusText = findViewById(R.id.tv_radius);

        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress p gives radius p + 10, so the smallest radius is 10.
                radius = progress + 10;
                updateRadiusText();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }


    /**
     * Keeps the map, applies the stored map type, centers the camera and installs the camera
     * listeners; finally asks for location permission whenever it is missing, even if setup threw.
     */
    private void setupMap(GoogleMap googleMap){
        try {
            this.googleMap = googleMap;
            if(this.googleMap == null)
                return;

            DataManager dataManager = DataManager.getInstance(getApplicationContext());

            int mapType = dataManager.getMapType();
            this.googleMap.setMapType(mapType);

            moveToSavedLocation();
            this.googleMap.setOnCameraMoveListener(()->{
                cameraIdle = false;
                // The map center is the chosen point and is tracked on every move.
                currentLatLng = CreatePlaceActivity.this.googleMap.getCameraPosition().target;
                zoomScale = (float)Math.pow(2, CreatePlaceActivity.this.googleMap.getCameraPosition().zoom-15.0f);
                updateMarkerScale();
            });

            this.googleMap.setOnCameraIdleListener(()->{
                cameraIdle = true;

                // Each stop resolves the address of the new center; requestAddress cancels the
                // previous lookup first.
                requestAddress(CreatePlaceActivity.this.googleMap.getCameraPosition().target);

            });

        }catch (Exception e){
            e.printStackTrace();
            Logger.logError("mapReady()  exception : " + e.toString());

        }finally{
            if (!hasLocationPermission()) {
                requestLocationPermission();
            }
        }

    }

    /**
     * Without a stored location, the camera shows a fixed wide view at zoom 3 and the fused last
     * location is requested. With one, its street is shown at once, the map centers on it at zoom
     * 15 and the address is looked up again.
     */
    private void moveToSavedLocation(){
        DataManager dataManager = DataManager.getInstance(this);
        LocationBean locationBean = dataManager.getLastLocation();
        if(locationBean == null){
            if(this.googleMap != null)
                this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(24.0, -100), 3.0f));
            requestLastLocation();
        }else{
            addressText.setText(locationBean.getStreet());
            currentLatLng = new LatLng(locationBean.getLatitude(), locationBean.getLongitude());
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 15.0f));
            requestAddress(currentLatLng);

        }

    }

    /**
     * Checks network, location, uid and current group in that order, each failure showing a toast;
     * only after all pass is progress shown and the request sent.
     */
    private void savePlace(final LatLng latLng, String name, String address, double radius, int type) {
        boolean hasNetwork = NetworkUtils.isNetworkConnected(getApplicationContext());
        if (!hasNetwork) {
            ToastHelper.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            return;
        }
        if(latLng == null){
            ToastHelper.makeText(this, getString(R.string.select_location), Toast.LENGTH_SHORT).show();
            return;
        }

        DataManager dataManager = DataManager.getInstance(getApplicationContext());
        UserBean user = dataManager.getUserInfo();
        String uid = (user != null)?user.getUid():"";

        GroupInfoBean groupInfo = dataManager.getCurGroupInfo();
        if(TextUtils.isEmpty(uid)){
            ToastHelper.makeText(this, getString(R.string.get_info_error), Toast.LENGTH_SHORT).show();
            return;
        }
        if(groupInfo == null || TextUtils.isEmpty(groupInfo.getGroupId())){
            ToastHelper.makeText(this, getString(R.string.get_group_info_error), Toast.LENGTH_SHORT).show();
            return;
        }
        // The loading placeholder is not a real address, so both it and an empty string are sent
        // as the unknown-address text.
        if(TextUtils.isEmpty(address) || TextUtils.equals(address, getString(R.string.default_loading_address))){
            address = getString(R.string.unknown_address_text);
        }
        showProgress();
        EventLogger.logEvent(getApplicationContext(), "place_add");

        CreateDestinationRequest.Builder builder = new CreateDestinationRequest.Builder();
        builder.setUid(uid);
        builder.setGid(groupInfo.getGroupId());
        builder.setRegionLatitude(latLng.latitude);
        builder.setRegionLongitude(latLng.longitude);
        builder.setRegionRadius(radius);
        builder.setRegionName(name);
        builder.setRegionAddress(address);
        // The type is sent as its decimal string, so 2 becomes "2".
        builder.setRegionType(String.valueOf(type));
        HttpTask task = builder.build();

        // Same sign that onDestroy cancels.
        task.setCancelSign("cancelSignAddPlace");
        task.execute(20, createAddPlaceCallback());
    }

    /**
     * typeInt
     * 1:school
     * 2:home
     * 3:work
     */
    private void initPlaceType(){

        Intent intent = getIntent();
        if(intent != null){
            placeType = intent.getIntExtra("place_type", 0);
        }

        String[] placeNames = getResources().getStringArray(R.array.place_type);
        // The icon is chosen by type and used both as the large image and as the name field's left
        // drawable.
        int resId = CommonUtils.iconForType(placeType);
        Drawable drawable = getDrawable(resId);
        placeIcon.setImageDrawable(drawable);
        // setCompoundDrawables draws nothing without bounds, so they are set to the drawable's
        // minimum size.
        if(drawable != null)
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        placeNameEdit.setCompoundDrawables(drawable, null, null, null);
        // The name is prefilled from the array entry at the type index only when that index
        // exists; otherwise the field keeps its layout text.
        if (placeType < placeNames.length) {
            placeNameEdit.setText(placeNames[placeType]);
        }
    }

    private void requestLocationPermission(){
        LocationDialogHelper helper = new LocationDialogHelper();
        helper.checkLocation(this, false, new RequestCallback() {
            @Override
            public void onResult(boolean all, List<String> granted, List<String> deniedForever) {
                // When everything was granted, subscribers are notified; if background access is
                // also granted, the camera moves to the saved or last location.
                if(all){
                    postLocationPermissionEvent();
                    if (hasLocationPermission()) {
                        EventLogger.logEvent(getApplicationContext(), "locate_permission_got");
                        moveToSavedLocation();

                    }
                }else{
                    EventLogger.logEvent(getApplicationContext(), "locate_permission_denied");

                    boolean permanentlyDenied = PermissionUtils.hasPermanentlyDenied(CreatePlaceActivity.this,
                            deniedForever);

                    // A permanent denial is stored under "pre_location_denied_key".
                    if (permanentlyDenied) {
                        EventLogger.logEvent(getApplicationContext(), "locate_permission_never_remind");
                        PrefsHelper.savePermission(getApplicationContext(), "pre_location_denied_key", true);

                    }
                }

            }

        });

    }

    private void setAddressText(String addressText) {
        // A null address means the lookup is still running, so the placeholder is shown.
        if (addressText == null) {
            addressText = getString(R.string.default_loading_address);
        }

        this.addressText.setText(addressText);
    }

    private void postLocationPermissionEvent(){
        // Posted on the default EventBus so subscribers can refresh their permission state.
        EventBus.getDefault().post(new UpdateLocationPermissionEvent());

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1001 checks whether location settings are now enabled; 2001 rechecks the
        // permission and, if granted, recenters as the permission callback does.
        switch (requestCode) {
            case 1001: {
                if (LocationSettings.isLocationEnabled(getApplicationContext())) {
                    postLocationPermissionEvent();
                    EventLogger.logEvent(getApplicationContext(), "gps_open");
                } else {
                    EventLogger.logEvent(getApplicationContext(), "gps_not_open");
                }
            }
            break;

            case 2001: {

                if (hasLocationPermission()) {
                    EventLogger.logEvent(getApplicationContext(), "locate_permission_got");
                    postLocationPermissionEvent();
                    moveToSavedLocation();
                } else {
                    EventLogger.logEvent(getApplicationContext(), "locate_permission_denied");
                }
            }
            break;

            default: {

            }
            break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
               hideKeyboard(placeNameEdit);
                finish();
                break;

            case R.id.save_button:
            {
                hideKeyboard(placeNameEdit);
                Editable editable = placeNameEdit.getText();
                String name = "";
                if (editable != null) {
                    name = editable.toString();
                }
                if(TextUtils.isEmpty(name)){
                    ToastHelper.makeText(this, R.string.region_name_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Saving is queued until the address lookup and the camera are both idle;
                // requestAddress's callback then clicks save again.
                if(!AddressResolver.getInstance().isIdle() || !cameraIdle){
                    pendingSave = true;
                }else{
                    // Sends whatever the label shows, possibly the loading placeholder, which
                    // savePlace replaces.
                    String address = addressText.getText().toString();
                    savePlace(currentLatLng, name, address, radius, placeType);
                }
            }
            break;

            default:
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_place);


        initMap();

        initViews();

        initPlaceType();

        // Must be set before updateRadiusText, which divides radius by it to get markerScale.
        defaultRadius = radiusSeekBar.getProgress() + 10;
        radius = defaultRadius;

        updateRadiusText();

        LocationHelper.requestLocationSettings(this);

    }


    @Override
    protected void onDestroy() {
        // Cleared first so a late address result cannot trigger a save click on a destroyed
        // screen.
        pendingSave = false;

        super.onDestroy();

        // Cancels any place request still in flight.
        HttpManager.getInstance().cancel("cancelSignAddPlace");

        if(backButton != null)
            backButton.setOnClickListener(null);

        if(saveButton != null)
            saveButton.setOnClickListener(null);

        // Camera listeners are removed so they stop calling into this activity.
        if(googleMap != null){
            googleMap.setOnCameraMoveListener(null);
            googleMap.setOnCameraIdleListener(null);
        }

        // Cancels the last address lookup so its callback does not update the view.
        if (pendingAddressTask != null) {
            AddressResolver.getInstance().cancelTask(pendingAddressTask);
        }

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // The MapFragment is forwarded the low-memory call here, and the pause and resume calls
        // below.
        if (mapFragment != null)
            mapFragment.onLowMemory();
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {

        setupMap(googleMap);

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mapFragment != null)
            mapFragment.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mapFragment != null)
            mapFragment.onResume();
    }

}
