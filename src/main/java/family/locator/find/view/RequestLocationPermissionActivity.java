/*
 * Onboarding screen that asks for location permission, including background access, and then
 * always moves on to CreateCircleTutorialActivity while finishing itself. The grant view runs
 * checkAndRequestPermission, which skips straight ahead if background location is already granted
 * and otherwise requests through LocationDialogHelper with the shared permissionCallback. The
 * callback retries via a refusal dialog when access was granted without background location, opens
 * location settings when location is off, and on denial records a permanent denial in preferences.
 * The skip view, back press and the result for request code 1001 all lead to the tutorial as well.
 */
package family.locator.find.view;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import family.locator.find.R;
import family.locator.find.SwipeBackActivity;
import family.locator.find.location.LocationSettings;
import family.locator.find.util.EventLogger;
import family.locator.find.util.LocationDialogHelper;
import family.locator.find.util.PrefsHelper;
import family.locator.find.helper.permission.PermissionUtils;
import com.permissionx.guolindev.callback.RequestCallback;

public class RequestLocationPermissionActivity extends SwipeBackActivity implements View.OnClickListener {
	
	private View grantButton;
	private View skipButton;
	
	/**
	 * Shared by the first request and the refusal-dialog retry, so a retry's outcome comes back to
	 * this same logic.
	 */
	private final RequestCallback permissionCallback = (allGranted, grantedPermissions, deniedPermissions) -> {
		if (allGranted) {
			// allGranted can be true without background location, so that case goes back to the
			// refusal dialog instead of moving on.
			if (!PermissionUtils.isBackgroundLocationGranted(getApplicationContext())) {
				requestPermissionAgain();
			} else {
				EventLogger.logEvent(getApplicationContext(), "location_guide_page_got");
				if (!LocationSettings.isLocationEnabled(getApplicationContext())) {
					// Returns without opening the tutorial, so this screen stays open while
					// location settings are shown.
					LocationSettings.openLocationSettings(this);
					return;
				}
				openCreateCircleTutorial();
			}
		} else {
			EventLogger.logEvent(getApplicationContext(), "location_guide_page_denied");
			if (PermissionUtils.hasPermanentlyDenied(this, deniedPermissions)) {
				EventLogger.logEvent(getApplicationContext(),"location_guide_page_never_remind");
				// Stores the permanent-denial flag under this key in preferences.
				PrefsHelper.savePermission(getApplicationContext(), "pre_location_denied_key", true);
			}

			// Stays on this screen only when background location is the single denied permission,
			// e.g. denied [ACCESS_BACKGROUND_LOCATION] stays, while any other single denial or two
			// or more denials go to the tutorial.
			if (!(deniedPermissions.size() == 1
					&& TextUtils.equals(deniedPermissions.get(0), Manifest.permission.ACCESS_BACKGROUND_LOCATION))) {
				openCreateCircleTutorial();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_request_location_permission);
		
		initViews();
		EventLogger.logEvent(getApplicationContext(), "location_guide_page");
	}
	
	private void initViews() {
		skipButton = findViewById(R.id.tv_skip);
		grantButton = findViewById(R.id.tv_grant);
		
		skipButton.setOnClickListener(this);
		grantButton.setOnClickListener(this);
	}
	
	/**
	 * Finishing here means back from the tutorial does not return to this screen.
	 */
	private void openCreateCircleTutorial() {
		startActivity(new Intent(this, CreateCircleTutorialActivity.class));
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (skipButton != null) {
			skipButton.setOnClickListener(null);
		}
		if (grantButton != null) {
			grantButton.setOnClickListener(null);
		}
	}
	
	/**
	 * Already having background location skips both the dialog and the callback.
	 */
	private void checkAndRequestPermission() {
		// 已授权则直接进入下一页
		if (PermissionUtils.isBackgroundLocationGranted(this)) {
			openCreateCircleTutorial();
			return;
		}
		
		LocationDialogHelper helper = new LocationDialogHelper();
		helper.requestLocationPermission(this, permissionCallback);
	}
	
	private void requestPermissionAgain() {
		LocationDialogHelper helper = new LocationDialogHelper();
		helper.showRefuseDialog(this, permissionCallback);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only request code 1001 is handled; it logs whether location is now on and opens the
		// tutorial either way.
		if (requestCode == 1001) {
			if (LocationSettings.isLocationEnabled(getApplicationContext())) {
				EventLogger.logEvent(getApplicationContext(), "location_guide_page_gps_got");
			} else {
				EventLogger.logEvent(getApplicationContext(), "location_guide_page_gps_not");
			}
			openCreateCircleTutorial();
		}
	}
	
	@Override
	public void onBackPressed() {
		// After the default back handling runs, the tutorial is opened too, so back also moves
		// onboarding forward.
		super.onBackPressed();
		openCreateCircleTutorial();
	}
	
	@Override
	public void onClick(View v) {
		// Skip moves on without asking; grant logs a click and starts the permission flow.
		switch (v.getId()) {
			case R.id.tv_skip: {
				openCreateCircleTutorial();
				break;
			}
			case R.id.tv_grant: {
				EventLogger.logEvent(getApplicationContext(), "location_guide_page_click");
				checkAndRequestPermission();
				break;
			}
			default: {
				break;
			}
		}
	}
}
