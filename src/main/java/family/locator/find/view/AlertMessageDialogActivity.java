/*
 * Shows a pop-up for an incoming sos, ring or love alert that is read from a JSON string in the
 * launching intent. It plays a looping Lottie animation, and for ring and sos it also starts a
 * looping sound on a background task; ring also vibrates. It fills in the sender's avatar and a
 * message for the alert type. Tapping OK stores the sender as the selected group user and opens
 * LocationDetailActivity with the alert type (and the love text and level), while cancel just
 * closes the pop-up. The shown and clicked pop-ups are logged as events for each type, and the
 * sound, vibration and pending sound task are stopped in onDestroy.
 */
package family.locator.find.view;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.google.gson.Gson;

import family.locator.find.R;
import family.locator.find.contacts.DataManager;
import family.locator.find.network.bean.GroupUserBean;
import family.locator.find.network.bean.LocationBean;
import family.locator.find.network.bean.UserBean;
import family.locator.find.thirdparty.roundedimageview.RoundedImageView;
import family.locator.find.util.CommonUtils;
import family.locator.find.util.EventLogger;
import family.locator.find.util.ImageLoader;
import family.locator.find.util.TaskExecutor;
import family.locator.find.util.UriUtils;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class AlertMessageDialogActivity extends AppCompatActivity implements View.OnClickListener {

	private TextView messageView;
	private LottieAnimationView animationView;
	private RoundedImageView avatarView;
	private String notificationType;
	private String loveText;
	private int loveLevel;
	private GroupUserBean groupUser;
	private Ringtone ringtone;
	private Runnable ringtoneTask;
	/**
	 * Written and read only under the activity's lock: releaseResources sets it, and the sound
	 * task checks it first, so the sound cannot start once the activity has released its
	 * resources.
	 */
	private boolean released;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alert_message_dialog);
		bindViews();
		handleIntent();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseResources();
		
		if (animationView != null) {
			animationView.cancelAnimation();
		}
	}

	/**
	 * 处理释放资源性操作
	 */
	private void releaseResources() {
		// Shares a lock with ringtoneTask, so a task that has not run yet sees released and plays
		// nothing.
		synchronized (this) {
			released = true;
			if (ringtone != null) {
				ringtone.stop();
			}
			CommonUtils.cancelVibration(this);
		}

		if (ringtoneTask != null) {
			// Asks TaskExecutor to drop the sound task; if the task runs anyway, the released flag
			// makes it return without playing.
			TaskExecutor.getInstance().cancel(ringtoneTask);
		}
	}

	private void handleIntent() {
		Intent intent = getIntent();
		if (intent == null) {
			return;
		}
		// Extract data from intent
		String notificationInfo = intent.getStringExtra("extra_notification_info");
		// Any exception from parsing or from a missing or mistyped key is only printed, and the
		// remaining setup steps are skipped.
		try {
			JSONObject infoJson = new JSONObject(notificationInfo);
			JSONObject aps = infoJson.getJSONObject("aps");
			notificationType = aps.getString("if_type");
			// Runs before the user fields are parsed, so the animation and sound still start if a
			// later key is missing.
			setupAnimation(notificationType);
			// Update UI
			Gson gson = new Gson();
			String locationInfoStr = aps.getString("if_user_location");
			UserBean userInfo = gson.fromJson(aps.getString("if_user_info"), UserBean.class);
			ImageLoader.loadImage(avatarView, userInfo.getAvatarUrl());
			LocationBean locationInfo = gson.fromJson(locationInfoStr, LocationBean.class);
			// GroupUserBean receives the raw location JSON text, not the parsed LocationBean.
			groupUser = new GroupUserBean(userInfo, locationInfoStr);
			String userName = userInfo.getUserName();
			// Gson returns null for empty or "null" location text; the sos message then shows an
			// empty street.
			String street = locationInfo == null ? "" : locationInfo.getStreet();
			// Any other type leaves the message view as the layout set it.
			switch (notificationType) {
				case "sos":
					messageView.setText(getString(R.string.intent_param_sos, userName, street));
					break;
				case "ring":
					messageView.setText(getString(R.string.intent_param_ring, userName));
					break;
				case "love":
					// The love text and level are kept in fields because onClick forwards them to
					// the detail screen.
					loveText = aps.getString("if_love_text");
					loveLevel = aps.getInt("if_love_level");
					messageView.setText(getString(R.string.intent_param_love, userName, loveText));
					break;
			}
			// Track
			trackPopup(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void bindViews() {
		messageView = findViewById(R.id.tv_alert_message);
		avatarView = findViewById(R.id.avatar_riv);
		animationView = findViewById(R.id.animation_lav);
		findViewById(R.id.ok_button).setOnClickListener(this);
		findViewById(R.id.cancel_tv).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ok_button) {
			Intent intent = new Intent(this, LocationDetailActivity.class);
			// The sender reaches the next screen through the shared DataManager, not through the
			// intent, so it must be set before startActivity.
			DataManager.getInstance(getApplicationContext()).setSelectedGroupUser(groupUser);
			intent.putExtra("extra_group_info", DataManager.getInstance(getApplicationContext()).getCurGroupInfo());
			intent.putExtra("extra_notification_type", notificationType);
			if (TextUtils.equals(notificationType, "love")) {
				intent.putExtra("extra_love_msg", loveText);
				intent.putExtra("extra_love_level", loveLevel);
			}
			trackPopup(true);
			startActivity(intent);
			finish();
		} else if (v.getId() == R.id.cancel_tv) {
			finish();
		}
	}

	/**
	 * Logs one event for each alert type, with a "_view" suffix when OK was tapped; for example,
	 * an sos pop-up logs emergency_alert_inapp_popup and a tap logs
	 * emergency_alert_inapp_popup_view. A null or unknown type logs nothing.
	 */
	private void trackPopup(boolean clicked) {
		if (notificationType == null) {
			return;
		}
		String type;
		switch (notificationType) {
			case "sos":
				type = clicked ? "emergency_alert_inapp_popup_view" : "emergency_alert_inapp_popup";
				EventLogger.logEvent(getApplicationContext(), type);
				break;
			case "ring":
				type = clicked ? "remote_ring_inapp_popup_view" : "remote_ring_inapp_popup";
				EventLogger.logEvent(getApplicationContext(), type);
				break;
			case "love":
				type = clicked ? "send_love_inapp_popup_view" : "send_love_inapp_popup";
				EventLogger.logEvent(getApplicationContext(), type);
				break;
		}
	}

	private void startRingtone(final boolean vibrate, final int drawableRawId) {
		// The task is kept in a field so releaseResources can cancel it.
		ringtoneTask = new Runnable() {
			@Override
			public void run() {
				synchronized (AlertMessageDialogActivity.this) {
					if (released) {
						return;
					}
					Uri uri = UriUtils.getResourceUri(AlertMessageDialogActivity.this, drawableRawId);
					ringtone = RingtoneManager.getRingtone(AlertMessageDialogActivity.this, uri);
					setRingtoneLooping(ringtone);
					ringtone.play();
					if (vibrate) {
						// 86400000 ms is 24 hours, so the vibration effectively lasts until
						// releaseResources cancels it.
						CommonUtils.vibrate(AlertMessageDialogActivity.this, 86400000L);
					}
				}
			}
		};
		TaskExecutor.getInstance().execute(ringtoneTask);
	}

	private void setRingtoneLooping(Ringtone ringtone) {
		// From API 28 Ringtone supports setLooping; older versions reach the private mLocalPlayer
		// MediaPlayer by reflection, and if that fails the exception is printed and the sound is
		// not set to loop.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			ringtone.setLooping(true);
		} else {
			try {
				Field flagField = Ringtone.class.getDeclaredField("mLocalPlayer");
				flagField.setAccessible(true);
				MediaPlayer mediaPlayer = (MediaPlayer) flagField.get(ringtone);
				if (mediaPlayer != null) {
					mediaPlayer.setLooping(true);
				}
			} catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only ring and sos start a sound; love and any other type just get the animation, and an
	 * unknown type plays with no animation set.
	 */
	private void setupAnimation(String notificationType) {
		switch (notificationType) {
			case "ring":
				animationView.setImageAssetsFolder("images_ring/");
				animationView.setAnimation(R.raw.ring_lottie);
				startRingtone(true, R.raw.ringtone_phone);
				break;
			case "sos":
				animationView.setImageAssetsFolder("images_sos/");
				animationView.setAnimation(R.raw.sos_lottie);
				startRingtone(false, R.raw.sos);
				break;
			case "love":
				animationView.setImageAssetsFolder("images_love/");
				animationView.setAnimation(R.raw.love_lottie);
				break;
			default:
				break;
		}
		// repeat forever
		animationView.setRepeatCount(-1);
		// The repeat count of -1 set above makes this loop until onDestroy cancels it.
		animationView.playAnimation();
	}

}
