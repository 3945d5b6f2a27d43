/*
 * Shows groups in a chooser list, one row per group with its name and up to two member avatars,
 * and checks the row whose group id matches the selected group. setGroups copies the incoming list
 * into the adapter's own list, sorts it and asks the list to redraw. getView reads that copy by
 * position and pulls each group's cached member details from DataManager while binding. The
 * selection is compared by group id at bind time only, so changing it through setSelectedGroup
 * shows after the next redraw.
 */
package family.locator.find.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import family.locator.find.R;
import family.locator.find.contacts.DataManager;
import family.locator.find.network.bean.GroupDetailsBean;
import family.locator.find.network.bean.GroupInfoBean;
import family.locator.find.network.bean.GroupUserBean;
import family.locator.find.thirdparty.ThreeAvatarsView;
import family.locator.find.util.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GroupChooserAdapter extends BaseAdapter {
	private ArrayList<GroupInfoBean> groups;
	private GroupInfoBean selectedGroup;
	private Context context;

	public GroupChooserAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Falls back to the logged-in user's own avatar with a count of one when no details or no
	 * members are cached for the group; otherwise it passes the avatars of the two earliest
	 * joiners plus the full member count.
	 */
	private void loadAvatars(ThreeAvatarsView view, String gid) {
		GroupDetailsBean.GroupDetailsData groupDetails = DataManager.getInstance(context).getGroupDetails(gid);
		if (groupDetails == null) {
			// Display the current logged user profile.
			view.setAvatars(Collections.singletonList(DataManager.getInstance(context).getUserInfo().getAvatarUrl()), 1);

			return;
		}

		List<GroupUserBean> users = groupDetails.getGroupUsersInfo();
		if (users == null || users.isEmpty()) {
			// Display the current logged user profile.
			view.setAvatars(Collections.singletonList(DataManager.getInstance(context).getUserInfo().getAvatarUrl()), 1);

			return;
		}

		// Order the users by join time.
		Collections.sort(users, (u1, u2) -> Long.compare(u1.getUserInfo().getJoinGroupTime(), u2.getUserInfo().getJoinGroupTime()));

		List<String> avatars = new ArrayList<>();
		// Caps the avatar list at two entries, while the count passed alongside stays the full
		// member total.
		for(int i = 0; i < users.size() && i < 2; i++) {
			avatars.add(users.get(i).getUserInfo().getAvatarUrl());
		}

		view.setAvatars(avatars, users.size());
	}

	public GroupInfoBean getSelectedGroup() {
		return selectedGroup;
	}

	public void setSelectedGroup(GroupInfoBean groupInfo) {
		selectedGroup = groupInfo;
	}

	/**
	 * Keeps one list of its own and copies into it, so later changes to the caller's list don't
	 * reach the rows; a null argument leaves zero rows.
	 */
	public void setGroups(ArrayList<GroupInfoBean> groups) {
		if (this.groups == null) {
			this.groups = new ArrayList<>();
		}
		this.groups.clear();

		if (groups != null) {
			this.groups.addAll(groups);
		}
		// Sorted after copying, so row order follows CommonUtils' id ordering rather than the
		// order the caller passed.
		CommonUtils.sortGroupsById(this.groups);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (groups != null ? groups.size() : 0);
	}

	@Override
	public Object getItem(int position) {
		return (groups != null ? groups.get(position) : 0);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChooserViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item_group_chooser, parent, false);
			holder = new ChooserViewHolder();
			holder.nameView = convertView.findViewById(R.id.name);
			holder.avatarsView = convertView.findViewById(R.id.avatars);
			convertView.setTag(holder);
		} else {
			holder = (ChooserViewHolder) convertView.getTag();
		}

		GroupInfoBean group = groups.get(position);
		holder.nameView.setText(group.getGroupName());
		loadAvatars(holder.avatarsView, group.getGroupId());

		// Compared by id rather than by object, so a GroupInfoBean fetched again for the same
		// group still shows as checked.
		boolean selected = ((selectedGroup != null) && TextUtils.equals(selectedGroup.getGroupId(), group.getGroupId()));
		holder.avatarsView.setChecked(selected);

		return convertView;
	}

	/**
	 * Caches the row's child views in the row's tag so recycled rows skip findViewById.
	 */
	class ChooserViewHolder {
		TextView nameView;
		ThreeAvatarsView avatarsView;
	}
}
