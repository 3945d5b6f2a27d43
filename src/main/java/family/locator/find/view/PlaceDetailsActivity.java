/*
 * Shows one saved region, passed in as a serialized intent extra, on a map with an icon marker and
 * a radius circle, and lists per-member notification settings under an address header inside a
 * bottom sheet. onCreate reads the region and finishes at once if it is missing; otherwise
 * initViews starts the asynchronous map load, and the map is drawn later in onMapReady. The member
 * list comes from the local notification store when a config already exists; otherwise savePlace
 * fetches configs from the server first and refreshes the list when they arrive. Deleting goes
 * from the delete view through a confirmation dialog to deletePlace, whose response handler saves
 * the returned region list, drops the region's notify config and finishes with RESULT_OK. The
 * region, map and memberAdapter fields are the state these steps share.
 */
package family.locator.find.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.yanzhenjie.nohttp.rest.Response;

import family.locator.find.R;
import family.locator.find.SwipeBackActivity;
import family.locator.find.adapter.MemberNotifyAdapter;
import family.locator.find.contacts.DataManager;
import family.locator.find.database.NotificationDao;
import family.locator.find.net.AddPlaceRequest;
import family.locator.find.net.DeletePlaceResponse;
import family.locator.find.net.RegionNotifyRequest;
import family.locator.find.net.RegionNotifyResponse;
import family.locator.find.http.callback.ResponseCallback;
import family.locator.find.http.request.HttpManager;
import family.locator.find.http.request.HttpTask;
import family.locator.find.network.bean.AllPlaceBean;
import family.locator.find.network.bean.GroupInfoBean;
import family.locator.find.network.bean.NotifyConfigBean;
import family.locator.find.network.bean.RegionBean;
import family.locator.find.network.bean.UserBean;
import family.locator.find.thirdparty.NestedListView;
import family.locator.find.util.CommonUtils;
import family.locator.find.util.EventLogger;
import family.locator.find.util.LocationHelper;
import family.locator.find.util.NetworkUtils;
import toast.support.compat.widget.ToastHelper;

/**
 * Serves as its own map-ready callback and as the click listener for both the back and delete
 * views, so onClick tells them apart by view id.
 */
public class PlaceDetailsActivity extends SwipeBackActivity implements OnMapReadyCallback, View.OnClickListener {
	
	private ImageView backButton;
	private TextView deleteButton;
	/**
	 * Read from the launching intent; onCreate finishes before any view setup when it is null, so
	 * the other methods use it without null checks.
	 */
	private RegionBean region;
	/**
	 * Assigned only in onMapReady; drawRegionCircle is called from there, after the assignment.
	 */
	private GoogleMap map;
	/**
	 * Created in initViews and filled by refreshMembers; refreshMembers does nothing while it is
	 * still null.
	 */
	private MemberNotifyAdapter memberAdapter;
	
	
	/**
	 * Must run after region is set, because it reads the region's name, address, group id and
	 * region id.
	 */
	private void initViews() {
		MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
		// Returns at once; the marker, camera and circle are drawn only when onMapReady is called
		// back.
		mapFragment.getMapAsync(this);
		
		backButton = findViewById(R.id.img_back);
		backButton.setOnClickListener(this);
		deleteButton = findViewById(R.id.tv_delete);
		deleteButton.setOnClickListener(this);
		
		TextView regionNameText = findViewById(R.id.tv_name);
		regionNameText.setText(region.getRegionName());
		
		NestedListView listView = findViewById(R.id.lv_list);
		
		RelativeLayout bottomSheetLayout = findViewById(R.id.rl_bottom);
		BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout);
		
		// Flips the sheet away from whatever state the layout starts it in, so a sheet declared
		// collapsed opens expanded and an expanded one collapses.
		if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
			bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
		} else {
			bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
		}
	
		//头部显示地址
		View headerView = View.inflate(this, R.layout.item_place_details_header, null);
		TextView addressText = headerView.findViewById(R.id.tv_address);
		addressText.setText(region.getRegionAddress());
		// Passing false makes the address header non-selectable, and it is added before
		// setAdapter.
		listView.addHeaderView(headerView, null, false);
		
		// The adapter is keyed by group id and region id, the same pair used to look up the member
		// configs.
		memberAdapter = new MemberNotifyAdapter(this, region.getGroupInfo().getGroupId(), region.getRegionId());
		listView.setAdapter(memberAdapter);
		
		// A stored config fills the list straight from the database; without one, savePlace
		// fetches configs, and its success handler calls refreshMembers.
		if (NotificationDao.hasRegionNotifyConfig(getApplicationContext(), region.getGroupInfo().getGroupId(), region.getRegionId())) {
			refreshMembers();
		} else {
			savePlace();
		}
	}
	
	/**
	 * Needs a connection plus a non-empty uid and group id; each failed check shows a toast and
	 * returns before the progress indicator is shown, so nothing is left to dismiss.
	 */
	private void deletePlace() {
		if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
			ToastHelper.makeText(this, getString(R.string.str_noti_check_your_network), Toast.LENGTH_SHORT).show();
			return;
		}
		
		UserBean user = DataManager.getInstance(getApplicationContext()).getUserInfo();
		GroupInfoBean groupInfo = region.getGroupInfo();
		// A null user or null group becomes an empty string, so the single isEmpty check covers
		// both null and empty ids.
		String uid = user != null ? user.getUid() : "";
		String gid = groupInfo != null ? groupInfo.getGroupId() : "";
		if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(gid)) {
			ToastHelper.makeText(this, getString(R.string.str_location_not_available), Toast.LENGTH_SHORT).show();
			return;
		}
		// Shown only after every check passes; the handler from buildDeletePlaceRequest dismisses
		// it on every outcome.
		showProgress();
		AddPlaceRequest.AddPlaceBuilder builder = new AddPlaceRequest.AddPlaceBuilder();
		builder.setUid(uid);
		builder.setGid(gid);
		builder.setRegionId(region.getRegionId());
		
		HttpTask request = builder.build();
		// onDestroy cancels by this same sign, which is how a pending delete is cancelled when the
		// screen is destroyed.
		request.setCancelSign("cancel_sign_delete_place");
		request.execute(24, buildDeletePlaceRequest());
	}
	
	/**
	 * Fetches notification configs for the user's group; with no connection it returns silently,
	 * with no toast, and the member list stays empty.
	 */
	private void savePlace() {
		if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
			return;
		}
		
		UserBean user = DataManager.getInstance(getApplicationContext()).getUserInfo();
		GroupInfoBean groupInfo = region.getGroupInfo();
		String uid = user != null ? user.getUid() : "";
		String gid = groupInfo != null ? groupInfo.getGroupId() : "";
		
		if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(gid)) {
			ToastHelper.makeText(this, getString(R.string.str_location_not_available), Toast.LENGTH_SHORT).show();
			return;
		}
		showProgress();
		
		RegionNotifyRequest.Builder builder = new RegionNotifyRequest.Builder();
		builder.setUid(uid);
		builder.setGid(gid);
		builder.setRegionId("");
		HttpTask request = builder.build();
		RegionNotifyResponse response = new RegionNotifyResponse();
		// onResponse is handled as the failure path and shows a network error; the server body
		// arrives in onMessage.
		response.setListener(new ResponseCallback() {
			@Override
			public void onResponse(int code, Response<String> response) {
				dismissProgress();
				ToastHelper.makeText(PlaceDetailsActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onMessage(String msg) {
				try {
					Gson gson = new Gson();
					NotifyConfigBean notifyConfig = gson.fromJson(msg, NotifyConfigBean.class);
					// Only ret 200 stores the configs and refreshes the list; any other ret just
					// dismisses the progress indicator.
					if (notifyConfig != null && notifyConfig.getRet() == 200) {
						NotifyConfigBean.Data data = notifyConfig.getData();
						DataManager.getInstance(getApplicationContext()).saveNotifyConfigs(data.getRegions());
						refreshMembers();
					}
					
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
					ToastHelper.makeText(PlaceDetailsActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
				} finally {
					dismissProgress();
				}
			}
		});
		request.execute(26, response);
	}
	
	/**
	 * The dialog cannot be cancelled by touching outside or pressing back, so only its cancel or
	 * confirm view closes it.
	 */
	private void showDeleteDialog() {
		View dialogView = View.inflate(this, R.layout.dialog_delete_place, null);
		if (dialogView == null) {
			return;
		}
		
		final AlertDialog dialog = new AlertDialog.Builder(this, R.style.AppTheme_AlertDialog)
				.setView(dialogView)
				.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
		
		View cancelView = dialogView.findViewById(R.id.tv_cancel);
		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		View confirmView = dialogView.findViewById(R.id.tv_confirm);
		confirmView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed first, so it stays closed even when deletePlace returns
				// early because of a missing network or missing ids.
				dialog.dismiss();
				deletePlace();
			}
		});
	}
	
	/**
	 * Reloads the adapter's members from NotificationDao for this region's group and region ids.
	 */
	private void refreshMembers() {
		if (memberAdapter == null || region == null) {
			return;
		}
		
		memberAdapter.setMembers(NotificationDao.getMemberNotifyConfigs(getApplicationContext(),
				region.getGroupInfo().getGroupId(), region.getRegionId()));
	}
	
	/**
	 * RESULT_OK tells the caller that the region was deleted on the server and removed locally.
	 */
	private void finishWithDeleteResult() {
		EventLogger.logEvent(this, "delete_place");
		setResult(RESULT_OK);
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_place_details);
		EventLogger.logEvent(getApplicationContext(), "click_place");
		
		// The extra is cast to RegionBean; when there is no intent, region stays null.
		if (getIntent() != null) {
			region = (RegionBean) getIntent().getSerializableExtra("key_place_detail");
		}
		
		// Without a region nothing can be shown, so the activity finishes and returns before
		// initViews.
		if (region == null) {
			finish();
			return;
		}
		
		initViews();
		LocationHelper.requestLocationSettings(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Only the delete request has a cancel sign; the request from savePlace is not cancelled
		// here.
		HttpManager.getInstance().cancel("cancel_sign_delete_place");
		if (backButton != null) {
			backButton.setOnClickListener(null);
		}
		
		if (deleteButton != null) {
			deleteButton.setOnClickListener(null);
		}
	}
	
	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Leaves map unset when the callback delivers null, and nothing is drawn.
		if (googleMap == null) {
			return;
		}
		
		map = googleMap;
		
		// The map type comes from the stored preference.
		int type = DataManager.getInstance(getApplicationContext()).getMapType();
		map.setMapType(type);
		//标点
		int typeResId = CommonUtils.iconForType(region.getRegionType());
		MarkerOptions markerOptions = new MarkerOptions()
				.position(new LatLng(region.getRegionLatitude(), region.getRegionLongitude()))
				.icon(BitmapDescriptorFactory.fromResource(typeResId))
				.anchor(0.5f, 0.5f);
		map.addMarker(markerOptions);
		//相机
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(
				new LatLng(region.getRegionLatitude(), region.getRegionLongitude()), 15));
		//画圈
		drawRegionCircle();
	}
	
	/**
	 * Builds the response handler that deletePlace passes to execute; it updates local data and
	 * closes the screen only on success.
	 */
	private DeletePlaceResponse buildDeletePlaceRequest() {
		DeletePlaceResponse response = new DeletePlaceResponse();
		response.setListener(new ResponseCallback() {
			@Override
			public void onResponse(int code, Response<String> response) {
				ToastHelper.makeText(PlaceDetailsActivity.this, R.string.malls_toast_ptr_message_refresh_failure, Toast.LENGTH_SHORT).show();
				dismissProgress();
			}
			
			@Override
			public void onMessage(String msg) {
				try {
					Gson gson = new Gson();
					AllPlaceBean allPlaceBean = gson.fromJson(msg, AllPlaceBean.class);
					// On ret 200 the region list from the reply is saved, this region's notify
					// config is removed, and the activity finishes; any other ret shows a
					// refresh-failure toast and keeps the screen open.
					if (allPlaceBean != null && allPlaceBean.getRet() == 200) {
						AllPlaceBean.Data data = allPlaceBean.getData();
						DataManager.getInstance(getApplicationContext()).saveRegions(data.getRegions());
						DataManager.getInstance(getApplicationContext()).removeRegionNotify(region.getGroupInfo().getGroupId(), region.getRegionId());
						finishWithDeleteResult();
					} else {
						ToastHelper.makeText(PlaceDetailsActivity.this, R.string.malls_toast_ptr_message_refresh_failure, Toast.LENGTH_SHORT).show();
					}
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					dismissProgress();
				}
			}
		});
		return response;
	}
	
	/**
	 * Google Maps circle radius is in metres, so the region radius is drawn at its real size
	 * around the same centre as the marker.
	 */
	private void drawRegionCircle() {
		LatLng latLng = new LatLng(region.getRegionLatitude(), region.getRegionLongitude());
		//画圆
		CircleOptions options = new CircleOptions()
				.center(latLng)
				.radius(region.getRegionRadius())
				.strokeWidth(2f)
				.strokeColor(getColor(R.color.color_245EE3))
				.fillColor(getColor(R.color.color_1258c4ee));
		map.addCircle(options);
	}
	
	@Override
	public void onClick(View v) {
		// The back view only finishes, with no result set; the delete view opens the confirmation
		// dialog first.
		switch (v.getId()) {
			case R.id.img_back: {
				finish();
				break;
			}
			case R.id.tv_delete: {
				showDeleteDialog();
				break;
			}
			default: {
				break;
			}
		}
	}
}
