/*
 * Shows a single stop from the location history: its address and time range as text, and one
 * marker carrying the person's avatar on a map centred on that place. onCreate finds the views,
 * fills them and the location and avatarUrl fields from the intent extras, then requests the map
 * asynchronously. onMapReady reads those fields, so a missing history or location leaves the map
 * without a marker.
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
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import family.locator.find.R;
import family.locator.find.SwipeBackActivity;
import family.locator.find.util.ImageLoader;
import family.locator.find.util.TimeUtils;
import family.locator.find.network.bean.LocationBean;
import family.locator.find.network.bean.LocationHistoryBean;
import family.locator.find.contacts.DataManager;

/**
 * 历史轨迹-单个点详情
 */
public class HistoricalPlaceActivity extends SwipeBackActivity implements OnMapReadyCallback {
    /**
     * Null when the history extra or its location is absent; onMapReady then skips drawing.
     */
    private LocationBean location;
    private TextView addressView, timeRangeView;

    /**
     * Kept from the intent because the avatar can only be loaded once the marker exists in
     * onMapReady.
     */
    private String avatarUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_place);

        initViews();
        bindIntentData();
        setupMap();
    }

    private void bindIntentData() {
        Intent intent = getIntent();
        if (intent == null) return;

        avatarUrl = intent.getStringExtra("avatar_url");

        LocationHistoryBean history = (LocationHistoryBean) intent.getSerializableExtra("location_history");
        if(history == null) return;

        // The stay runs from the arrival timestamp to timestamp plus duration; for a timestamp of
        // 1000 and duration of 300 the range is 1000 to 1300, and the duration is also formatted
        // on its own as the third argument.
        String startTime = TimeUtils.formatTime((long) history.getTimestamp());
        String endTime = TimeUtils.formatTime((long) history.getTimestamp() + (long) history.getDuration());

        String duration = TimeUtils.formatDuration(this, history.getDuration());

        timeRangeView.setText(getString(R.string.history_place_time_range, startTime, endTime, duration));

        location = history.getLocation();
        if(location == null) return;

        // A null or empty street falls back to the address-unknown text.
        addressView.setText(TextUtils.isEmpty(location.getStreet())
                ? getString(R.string.address_unknown) : location.getStreet());
    }

    private void setupMap() {
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map_container);

        int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // The map is requested only when Play services report SUCCESS and the fragment exists;
        // otherwise the error dialog for the status is shown if one is returned.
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

        addressView = findViewById(R.id.address);
        timeRangeView = findViewById(R.id.time_range);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        if(location == null || googleMap == null) return;

        googleMap.setMapType(DataManager.getInstance(this).getMapType());

        // The marker icon is anchored at its centre on the stop, and the avatar is then loaded
        // onto that marker.
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

        // 添加位置
        Marker marker = googleMap.addMarker(new MarkerOptions()
                .position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_history_place))
                .anchor(0.5f, 0.5f)
        );

        // 加载marker 上面的头像
        ImageLoader.setMarkerIcon(this, marker, avatarUrl);

        // Only the position changes, so the map keeps its current zoom.
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
    }
}
