/*
 * Lists a group's members with their arrive and leave notification settings for one place. Rows
 * show each member's name, avatar and two switches; the arrive and leave buttons send the toggled
 * pair of flags to the server through submitNotify. On a reply with ret 200 the local store is
 * updated and the rows are reloaded from NotificationDao. Each early exit and each onResponse
 * error also reloads the rows, putting the stored values back on the switches. The hosting
 * SwipeBackActivity shows a progress indicator while a request runs.
 */
package family.locator.find.adapter;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.yanzhenjie.nohttp.rest.Response;

import family.locator.find.R;
import family.locator.find.SwipeBackActivity;
import family.locator.find.contacts.DataManager;
import family.locator.find.database.NotificationDao;
import family.locator.find.http.callback.ResponseCallback;
import family.locator.find.http.request.HttpTask;
import family.locator.find.net.UpdateRegionNotifyCallback;
import family.locator.find.net.UpdateRegionNotifyRequest;
import family.locator.find.network.bean.BaseBean;
import family.locator.find.network.bean.MemberNotifyBean;
import family.locator.find.network.bean.UserBean;
import family.locator.find.thirdparty.circularimg.RoundImageView;
import family.locator.find.util.EventLogger;
import family.locator.find.util.NetworkUtils;
import toast.support.compat.widget.ToastHelper;

import java.util.ArrayList;
import java.util.List;

public class MemberNotifyAdapter extends BaseAdapter {
	private List<MemberNotifyBean> members;
	private String groupId = "";
	private String targetId = "";
	private SwipeBackActivity context;

	public MemberNotifyAdapter(SwipeBackActivity context, String groupId, String regionId) {
		this.context = context;
		this.groupId = groupId;
		this.targetId = regionId;
	}

	/**
	 * Takes the full desired pair of flags, so callers pass the unchanged flag as it is; an arrive
	 * tap for a member with in=true and out=false sends in=false and out=false.
	 */
	private void submitNotify(@NonNull MemberNotifyBean member, boolean regionPushIn, boolean regionPushOut) {
		// Each precondition failure shows a toast and reloads the rows from storage before
		// returning, so the rows keep showing the saved settings.
		if (!NetworkUtils.isNetworkConnected(context)) {
			ToastHelper.makeText(context, context.getString(R.string.network_not_connected), Toast.LENGTH_SHORT).show();

			refreshMembers();

			return;
		}

		UserBean currentUser = DataManager.getInstance(context).getUserInfo();
		String uid = (currentUser != null ? currentUser.getUid() : "");
		if (TextUtils.isEmpty(uid)) {
			ToastHelper.makeText(context, context.getString(R.string.need_log_in), Toast.LENGTH_SHORT).show();

			refreshMembers();

			return;
		}

		if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(targetId)) {
			ToastHelper.makeText(context, context.getString(R.string.request_failed), Toast.LENGTH_SHORT).show();

			refreshMembers();

			return;
		}

		// From here on the progress indicator is dismissed on both callback paths: in the finally
		// block of onMessage and at the end of onResponse.
		context.showProgress();

		UpdateRegionNotifyRequest.Builder builder = new UpdateRegionNotifyRequest.Builder()
				.setUid(uid)
				.setGid(groupId)
				.setRegionId(targetId)
				.setMemberUid(member.getUserInfo().getUid())
				.setRegionPushIn(regionPushIn)
				.setRegionPushOut(regionPushOut);
		HttpTask httpTask = builder.build();

		// Update the notification setting to server API.
		UpdateRegionNotifyCallback callback = new UpdateRegionNotifyCallback();
		callback.setListener(new ResponseCallback() {
			@Override
			public void onMessage(String body) {
				try {
					BaseBean baseBean = new Gson().fromJson(body, BaseBean.class);
					// Only ret 200 updates storage and reloads the rows; any other ret or a parse
					// failure just dismisses the progress and leaves the rows unchanged.
					if ((baseBean != null) && (baseBean.getRet() == 200)) {
						// Update local data.
						DataManager.getInstance(context).updateMemberNotify(member.getIdentityKey(), regionPushIn, regionPushOut);

						refreshMembers();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					context.dismissProgress();
				}
			}

			@Override
			public void onResponse(int errorCode, Response<String> response) {
				ToastHelper.makeText(context, context.getString(R.string.request_failed), Toast.LENGTH_SHORT).show();
				refreshMembers();

				context.dismissProgress();
			}
		});

		httpTask.execute(27, callback);
	}

	/**
	 * Replaces the list reference with the one NotificationDao returns, unlike setMembers, which
	 * copies into the adapter's own list.
	 */
	private void refreshMembers() {
		members = NotificationDao.getMemberNotifyConfigs(context, groupId, targetId);
		notifyDataSetChanged();
	}

	/**
	 * Copies into the adapter's own list so the caller's list can change afterwards; a null
	 * argument leaves zero rows.
	 */
	public void setMembers(List<MemberNotifyBean> members) {
		if (this.members == null) {
			this.members = new ArrayList<>();
		}
		this.members.clear();

		if (members != null) {
			this.members.addAll(members);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return members != null ? members.size() : 0;
	}

	@Override
	public Object getItem(int i) {
		// An index at or past the size returns null instead of throwing.
		return (members != null && members.size() > i) ? members.get(i) : null;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MemberViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item_member_notify, parent, false);
			holder = new MemberViewHolder();
			holder.avatarView = convertView.findViewById(R.id.avatar);
			holder.nameView = convertView.findViewById(R.id.name);
			holder.pushInSwitch = convertView.findViewById(R.id.push_in_switch2);
			holder.pushOutSwitch = convertView.findViewById(R.id.push_out_switch);
			holder.arriveButton = convertView.findViewById(R.id.btn_notify_arrive);
			holder.leaveButton = convertView.findViewById(R.id.btn_notify_leave);
			convertView.setTag(holder);
		} else {
			holder = (MemberViewHolder) convertView.getTag();
		}

		// Final so the click listeners below capture this row's member; they are replaced on every
		// bind, so a recycled row acts on the member it shows now.
		final MemberNotifyBean member = members.get(position);
		holder.nameView.setText(member.getUserInfo().getUserName());
		holder.pushInSwitch.setChecked(member.isRegionPushIn());
		holder.pushOutSwitch.setChecked(member.isRegionPushOut());
		// Load failures show the error drawable; the catch handles exceptions thrown while
		// building the Glide request and falls back to the same default avatar.
		try {
			RequestOptions options = new RequestOptions();
			options.placeholder(R.drawable.default_avatar_small);
			options.error(R.drawable.default_avatar_small);
			RequestBuilder<Drawable> builder = Glide.with(context).load(member.getUserInfo().getAvatarUrl());
			builder.apply(options);
			builder.into(holder.avatarView);
		} catch (Exception e) {
			e.printStackTrace();
			holder.avatarView.setImageResource(R.drawable.default_avatar_small);
		}
		holder.arriveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Flips only the arrive flag; the bean is not changed here and only shows new
				// values after refreshMembers reloads the list.
				submitNotify(member, !member.isRegionPushIn(), member.isRegionPushOut());
				// Log event
				Bundle params = new Bundle();
				// Logs the requested value rather than the server result, so the event is recorded
				// even when the request later fails.
				params.putBoolean("notify_on", !member.isRegionPushIn());
				EventLogger.logEventWithParams(context, "place_notify_arrive_switch_change", params);
			}
		});
		holder.leaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				submitNotify(member, member.isRegionPushIn(), !member.isRegionPushOut());
				// Log event
				Bundle params = new Bundle();
				params.putBoolean("notify_on", !member.isRegionPushOut());
				EventLogger.logEventWithParams(context, "place_notify_leave_switch_change", params);
			}
		});

		return convertView;
	}

	/**
	 * Caches the row's views so that getView only rebinds data on recycled rows.
	 */
	class MemberViewHolder {
		RoundImageView avatarView;
		TextView nameView;
		Switch pushInSwitch;
		Switch pushOutSwitch;
		Button arriveButton;
		Button leaveButton;
	}
}
