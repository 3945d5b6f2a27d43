/*
 * Shows a two-point history route: a start and an end place from the launching intent, drawn as
 * one line between two markers, with their addresses and times listed beside the map. onCreate
 * finds the views first, then fills them and the startLocation and endLocation fields from the
 * intent extras, and only then asks for the map. onMapReady reads those two fields, so the map
 * stays empty unless both histories and both locations were present. The camera first centres on
 * the two points at the zoom passed in the intent. Only when that zoom is the default 20 does it
 * animate, after loading, to fit both points.
 */
package family.locator.find.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;

import family.locator.find.R;
import family.locator.find.SwipeBackActivity;
import family.locator.find.util.DimenUtils;
import family.locator.find.util.TimeUtils;
import family.locator.find.network.bean.LocationBean;
import family.locator.find.network.bean.LocationHistoryBean;
import family.locator.find.contacts.DataManager;

/**
 * 历史轨迹-仅有两个点的轨迹
 */
public class HistoricalOneTrackActivity extends SwipeBackActivity implements OnMapReadyCallback {
    /**
     * Set only by bindIntentData and left null when any extra or location is missing, which makes
     * onMapReady return without drawing.
     */
    private LocationBean startLocation, endLocation;
    private TextView titleView, startAddressView, startTimeView, endAddressView, endTimeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_one_track);

        // Views must be looked up first because bindIntentData writes text into them; setupMap
        // comes last so the locations are set before the map callback reads them.
        initViews();
        bindIntentData();
        setupMap();
    }

    private void bindIntentData() {
        Intent intent = getIntent();
        if (intent == null) return;

        String username = intent.getStringExtra("username");

        titleView.setText(getString(R.string.history_one_subtitle, username));

        LocationHistoryBean startHistory = (LocationHistoryBean) intent.getSerializableExtra("start_location_history");
        LocationHistoryBean endHistory = (LocationHistoryBean) intent.getSerializableExtra("end_location_history");

        if(startHistory == null || endHistory == null) return;

        // The start time is when the person left the start place: its arrival timestamp plus the
        // time spent there, so a timestamp of 1000 with a duration of 300 is formatted as 1300.
        startTimeView.setText(TimeUtils.formatTime((long) startHistory.getTimestamp() + (long) startHistory.getDuration()));
        endTimeView.setText(TimeUtils.formatTime((long) endHistory.getTimestamp()));

        startLocation = startHistory.getLocation();
        endLocation = endHistory.getLocation();

        if(startLocation == null || endLocation == null) return;

        // A null or empty street falls back to the address-unknown text.
        startAddressView.setText(TextUtils.isEmpty(startLocation.getStreet())
                ? getString(R.string.address_unknown) : startLocation.getStreet());

        endAddressView.setText(TextUtils.isEmpty(endLocation.getStreet())
                ? getString(R.string.address_unknown) : endLocation.getStreet());
    }

    private void setupMap() {
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map_container);

        // The map is requested only when Play services report SUCCESS and the fragment exists;
        // otherwise the error dialog for the status code is shown if one is returned.
        int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if(available == ConnectionResult.SUCCESS && mapFragment != null) {
            mapFragment.getMapAsync(this);
        } else {
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(available, this, 0);
            if (errorDialog != null) {
                errorDialog.show();
            }
        }
    }

    private void initViews() {
        findViewById(R.id.back_btn).setOnClickListener(v -> finish());

        titleView = findViewById(R.id.title);
        startAddressView = findViewById(R.id.start_address);
        startTimeView = findViewById(R.id.start_time);
        endAddressView = findViewById(R.id.end_address);
        endTimeView = findViewById(R.id.end_time);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The drawing needs both locations from the intent; without them nothing is added to the
        // map.
        if(startLocation == null || endLocation == null || googleMap == null) return;

        googleMap.setMapType(DataManager.getInstance(this).getMapType());

        LatLng start = new LatLng(startLocation.getLatitude(), startLocation.getLongitude());
        LatLng end = new LatLng(endLocation.getLatitude(), endLocation.getLongitude());

        // 线
        PolylineOptions polylineOptions = new PolylineOptions()
                .add(start)
                .add(end)
                .startCap(new RoundCap())
                .endCap(new RoundCap())
                .color(getColor(R.color.color_00c2a0))
                .width(DimenUtils.convertDimension(this, getResources().getDimension(R.dimen.dimen_5)));
        googleMap.addPolyline(polylineOptions);

        // 起点位置
        googleMap.addMarker(new MarkerOptions()
                .position(start)
                .anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_history_route_start))
        );

        // 终点位置使用自定义图标
        googleMap.addMarker(new MarkerOptions()
                .position(end)
                .anchor(0.5f, 0.8f)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_history_route_end))
        );

        // 显示全部点
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(start);
        builder.include(end);
        LatLngBounds bounds = builder.build();

        // Without a camera_zoom extra the default 20 is used, and that exact value is what enables
        // the fit-to-bounds animation below; any other value keeps the camera at the centre with
        // that zoom.
        float cameraZoom = getIntent().getFloatExtra("camera_zoom", 20.0f);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), cameraZoom));
        // Fitting to bounds waits until the map has loaded, because a bounds update needs the
        // map's laid-out size.
        googleMap.setOnMapLoadedCallback(() -> {
            if(cameraZoom == 20.0f) {
                animateCameraToBounds(googleMap, bounds, 420);
            }
        });
    }

    /**
     * Tries the bounds update with the given padding and, if it throws, retries with 50 less until
     * the padding would go negative: starting from 420 it tries 420, 370, … 20, then stops at -30
     * without moving the camera.
     */
    private void animateCameraToBounds(GoogleMap map, LatLngBounds bounds, int padding) {
        if(padding < 0) return;

        try {
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
        } catch (Exception e) {
            animateCameraToBounds(map, bounds, padding - 50);
        }
    }
}
