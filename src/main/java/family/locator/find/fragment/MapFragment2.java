/*
 * Runs the main map screen: a MapView with member and saved-place markers, plus a bottom-sheet
 * list with a header row for the current user, the circle's members, and a footer of actions.
 * onCreate loads the user and circle from the DataManager singleton. Each onResume calls
 * resolveCurrentGroup, which leads into refreshGroupDetails; that updates the member adapter,
 * copies the share flag, redraws markers through refreshMap and rewrites the status text. All map
 * work waits on googleMap, which is set only in onMapReady once checkPlayServices succeeds.
 * Refresh requests go out as RefreshLocationEvent posts on EventBus, and onLocationUploaded(200)
 * re-reads the circle details.
 */
package family.locator.find.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.cipher.CipherUtils;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.maps.android.SphericalUtil;

import org.greenrobot.eventbus.EventBus;

import family.locator.find.R;
import family.locator.find.SwipeBackActivity;
import family.locator.find.util.AppDialogs;
import family.locator.find.util.crypto.StringDecryptor;
import family.locator.find.util.DialogHelper;
import family.locator.find.util.DimenUtils;
import family.locator.find.util.EventLogger;
import family.locator.find.util.GuideDialogs;
import family.locator.find.util.ImageLoader;
import family.locator.find.util.LocationHelper;
import family.locator.find.helper.permission.PermissionUtils;
import family.locator.find.util.Logger;
import family.locator.find.util.MapTypeSelector;
import family.locator.find.util.NetworkUtils;
import family.locator.find.util.PrefsHelper;
import family.locator.find.util.CommonUtils;
import family.locator.find.util.TouchHelper;
import family.locator.find.location.LocationSettings;
import family.locator.find.bluetooth.FindDevicesActivity;
import family.locator.find.common.billing.util.BillingActivity;
import family.locator.find.event.RefreshLocationEvent;
import family.locator.find.network.bean.GroupDetailsBean;
import family.locator.find.network.bean.GroupInfoBean;
import family.locator.find.network.bean.GroupUserBean;
import family.locator.find.network.bean.LocationBean;
import family.locator.find.network.bean.RegionBean;
import family.locator.find.network.bean.UserBean;
import family.locator.find.adapter.MemberLocationAdapter;
import family.locator.find.adapter.SingleViewAdapter;
import family.locator.find.contacts.DataManager;
import family.locator.find.thirdparty.BubbleImageView;
import family.locator.find.thirdparty.circularimg.RoundImageView;
import family.locator.find.util.asynctask.AsyncTaskEx;
import family.locator.find.util.asynctask.BoundedTaskExecutor;
import family.locator.find.view.CreateCircleActivity;
import family.locator.find.view.CreateInvitationCodeActivity;
import family.locator.find.view.InputCircleInvitationActivity;
import family.locator.find.view.LocationDetailActivity;
import family.locator.find.view.PlaceDetailsActivity;
import family.locator.find.view.SendEmergencyAlarmActivity;
import family.locator.find.view.SendLoveActivity;
import family.locator.find.view.SendRemoteRingActivity;

import toast.support.compat.widget.ToastHelper;

import java.util.ArrayList;
import java.util.List;

/** 地图主页 */
public class MapFragment2 extends BaseFragment
        implements OnMapReadyCallback, View.OnClickListener {
  /**
   * Zoom for the wide fallback view centred on (24, -100), used when no usable location is known.
   */
  private static final int DEFAULT_ZOOM = 3;
  /**
   * Zoom used when one location is shown, or when all member markers fit within a 500 m diagonal.
   */
  private static final int CITY_ZOOM = 15;
  /**
   * Number of default item heights subtracted from the screen height when sizing the bottom sheet
   * in setupViews.
   */
  private static final int MAP_LAYOUT_OFFSET_ITEMS = 7;
  /**
   * Request code passed to the Play Services error dialog.
   */
  private static final int PLAY_SERVICES_REQUEST = 0;

  /**
   * Shown when Play Services is unavailable; setProgressVisible also toggles it.
   */
  private View playServicesErrorView;
  private View longPressView;
  /**
   * Quick-action panel that slides in when the bottom sheet collapses and animates out when it
   * expands.
   */
  private View sheetView;
  /**
   * Its click listener is attached only while the panel is shown; see setClickListeners and
   * clearClickListeners.
   */
  private View emergencyButton;
  private View remoteRingButton;
  private View refreshButton;
  private View findDevicesButton;
  private View mapTypeButton;
  private RoundImageView avatarImage;
  private TextView userNameText;
  private TextView addressText;
  private TextView distanceText;
  private TextView tipText;
  private BubbleImageView bubbleImage;
  /**
   * Middle section of concatAdapter, between the header row and the footer.
   */
  private MemberLocationAdapter memberAdapter;
  private ConcatAdapter concatAdapter;
  private RecyclerView recyclerView;
  private View memberItem;
  private View addMemberButton;
  private View joinCircleButton;
  private View shareButton;
  private View rateUsButton;
  private View permissionTipView;

  private MapView mapView;
  private GoogleMap googleMap;
  /**
   * Created on the first nearby-place update; every later update and onDestroy cancel its tasks.
   */
  private BoundedTaskExecutor taskRunner = null;

  private UserBean currentUser;
  /**
   * Circle shown on screen; its id must match groupDetails before regions or the share flag are
   * taken from the details.
   */
  private GroupInfoBean groupInfo;
  /**
   * Set by setPendingGroup and used once by the next resolveCurrentGroup, which then resets it to
   * null.
   */
  private GroupInfoBean pendingGroupInfo;
  private GroupDetailsBean.GroupDetailsData groupDetails;
  /**
   * Positions of the member markers drawn on the last pass; the size of this list is compared with
   * lastMarkerCount.
   */
  private List<LatLng> markerPoints;
  /**
   * Saved places of the current circle; reloaded only when groupInfo and groupDetails share an id.
   */
  private List<RegionBean> regions;
  /**
   * True until the camera has been framed once for the current circle; refreshGroupDetails sets it
   * back to true when the circle id changes.
   */
  private boolean firstLocate = true;
  /**
   * Marker count from the previous member pass; when the count changes, the camera is reframed.
   */
  private int lastMarkerCount;
  /**
   * Decrypted once in onCreate and shown as a toast by the long-press listener on the title.
   */
  private String toastMessage;

  /**
   * Last sheet state that the callback acted on, so showSheet and hideSheet run once per
   * expanded/collapsed change and ignore dragging or settling states.
   */
  private int bottomSheetState;
  private BottomSheetBehavior bottomSheetBehavior;

  /**
   * Kept in a field so that onDestroy can remove this same instance from the MapTypeSelector
   * singleton.
   */
  private MapTypeSelector.MapTypeListener mapTypeListener;
  /**
   * Loaded the first time it is needed and reused for every refresh spin.
   */
  private Animation rotateAnimation;

  /** 打开添加圈子码页面 */
  private void openInvitationCode() {
    Intent intent = new Intent(getActivity(), CreateInvitationCodeActivity.class);
    // The group extra is added only when a circle is known; otherwise the screen opens without it.
    if (groupInfo != null) {
      intent.putExtra("extra_group_info", groupInfo);
    }
    startActivity(intent);
  }

  /** 打开查找设备页面 */
  private void openFindDevices() {
    EventLogger.logEvent(getActivity(), "find_device_button_click");
    Intent intent = new Intent(getActivity(), FindDevicesActivity.class);
    startActivity(intent);
  }

  /** 打开加入圈子页面 */
  private void openJoinCircle(String from) {
    Bundle extras = new Bundle();
    extras.putString("extra_from", from);
    InputCircleInvitationActivity.launch(getActivity(), extras);
  }

  /** 打开用户详情页 */
  private void openMemberDetail(GroupUserBean bean) {
    // Only members who share their location open the detail screen; taps on other members do
    // nothing. The chosen member is passed through DataManager, not through the intent.
    if (bean != null && bean.getUserInfo() != null && bean.getUserInfo().isGroupShare()) {
      DataManager.getInstance(getActivity()).setSelectedGroupUser(bean);
      Intent intent = new Intent(getActivity(), LocationDetailActivity.class);
      if (groupInfo != null) {
        intent.putExtra("extra_group_info", groupInfo);
      }
      startActivity(intent);
    }
  }

  /** 打开地点详情页 */
  private void openPlaceDetail(RegionBean bean) {
    Intent intent = new Intent(getActivity(), PlaceDetailsActivity.class);
    intent.putExtra("key_place_detail", bean);
    startActivityForResult(intent, 1021);
  }

  /** 打开会员订阅页 */
  private void openBilling(String from) {
    Intent intent = new Intent(getActivity(), BillingActivity.class);
    intent.putExtra("extra_from", from);
    startActivity(intent);
  }

  /** 根据当前数据刷新地图状态 */
  private void refreshMap() {
    // With no map, nothing is drawn. googleMap.clear removes every marker, so member and place
    // markers must both be added again after it. The nearby-place matching runs last, off the UI
    // thread.
    if (!isMapReady()) {
      return;
    }
    clearMarkers();
    addMemberMarkers();
    addRegionMarkers();
    updateNearbyRegionsAsync();
  }

  /** 设置地点信息窗口适配器 */
  private void setupInfoWindow() {
    // Because getInfoWindow always returns a view, the Maps API never asks getInfoContents. The
    // title and snippet come from the place name and address that addRegionMarkers sets.
    googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
      @Override public View getInfoContents(Marker marker) {
        return null;
      }

      @Override public View getInfoWindow(Marker marker) {
        View view = View.inflate(getContext(), R.layout.address_view, null);
        TextView nameView = view.findViewById(R.id.address_name);
        TextView addressView = view.findViewById(R.id.address_text);
        nameView.setText(marker.getTitle());
        addressView.setText(marker.getSnippet());
        return view;
      }
    });
  }

  /** 绑定页面点击监听 */
  private void setClickListeners() {
    // These three buttons live on the sliding panel, so they get listeners only while the panel is
    // shown.
    if (emergencyButton != null) {
      emergencyButton.setOnClickListener(this);
    }
    if (bubbleImage != null) {
      bubbleImage.setOnClickListener(this);
    }
    if (remoteRingButton != null) {
      remoteRingButton.setOnClickListener(this);
    }
  }

  /** 通知宿主页面显示加载弹窗（如有） */
  private void notifyHostShown() {
    // The host is cast to SwipeBackActivity; if the host is a different class, or the fragment is
    // detached, the exception is swallowed and no progress is shown.
    try {
      SwipeBackActivity activity = (SwipeBackActivity) getActivity();
      activity.showProgress();
    } catch (Exception ignored) {
      ignored.toString();
    }
  }

  /** 加载当前用户头像 */
  private void loadAvatar(String avatarUrl) {
    try {
      // The default avatar serves both as the placeholder while loading and as the error image. If
      // building the request throws, the catch sets the same drawable directly.
      RequestOptions options = new RequestOptions();
      options.placeholder(R.drawable.ic_avatar_default);
      options.error(R.drawable.ic_avatar_default);
      RequestBuilder<Drawable> requestBuilder = Glide.with(getActivity()).load(avatarUrl);
      requestBuilder.apply(options);
      requestBuilder.into(avatarImage);
    } catch (Exception ignored) {
      ignored.printStackTrace();
      avatarImage.setImageResource(R.drawable.ic_avatar_default);
    }
  }

  /** 开始刷新动画 */
  private void startRefreshAnimation() {
    // A linear interpolator keeps the spin at a constant speed.
    if (rotateAnimation == null) {
      rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_360);
      LinearInterpolator linearInterpolator = new LinearInterpolator();
      rotateAnimation.setInterpolator(linearInterpolator);
    }
    if (refreshButton != null) {
      // Clearing first restarts the spin from the start if it is already running.
      refreshButton.clearAnimation();
      refreshButton.startAnimation(rotateAnimation);
    }
  }

  /**
   * Called from onLocationUploaded for every result code, so any upload callback ends the spin.
   */
  private void stopRefreshAnimation() {
    if (refreshButton != null) {
      refreshButton.clearAnimation();
    }
  }

  private void syncShareState() {
    // Copies the circle's share flag onto the current user, which addUserMarker checks before
    // drawing.
    if (groupInfo != null && currentUser != null) {
      currentUser.setGroupShare(groupInfo.isGroupShare());
    }
  }

  /** 从数据管理器刷新圈子详情 */
  private void refreshGroupDetails() {
    // Reads the latest circle details from DataManager, feeds the member list, then redraws the
    // map and status text.
    GroupDetailsBean.GroupDetailsData newGroupDetails =
        DataManager.getInstance(getActivity()).getCurGroupDetails();
    boolean hasOldGroup = groupDetails != null && groupDetails.getGroupInfo() != null;
    boolean hasNewGroup = newGroupDetails != null && newGroupDetails.getGroupInfo() != null;
    // Only a change between two known circle ids counts as a switch. Going from no details to some
    // details leaves firstLocate as it is, so the camera is not reframed on every load.
    if (hasOldGroup && hasNewGroup
        && !TextUtils.equals(groupDetails.getGroupInfo().getGroupId(),
        newGroupDetails.getGroupInfo().getGroupId())) {
      firstLocate = true;
    }
    groupDetails = newGroupDetails;
    // With no details, the member list is emptied and the current circle is re-read. A refresh
    // event is posted so the details can be fetched.
    if (groupDetails == null) {
      memberAdapter.setMembers(null);
      groupInfo = DataManager.getInstance(getActivity()).getCurGroupInfo();
      if (groupInfo != null) {
        RefreshLocationEvent refreshLocationEvent = new RefreshLocationEvent();
        refreshLocationEvent.setGroupInfo(groupInfo);
        EventBus.getDefault().post(refreshLocationEvent);
      }
    } else {
      memberAdapter.setMembers(groupDetails.getGroupUsersInfo());
      // When the details belong to another circle, this return skips syncShareState, refreshMap
      // and updatePermissionTip, so the map keeps its old markers.
      if (groupInfo != null
          && !TextUtils.equals(groupInfo.getGroupId(), groupDetails.getGroupInfo().getGroupId())) {
        Logger.logError("当前圈子与后台拉取的数据不一致");
        return;
      }
      // The share flag and saved places are taken from the details only when both objects name the
      // same circle.
      if (groupInfo != null && TextUtils.equals(groupInfo.getGroupId(),
          groupDetails.getGroupInfo().getGroupId())) {
        groupInfo.setGroupShare(groupDetails.getGroupInfo().isGroupShare());
        regions = DataManager.getInstance(getActivity()).getRegionsByGroup(groupInfo.getGroupId());
      }
    }
    syncShareState();
    refreshMap();
    updatePermissionTip();
  }

  /** 添加成员 */
  private void addMember() {
    // Non-subscribers go to the billing screen first. Subscribers with no circle are sent to
    // create one; otherwise they get an invitation code for the current circle.
    if (!DataManager.getInstance(getActivity()).isSubState()) {
      openBilling("from_join_circle");
    } else {
      // 如果用户没有圈子
      ArrayList<GroupInfoBean> groupList =
          DataManager.getInstance(getActivity()).getAllGroups();
      if (groupList == null || groupList.size() == 0) {
        // 创建圈子
        openCreateCircle("main_create");
      } else {
        // 邀请码
        openInvitationCode();
      }
    }
  }

  private void registerMapTypeListener() {
    // Skips setMapType when the map already shows the chosen type. Because the selector is a
    // singleton, a choice made from any screen reaches this map.
    mapTypeListener = mapType -> {
      if (googleMap != null && googleMap.getMapType() != mapType) {
        googleMap.setMapType(mapType);
      }
    };
    MapTypeSelector.getInstance().addListener(mapTypeListener);
  }

  /** 添加通过定位上传的成员标记 */
  private void addMemberMarkers() {
    // With no circle or no details, only the current user's marker is drawn. Otherwise each
    // sharing member with a usable location gets a marker tagged with its GroupUserBean, which the
    // click handler reads. The avatar icon arrives later through ImageLoader. The whole body is in
    // one try, so an exception stops the rest of the pass.
    try {
      Logger.logDebug("addMembersMarkerToMap ----------------> "
          + " mCurGroupDetails = " + groupDetails);
      if (googleMap == null) {
        return;
      }
      if (groupDetails == null || groupInfo == null) {
        addUserMarker();
        return;
      }
      if (markerPoints == null) {
        markerPoints = new ArrayList<>();
      }
      markerPoints.clear();
      ArrayList<GroupUserBean> groupUserBeans = groupDetails.getGroupUsersInfo();
      if (groupUserBeans != null && groupUserBeans.size() > 0) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (GroupUserBean groupUserBean : groupUserBeans) {
          UserBean memberInfo = groupUserBean.getUserInfo();
          if (memberInfo.isGroupShare()) {
            LocationBean locationBean = groupUserBean.getLocation();
            // A latitude of -1000 marks a member with no usable location; such members get no
            // marker.
            if (locationBean != null && locationBean.getLatitude() != -1000) {
              LatLng latLng = new LatLng(locationBean.getLatitude(), locationBean.getLongitude());
              MarkerOptions options = new MarkerOptions();
              options.position(latLng);
              options.icon(BitmapDescriptorFactory.fromResource(R.drawable.avatar_bg));
              // The z-index is the member's position in the list, so members later in the list
              // draw on top of earlier ones.
              options.zIndex(groupUserBeans.indexOf(groupUserBean));
              Marker marker = googleMap.addMarker(options);
              builder.include(marker.getPosition());
              marker.setZIndex(groupUserBeans.indexOf(groupUserBean));
              marker.setTag(groupUserBean);
              markerPoints.add(latLng);
              // The current user's own position is saved as the last location only when
              // DataManager has none yet.
              if (currentUser != null && TextUtils.equals(currentUser.getUid(),
                  memberInfo.getUid())
                  && DataManager.getInstance(getActivity()).getLastLocation() == null) {
                DataManager.getInstance(getActivity()).saveLastLocation(groupUserBean.getLocation());
              }
              // 头像标记
              loadMarkerAvatar(marker, memberInfo.getAvatarUrl());
            }
          }
        }
        CameraPosition cameraPosition = googleMap.getCameraPosition();
        Logger.logDebugTag("sss", "position = " + cameraPosition);
        // The camera moves only on the first pass for a circle, when there is no camera position,
        // or when the number of markers changed. Otherwise the user's own pan and zoom are kept.
        if (cameraPosition == null || firstLocate
            || lastMarkerCount != markerPoints.size()) {
          LocationBean locationBean =
              DataManager.getInstance(getActivity()).getLastLocation();
          // A one-member circle centres on the saved last location at city zoom instead of using
          // bounds. If that location is null, the bounds path below runs.
          if (groupUserBeans.size() == 1 && locationBean != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(locationBean.getLatitude(), locationBean.getLongitude()), CITY_ZOOM));
          } else {
            // If members exist but none got a marker, build throws IllegalStateException. The
            // outer catch absorbs it, and neither firstLocate nor lastMarkerCount changes.
            LatLngBounds bounds = builder.build();
            LatLng center = bounds.getCenter();

            // The diagonal of the bounds picks the framing. Two members 300 m apart give a
            // diagonal of about 300 m, which is under 500, so the map zooms to 15 on the centre.
            // Members 5 km apart give a fit-to-bounds update with 200 px padding. Markers at the
            // same spot give 0 m and city zoom.
            double distance = SphericalUtil.computeDistanceBetween(bounds.northeast, bounds.southwest);

            if (distance < 500) {
              CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(center, CITY_ZOOM);
              googleMap.animateCamera(cu);
            } else {
              CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 200);
              googleMap.animateCamera(cu);
            }
          }
          firstLocate = false;
        }
        lastMarkerCount = markerPoints.size();
      } else {
        // An empty member list wipes the map. refreshMap adds the place markers after this, so on
        // that path they come back.
        clearMarkers();
        return;
      }
      Logger.logDebugTag("sss", "addMembersMarkerToMap ------------------------------"
          + "  end");
    } catch (Exception ignored) {
      ignored.printStackTrace();
    }
  }

  /** 添加地点标记 */
  private void addRegionMarkers() {
    // Adds one marker per saved place of the current circle, then reinstalls the info window
    // adapter.
    if (googleMap == null) {
      return;
    }
    if (regions == null) {
      return;
    }
    for (RegionBean region : regions) {
      LatLng latLng = new LatLng(region.getRegionLatitude(), region.getRegionLongitude());
      // A z-index of index − 10000 keeps every place marker below the member markers, which start
      // at 0. The icon comes from the place type, and the centre anchor sits the icon on the
      // point.
      MarkerOptions options =
          new MarkerOptions().position(latLng).zIndex(regions.indexOf(region) - 10000)
              .anchor(0.5f, 0.5f)
              .icon(BitmapDescriptorFactory.fromResource(CommonUtils.iconForType(region.getRegionType())));
      Marker marker = googleMap.addMarker(options);
      marker.setTitle(region.getRegionName());
      marker.setSnippet(region.getRegionAddress());
      marker.setTag(region);
    }
    setupInfoWindow();
  }

  /** 添加当前用户标记 */
  private void addUserMarker() {
    // Fallback used when there are no circle details: it draws only the current user, and only
    // while the user shares their location.
    Logger.logDebug("addUserMarker()  mUserBean = " + currentUser
        + "   mGoogleMap = " + googleMap);
    if (currentUser == null) {
      return;
    }
    if (!currentUser.isGroupShare()) {
      return;
    }
    if (googleMap == null) {
      return;
    }
    LocationBean locationBean = DataManager.getInstance(getActivity()).getLastLocation();
    // With no saved location, or the -1000 no-location latitude, the map shows the wide default
    // view and no marker.
    if (locationBean == null || locationBean.getLatitude() == -1000) {
      googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(24, -100), DEFAULT_ZOOM));
      return;
    }
    if (markerPoints == null) {
      markerPoints = new ArrayList<>();
    }
    markerPoints.clear();
    LatLngBounds.Builder builder = new LatLngBounds.Builder();
    try {
      LatLng latLng = new LatLng(locationBean.getLatitude(), locationBean.getLongitude());
      MarkerOptions options = new MarkerOptions();
      options.position(latLng);
      options.icon(BitmapDescriptorFactory.fromResource(R.drawable.avatar_bg));
      Marker marker = googleMap.addMarker(options);
      loadMarkerAvatar(marker, currentUser != null ? currentUser.getAvatarUrl() : "");
      builder.include(marker.getPosition());
      GroupUserBean bean = new GroupUserBean();
      bean.setUserInfo(currentUser);
      bean.setLocation(locationBean.toString());
      markerPoints.add(latLng);
      CameraPosition cameraPosition = googleMap.getCameraPosition();
      Logger.logDebugTag("sss",
          "position = " + cameraPosition + "   isFirst = " + firstLocate);
      // After the first framing, the current camera position is applied again, which leaves the
      // view unchanged. The first time, the camera centres on the user at city zoom and clears
      // firstLocate.
      if (cameraPosition != null && !firstLocate) {
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
        googleMap.moveCamera(cameraUpdate);
      } else {
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, CITY_ZOOM);
        googleMap.moveCamera(cameraUpdate);
        firstLocate = false;
      }
    } catch (Exception ignored) {
      ignored.printStackTrace();
    }
    Logger.logDebug("addUserMarker()    end");
  }

  /** 异步更新成员最近地点 */
  private void updateNearbyRegionsAsync() {
    // There is nothing to match without members or saved places, so no task is started.
    if (groupDetails == null) {
      return;
    }
    final ArrayList<GroupUserBean> users = groupDetails.getGroupUsersInfo();
    if (users == null || users.isEmpty() || this.regions == null || this.regions.isEmpty()) {
      return;
    }
    if (taskRunner == null) {
      taskRunner = new BoundedTaskExecutor();
    }
    // Cancels any earlier matching task before starting a new one, so that only the latest member
    // list is processed.
    taskRunner.cancelAll(true);
    AsyncTaskEx task = new AsyncTaskEx<Void, Void, Void>() {
      @Override public Void doInBackground(Void... voids) {
        // Runs in the background and writes the nearby place onto the same GroupUserBean objects
        // that the adapter shows. The UI is told only after the loop finishes.
        for (GroupUserBean user : users) {
          assignNearbyRegion(user);
        }
        return null;
      }

      @Override public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // The activity can be null once the fragment has detached; runOnUiThread makes sure the
        // adapter is notified on the UI thread.
        Activity activity = getActivity();
        if (activity != null) {
          activity.runOnUiThread(new Runnable() {
            @Override public void run() {
              if (memberAdapter != null) {
                memberAdapter.notifyDataSetChanged();
              }
            }
          });
        }
      }
    };
    taskRunner.execute(task);
  }

  /** 为成员分配最近地点 */
  private void assignNearbyRegion(GroupUserBean userBean) {
    // Picks the closest saved place within 500 m of the member. When no place qualifies, the
    // member's existing nearby place and distance are left unchanged.
    if (userBean == null || userBean.getLocation() == null) {
      return;
    }
    // The start value of 1000 is above the 500 m cap, so the first place that qualifies always
    // wins. Example: places at 480 m and then 320 m give 480, then 320, so 320 is kept.
    double minDis = 1000;
    RegionBean nearbyRegion = null;
    LatLng userLatLng =
        new LatLng(userBean.getLocation().getLatitude(), userBean.getLocation().getLongitude());
    for (RegionBean region : this.regions) {
      LatLng regionLatLng = new LatLng(region.getRegionLatitude(), region.getRegionLongitude());
      double distance = SphericalUtil.computeDistanceBetween(userLatLng, regionLatLng);
      if (distance <= 500 && distance < minDis) {
        minDis = distance;
        nearbyRegion = region;
      }
    }
    if (nearbyRegion != null) {
      userBean.setNearbyRegionDistance(minDis);
      userBean.setNearbyRegion(nearbyRegion);
    }
  }

  /** 解析位置名称 */
  private String resolveLocationName(LocationBean locationBean, String fallback) {
    // Uses the same 500 m nearest-place rule as assignNearbyRegion, but returns a label instead of
    // changing the bean. Example: the nearest place is 200 m away and named "Home", so the result
    // is the format_location_in_region string built from "Home" and the fallback address. With no
    // place in range, the fallback is returned.
    if (regions == null || regions.isEmpty()) {
      return fallback;
    }
    if (locationBean == null) {
      return fallback;
    }
    LatLng latLng = new LatLng(locationBean.getLatitude(), locationBean.getLongitude());
    double limitDis = 1000;
    String nearbyRegionName = "";
    for (RegionBean region : regions) {
      LatLng regionLatLng = new LatLng(region.getRegionLatitude(), region.getRegionLongitude());
      double distance = SphericalUtil.computeDistanceBetween(latLng, regionLatLng);
      if (distance <= 500 && distance < limitDis) {
        limitDis = distance;
        nearbyRegionName = region.getRegionName();
      }
    }
    if (!TextUtils.isEmpty(nearbyRegionName)) {
      return getString(R.string.format_location_in_region, nearbyRegionName, fallback);
    }
    return fallback;
  }

  /** 恢复当前圈子信息 */
  private void resolveCurrentGroup() {
    // A pending circle from setPendingGroup wins once; later resumes read DataManager's current
    // circle.
    if (pendingGroupInfo != null) {
      groupInfo = pendingGroupInfo;
      pendingGroupInfo = null;
    } else {
      groupInfo = DataManager.getInstance(getActivity()).getCurGroupInfo();
    }
    refreshGroupDetails();
    syncShareState();
    // After the cached details are applied, a refresh is requested so fresh locations for this
    // circle can arrive.
    RefreshLocationEvent refreshLocationEvent = new RefreshLocationEvent();
    refreshLocationEvent.setGroupInfo(groupInfo);
    EventBus.getDefault().post(refreshLocationEvent);
  }

  private boolean isMapReady() {
    return googleMap != null;
  }

  /** 解除页面点击监听 */
  private void clearClickListeners() {
    if (emergencyButton != null) {
      emergencyButton.setOnClickListener(null);
    }
    if (bubbleImage != null) {
      bubbleImage.setOnClickListener(null);
    }
    if (remoteRingButton != null) {
      remoteRingButton.setOnClickListener(null);
    }
  }

  /** 清除地图标记 */
  private void clearMarkers() {
    try {
      if (!isMapReady()) {
        return;
      }
      // Removes every marker and shape, place markers included, so callers must redraw both kinds.
      googleMap.clear();
    } catch (Exception ignored) {
      ignored.printStackTrace();
    }
  }

  private void loadMarkerAvatar(Marker marker, String avatarUrl) {
    // The marker keeps the avatar_bg icon until ImageLoader replaces it with the loaded avatar.
    ImageLoader.setMarkerIconFromUrl(getActivity(), marker, avatarUrl, R.drawable.avatar_bg);
  }

  /** 初始化地图 */
  private void setupMap() {
    // Called once from onMapReady. It sets up the UI, applies the saved map type, installs the
    // marker and info window listeners, shows the wide default view, and then runs the success
    // path of onLocationUploaded so markers appear as soon as the map is ready.
    try {
      googleMap.getUiSettings().setZoomControlsEnabled(false);
      googleMap.setMapType(DataManager.getInstance(getActivity()).getMapType());
      googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
        @Override public boolean onMarkerClick(Marker marker) {
          // A place marker returns false, so the map's default handling shows the info window. A
          // member marker opens the detail screen and returns true to stop that default. Markers
          // with any other tag are also consumed.
          if (marker.getTag() instanceof RegionBean) {
            EventLogger.logEvent(getContext(), "place_map_click");
            return false;
          } else if (marker.getTag() instanceof GroupUserBean) {
            EventLogger.logEvent(getActivity(), "head_map_click");
            openMemberDetail((GroupUserBean) marker.getTag());
          }
          return true;
        }
      });
      googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
        @Override public void onInfoWindowClick(Marker marker) {
          marker.hideInfoWindow();
          if (marker.getTag() != null
              && marker.getTag() instanceof RegionBean) {
            openPlaceDetail((RegionBean) marker.getTag());
          }
        }
      });
      googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(24, -100), DEFAULT_ZOOM));
      onLocationUploaded(200);
    } catch (Exception ignored) {
      ignored.printStackTrace();
    }
  }

  private void showSheet() {
    // The panel's buttons get listeners first, so they respond as soon as the panel appears.
    setClickListeners();
    final Animation sheetAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.sheet_top_open);
    if (sheetView != null) {
      sheetView.clearAnimation();
      sheetView.setVisibility(View.VISIBLE);
      sheetView.startAnimation(sheetAnimation);
      // The guide dialog waits for the opening animation to end, and is shown only when
      // consumeQuickFeatureGuide returns true.
      if (GuideDialogs.consumeQuickFeatureGuide(getActivity())) {
        sheetAnimation.setAnimationListener(new Animation.AnimationListener() {
          @Override public void onAnimationStart(Animation animation) {
          }

          @Override public void onAnimationEnd(Animation animation) {
            new GuideDialogs().showGuideDialog(getActivity());
          }

          @Override public void onAnimationRepeat(Animation animation) {
          }
        });
      }
    }
  }

  private void hideSheet() {
    // Only an animation is played here; the panel's visibility is not changed, and its buttons
    // lose their listeners right away.
    clearClickListeners();
    final Animation sheetAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.sheet_top_close);
    if (sheetView != null) {
      sheetView.clearAnimation();
      sheetView.startAnimation(sheetAnimation);
    }
  }

  /** 获取爱心气泡数量 */
  private int getLoveBubbleCount() {
    // Stored in preferences. A count of 2 or more shows the red dot in onResume, and tapping the
    // love button sets the count back to 1.
    return (int) PrefsHelper.getValue(getContext(), "pref_int_love_red_bubble", 0);
  }

  private void requestLocationUpdate() {
    // Dismisses the host's progress indicator. As in notifyHostShown, a host of another class or a
    // detached fragment is ignored.
    try {
      SwipeBackActivity activity = (SwipeBackActivity) getActivity();
      activity.dismissProgress();
    } catch (Exception ignored) {
      ignored.toString();
    }
  }

  /** 检查 Play 服务可用性并初始化地图 */
  private void checkPlayServices() {
    // 0 is the Play Services success code. Any other result shows the error dialog and message,
    // and googleMap stays null, so refreshMap and the marker methods do nothing.
    int previewResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
    if (previewResult != 0) {
      Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(previewResult, getActivity(),
          PLAY_SERVICES_REQUEST);
      if (errorDialog != null) {
        errorDialog.show();
      }
      playServicesErrorView.setVisibility(View.VISIBLE);
    } else {
      mapView.getMapAsync(this);
    }
  }

  /**
   * Finds the views, builds the header, member and footer sections into one ConcatAdapter, and
   * sets listeners on the footer and top buttons. The three panel buttons are handled by
   * showSheet.
   */
  private void bindViews(View root) {
    playServicesErrorView = root.findViewById(R.id.no_play_msg);
    longPressView = root.findViewById(R.id.findmy_title);
    mapTypeButton = root.findViewById(R.id.map_type_button);
    refreshButton = root.findViewById(R.id.refresh_button);
    findDevicesButton = root.findViewById(R.id.find_devices_button);
    findDevicesButton.setOnClickListener(this);
    sheetView = root.findViewById(R.id.sheet);
    emergencyButton = root.findViewById(R.id.emergency_button);
    bubbleImage = root.findViewById(R.id.emergency_image);
    remoteRingButton = root.findViewById(R.id.remote_ring_button);
    tipText = root.findViewById(R.id.bar_status_text);
    recyclerView = root.findViewById(R.id.recycler_view);
    LinearLayoutManager linearLayoutManager = new
        LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
    recyclerView.setLayoutManager(linearLayoutManager);

    // header
    View headView = LayoutInflater.from(getActivity()).inflate(R.layout.header, recyclerView, false);
    memberItem = headView.findViewById(R.id.loc_item_linear);
    avatarImage = headView.findViewById(R.id.user_image);
    userNameText = headView.findViewById(R.id.user_name);
    addressText = headView.findViewById(R.id.address);
    distanceText = headView.findViewById(R.id.distance_text);
    permissionTipView = headView.findViewById(R.id.user_image_mask);

    // footer
    View footViewLinear = View.inflate(getActivity(), R.layout.footer, null);
    addMemberButton = footViewLinear.findViewById(R.id.add_member);
    joinCircleButton = footViewLinear.findViewById(R.id.join_circle);
    shareButton = footViewLinear.findViewById(R.id.share_button);
    rateUsButton = footViewLinear.findViewById(R.id.rate_us_button);

    mapTypeButton.setOnClickListener(this);
    memberItem.setOnClickListener(this);
    refreshButton.setOnClickListener(this);
    joinCircleButton.setOnClickListener(this);
    shareButton.setOnClickListener(this);
    addMemberButton.setOnClickListener(this);

    memberAdapter = new MemberLocationAdapter(getActivity());
    SingleViewAdapter headerAdapter = new SingleViewAdapter(headView);
    SingleViewAdapter footerAdapter = new SingleViewAdapter(footViewLinear);
    concatAdapter = new ConcatAdapter();
    concatAdapter.addAdapter(headerAdapter);
    concatAdapter.addAdapter(memberAdapter);
    concatAdapter.addAdapter(footerAdapter);
    recyclerView.setAdapter(concatAdapter);

    // onCreate may already have loaded circle details before the views exist.
    if (groupDetails != null) {
      memberAdapter.setMembers(groupDetails.getGroupUsersInfo());
    }
    memberAdapter.setOnItemClickListener(new MemberLocationAdapter.OnMemberClickListener() {
      @Override public void onItemClick(GroupUserBean userBean) {
        try {
          openMemberDetail(userBean);
        } catch (Exception e) {
          e.printStackTrace();
          Logger.logError("onItemClick  ---> Exception = " + e.toString());
        }
      }
    });

    // 是否显示评分布局
    boolean rateUsShow =
        (Boolean) PrefsHelper.getValue(getActivity(), "pref_show_rate_us", true);
    if (rateUsShow) {
      rateUsButton.setOnClickListener(this);
      rateUsButton.setVisibility(View.VISIBLE);
    } else {
      rateUsButton.setVisibility(View.GONE);
    }
    // 长按标题时弹出解密后的提示文本
    TouchHelper.attachTouchListener(new Handler(), longPressView, null, new View.OnLongClickListener() {
      @Override public boolean onLongClick(View v) {
        try {
          ToastHelper.makeText(getActivity(), toastMessage, Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
          ignored.printStackTrace();
        }
        return false;
      }
    }, 15000L);

    if (currentUser != null) {
      userNameText.setText(currentUser.getUserName());
      loadAvatar(currentUser.getAvatarUrl());
    }
    updatePermissionTip();// 动态切换顶部状态栏的提示语和颜色
  }

  private void openCreateCircle(String from) {
    CreateCircleActivity.start(getActivity(), from);
  }

  /**
   * Shows host progress only while the fragment is visible, posts a refresh for the new circle,
   * and then applies the cached details. If DataManager still holds the old circle's details,
   * refreshGroupDetails logs the mismatch and leaves the map as it is.
   */
  public void switchGroup(GroupInfoBean groupInfo) {
    this.groupInfo = groupInfo;
    if (getUserVisibleHint()) {
      notifyHostShown();
    }
    syncShareState();
    RefreshLocationEvent refreshLocationEvent = new RefreshLocationEvent();
    refreshLocationEvent.setGroupInfo(this.groupInfo);
    EventBus.getDefault().post(refreshLocationEvent);
    EventLogger.logEvent(getActivity(), "main_pop_switch_circle");
    refreshGroupDetails();
  }

  public void showGuideTip() {
    // The add-member guide is meant for the owner of an auto-created circle and shows only while
    // consumeAddMemberGuide returns true. The sheet is expanded so the add-member button can be
    // seen; in every other case the find-device popup is shown.
    if (currentUser != null && groupInfo != null
        && groupInfo.isGroupAutoCreate()
        && TextUtils.equals(groupInfo.getGroupCreateUid(), currentUser.getUid())
        && GuideDialogs.consumeAddMemberGuide(getActivity())) {
      if (bottomSheetBehavior != null
          && bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
      }
      new GuideDialogs().showQuickFeaturePopup(getActivity(), addMemberButton);
    } else {
      new GuideDialogs().showFindDevicePopup(getActivity(), findDevicesButton);
    }
  }

  public void setProgressVisible(boolean progressVisible) {
    if (playServicesErrorView == null) {
      return;
    }
    // The mapping is inverted: passing true hides this view, and passing false shows it.
    playServicesErrorView.setVisibility(progressVisible ? View.GONE : View.VISIBLE);
  }

  @Override protected int getLayoutId() {
    return R.layout.fragment_map;
  }

  @Override protected void setupViews(View root, Bundle savedInstanceState) {
    bindViews(root);
    mapView = root.findViewById(R.id.map_view);
    // MapView requires its lifecycle calls to be forwarded; it is also resumed here, right after
    // creation.
    mapView.onCreate(savedInstanceState);
    mapView.onResume();

    try {
      // Initialisation happens before checkPlayServices asks for the map; a failure is only
      // logged.
      MapsInitializer.initialize(getActivity());
    } catch (Exception ignored) {
      ignored.printStackTrace();
      Logger.logError("MapsInitializer.initialize()  exception : " + ignored.toString());
    }
    checkPlayServices();

    RelativeLayout bottomLayout = root.findViewById(R.id.bottom_layout);
    CoordinatorLayout.LayoutParams layoutParams =
        (CoordinatorLayout.LayoutParams) bottomLayout.getLayoutParams();
    // Example: a 2000 px screen with 150 px items gives 2000 − 150 × 7 = 950 px for the sheet.
    layoutParams.height = DimenUtils.getScreenHeight(getActivity())
        - DimenUtils.getDefaultItemHeight(getActivity())
        * MAP_LAYOUT_OFFSET_ITEMS;
    bottomLayout.setLayoutParams(layoutParams);

    bottomSheetBehavior = BottomSheetBehavior.from(bottomLayout);
    // Switches the sheet to the opposite of its starting state. bottomSheetState is then recorded
    // as expanded in both cases.
    if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
      bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    } else {
      bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }
    bottomSheetState = BottomSheetBehavior.STATE_EXPANDED;
    bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
      @Override public void onStateChanged(View bottomSheet, int newState) {
        // Expanding the sheet hides the quick-action panel, and collapsing it shows the panel
        // again. Each action runs once per change, because bottomSheetState must hold the opposite
        // state first.
        if (BottomSheetBehavior.STATE_EXPANDED == newState
            && bottomSheetState == BottomSheetBehavior.STATE_COLLAPSED) {
          bottomSheetState = BottomSheetBehavior.STATE_EXPANDED;
          hideSheet();
        } else if (BottomSheetBehavior.STATE_COLLAPSED == newState
            && bottomSheetState == BottomSheetBehavior.STATE_EXPANDED) {
          bottomSheetState = BottomSheetBehavior.STATE_COLLAPSED;
          showSheet();
        }
      }

      @Override public void onSlide(View bottomSheet, float slideOffset) {
      }
    });

    if (GuideDialogs.shouldShowFindDeviceGuide(getActivity())) {
      new GuideDialogs().showFindDevicePopup(getActivity(), findDevicesButton);
    }
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      // Every case returns, so a view with an unlisted id does nothing.
      case R.id.emergency_button:
        startActivity(new Intent(getContext(), SendEmergencyAlarmActivity.class));
        EventLogger.logEvent(getContext(), "emergency_alert_button_click");
        return;
      case R.id.emergency_image:
        startActivity(new Intent(getContext(), SendLoveActivity.class));
        // Opening the love screen brings a count of 2 or more back to 1, which hides the red dot
        // on the next resume.
        if (getLoveBubbleCount() >= 2) {
          PrefsHelper.putValue(getContext(), "pref_int_love_red_bubble", 1);
        }
        EventLogger.logEvent(getContext(), "send_love_button_click");
        return;
      case R.id.remote_ring_button:
        startActivity(new Intent(getContext(), SendRemoteRingActivity.class));
        EventLogger.logEvent(getContext(), "remote_ring_button_click");
        return;
      case R.id.rate_us_button:
        EventLogger.logEvent(getActivity(), "main_menu_rate_us_click");
        new AppDialogs().showRateUsDialog(getActivity());
        return;
      case R.id.refresh_button:
        EventLogger.logEvent(getActivity(), "main_menu_refresh_click");
        startRefreshAnimation();
        RefreshLocationEvent refreshLocationEvent = new RefreshLocationEvent();
        refreshLocationEvent.setGroupInfo(groupInfo);
        EventBus.getDefault().post(refreshLocationEvent);
        return;
      case R.id.add_member:
        EventLogger.logEvent(getActivity(), "main_menu_add_member_click");
        addMember();
        return;
      case R.id.map_type_button:
        MapTypeSelector.getInstance().show(getActivity(), mapTypeButton);
        return;
      case R.id.find_devices_button:
        openFindDevices();
        return;
      case R.id.join_circle:
        EventLogger.logEvent(getActivity(), "main_menu_join_circle_click");
        openJoinCircle("main_menu");
        return;
      case R.id.share_button:
        EventLogger.logEvent(getActivity(), "main_menu_share_click");
        // Shares the app's store link as plain text.
        DialogHelper.shareText(getActivity(),
            "https://play.google.com/store/apps/details?id=family.locator.find.my.friends");
        return;
      case R.id.loc_item_linear:
        EventLogger.logEvent(getActivity(), "main_menu_member_click");
        // Builds a temporary member for the current user from the saved last location.
        // openMemberDetail opens the screen only when the user shares their location.
        GroupUserBean bean = new GroupUserBean();
        bean.setUserInfo(currentUser);
        LocationBean lastLocation = DataManager.getInstance(getActivity()).getLastLocation();
        bean.setLocation(lastLocation != null ? lastLocation.toString() : "");
        openMemberDetail(bean);
        return;
    }
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    currentUser = DataManager.getInstance(getActivity()).getUserInfo();
    // groupInfo is taken from the details when possible. If the details carry no circle, they are
    // dropped and DataManager's current circle is used, so the two fields never start out naming
    // different circles.
    groupDetails = DataManager.getInstance(getActivity()).getCurGroupDetails();
    if (groupDetails != null) {
      groupInfo = groupDetails.getGroupInfo();
    }
    if (groupInfo == null) {
      if (groupDetails != null) {
        groupDetails = null;
      }
      groupInfo = DataManager.getInstance(getActivity()).getCurGroupInfo();
    }
    // Decrypts the string resource with the key returned by CipherUtils.getCipherKeyFromJNI.
    toastMessage =
        StringDecryptor.decrypt(getString(R.string.msg_cipher_toast), CipherUtils.getCipherKeyFromJNI());
    registerMapTypeListener();
    // Asks for location settings as soon as the fragment is created.
    LocationHelper.requestLocationSettings(getActivity());
  }

  @Override public void onDestroy() {
    super.onDestroy();
    // Background matching is cancelled before the map and views are torn down.
    if (taskRunner != null) {
      taskRunner.cancelAll(true);
    }
    clearMarkers();
    if (mapView != null) {
      mapView.onDestroy();
    }
    if (refreshButton != null) {
      refreshButton.setOnClickListener(null);
    }
    if (addMemberButton != null) {
      addMemberButton.setOnClickListener(null);
    }
    if (joinCircleButton != null) {
      joinCircleButton.setOnClickListener(null);
    }
    if (shareButton != null) {
      shareButton.setOnClickListener(null);
    }
    if (rateUsButton != null) {
      rateUsButton.setOnClickListener(null);
    }
    if (findDevicesButton != null) {
      findDevicesButton.setOnClickListener(null);
    }
    if (mapTypeButton != null) {
      mapTypeButton.setOnClickListener(null);
    }
    if (sheetView != null) {
      sheetView.clearAnimation();
    }
    if (memberAdapter != null) {
      memberAdapter.setOnItemClickListener(null);
    }
    // Removes this fragment's listener from the MapTypeSelector singleton, so that map-type
    // changes no longer reach it.
    MapTypeSelector.getInstance().removeListener(mapTypeListener);
    stopRefreshAnimation();
    clearClickListeners();
  }

  @Override public void onLowMemory() {
    super.onLowMemory();
    if (mapView != null) {
      mapView.onLowMemory();
    }
  }

  @Override public void onMapReady(GoogleMap googleMap) {
    // Until this runs, every map method returns early because googleMap is null.
    this.googleMap = googleMap;
    setupMap();
  }

  @Override public void onPause() {
    super.onPause();

    if (mapView != null) {
      mapView.onPause();
    }
  }

  @Override public void onResume() {
    super.onResume();

    if (mapView != null) {
      mapView.onResume();
    }
    // The circle is re-resolved on every resume, which covers circle changes made on other
    // screens.
    resolveCurrentGroup();
    bubbleImage.setBubbleVisible(getLoveBubbleCount() >= 2);// 控制红点是否显示
  }

  @Override public void onStart() {
    super.onStart();
    if (mapView != null) {
      mapView.onStart();
    }
  }

  @Override public void onStop() {
    super.onStop();
    if (mapView != null) {
      mapView.onStop();
    }
  }

  /**
   * 设置下次恢复页面时使用的圈子
   * @param groupInfo
   */
  public void setPendingGroup(GroupInfoBean groupInfo) {
    this.pendingGroupInfo = groupInfo;
  }

  /** 刷新地图后台上传位置回调 */
  public void onLocationUploaded(final int raw) {
    // Handles a location upload result: dismisses host progress when visible and stops the refresh
    // spin. Only status 200 re-reads the circle details. The adapter check waits until bindViews
    // has run.
    Logger.logDebug("MapFragment ---> UploadLocationEvent()..."
        + "  raw = " + raw + "   mCurGroupDetails = " + groupDetails);
    if (getUserVisibleHint()) {
      requestLocationUpdate();
    }
    stopRefreshAnimation();
    if (raw == 200 && memberAdapter != null) {
      refreshGroupDetails();
    }
  }

  /**
   * Builds the header status in layers. The base text depends on sharing; a GPS-off message
   * replaces it when background permission is granted but location is off; a limited-permission
   * message replaces it when permission is missing. Example: sharing, permission denied, API 29+
   * gives the limited-location text in red, the location_permission_tip bar text, and no distance.
   */
  public void updatePermissionTip() {
    if (getActivity() == null || permissionTipView == null || addressText == null
        || distanceText == null || tipText == null) {
      return;
    }
    boolean isBgGranted = PermissionUtils.isBackgroundLocationGranted(getActivity());
    boolean isLocationOpen = LocationSettings.isLocationEnabled(getActivity());
    boolean isNotWifiConnected = !NetworkUtils.isWifiEnabled(getActivity());
    // The mask on the user's image shows whenever isWifiEnabled is false.
    if (isNotWifiConnected) {
      permissionTipView.setVisibility(View.VISIBLE);
    } else {
      permissionTipView.setVisibility(View.GONE);
    }
    // With no circle known, the user is treated as sharing.
    boolean isShare = groupInfo == null || groupInfo.isGroupShare();
    Logger.logDebug("updatePermissionTipUI()  isShare = " + isShare);
    if (isShare) {
      LocationBean locationBean = DataManager.getInstance(getActivity()).getLastLocation();
      String addressName = getString(R.string.location_updating);
      if (locationBean != null) {
        // 地址优先采用街道+城市，次取名称
        String street = (locationBean.getStreet() + " " + locationBean.getCity()).trim();
        if (TextUtils.isEmpty(street)) {
          street = locationBean.getName().trim();
        }
        addressName = street;
      }
      addressName = resolveLocationName(locationBean, addressName);
      addressText.setText(addressName);
      addressText.setTextColor(getResources().getColor(R.color.textColorSecondary));
      String distanceStr = CommonUtils.formatLastSeen(getActivity(), locationBean);
      distanceText.setText(distanceStr);
      distanceText.setVisibility(TextUtils.isEmpty(distanceStr) ? View.GONE : View.VISIBLE);
    } else {
      addressText.setText(getString(R.string.format_user_invisibled));
      // 文字颜色
      addressText.setTextColor(getResources().getColor(R.color.colorTemplateRed));
      // 隐藏距离文本
      distanceText.setVisibility(View.GONE);
    }
    if (isBgGranted && !isLocationOpen && isShare) {
      // 状态文字
      addressText.setText(getResources().getString(R.string.location_off_tip));
      tipText.setText(getResources().getString(R.string.turn_on_gps_tip));
      addressText.setTextColor(getResources().getColor(R.color.colorTemplateRed));
    }
    if (!isBgGranted && isShare) {
      addressText.setText(getResources().getString(R.string.location_limited_tip));
      // API level 29 and above get a separate message from older levels.
      if (Build.VERSION.SDK_INT > 28) {
        tipText.setText(getResources().getString(R.string.location_permission_tip));
      } else {
        tipText.setText(getResources().getString(R.string.background_location_tip));
      }
      addressText.setTextColor(getResources().getColor(R.color.colorTemplateRed));
    }
    // The distance stays hidden whenever permission or location services are missing, whatever the
    // earlier branches set.
    if (!isBgGranted || !isLocationOpen) {
      distanceText.setVisibility(View.GONE);
    }
  }

  public void updateRateUsVisibility() {
    // Reads the same preference as bindViews, defaulting to visible.
    boolean rateUsShow =
        (Boolean) PrefsHelper.getValue(getActivity(), "pref_show_rate_us", true);
    rateUsButton.setVisibility(rateUsShow ? View.VISIBLE : View.GONE);
  }

  public void updateUserInfo() {
    // Reloads the user from DataManager. When no user is stored, an empty URL is passed to
    // loadAvatar.
    currentUser = DataManager.getInstance(getActivity()).getUserInfo();
    String url = "";
    if (currentUser != null) {
      userNameText.setText(currentUser.getUserName());
      url = currentUser.getAvatarUrl();
    }
    loadAvatar(url);
  }
}
