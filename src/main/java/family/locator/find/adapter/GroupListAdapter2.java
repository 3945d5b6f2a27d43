/*
 * Lists all groups the user belongs to and opens a group's member details when its details text is
 * tapped. refreshGroups loads the groups from DataManager, sorts them by id and redraws. Each row
 * shows the name, hands the group id to the avatar view, and highlights the row whose id equals
 * DataManager's current group. A tap first notifies the optional OnGroupClickListener and then
 * starts GroupMemberDetailsActivity with the group under "extra_group_info".
 */
package family.locator.find.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import family.locator.find.R;
import family.locator.find.contacts.DataManager;
import family.locator.find.network.bean.GroupInfoBean;
import family.locator.find.thirdparty.ThreeAvatarsView;
import family.locator.find.util.CommonUtils;
import family.locator.find.view.GroupMemberDetailsActivity;

import java.util.ArrayList;

public class GroupListAdapter2 extends BaseAdapter {
	private ArrayList<GroupInfoBean> groups;
	private OnGroupClickListener groupClickListener;
	private Activity activity;

	public GroupListAdapter2(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Any exception from building or starting the intent is printed and swallowed, so a failed
	 * launch leaves the screen as it is.
	 */
	private void openGroupDetails(GroupInfoBean groupInfo) {
		try {
			Intent intent = new Intent(activity, GroupMemberDetailsActivity.class);
			intent.putExtra("extra_group_info", groupInfo);
			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setClickListener(OnGroupClickListener listener) {
		groupClickListener = listener;
	}

	/**
	 * Reuses one list across refreshes; a null or empty result from DataManager leaves zero rows
	 * after the clear.
	 */
	public void refreshGroups() {
		if (groups == null) {
			groups = new ArrayList<>();
		}
		groups.clear();

		ArrayList<GroupInfoBean> groupList = DataManager.getInstance(activity).getAllGroups();
		if ((groupList != null) && (groupList.size() > 0)) {
			CommonUtils.sortGroupsById(groupList);
			groups.addAll(groupList);
		}

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (groups != null ? groups.size() : 0);
	}

	@Override
	public Object getItem(int position) {
		return (groups != null ? groups.get(position) : null);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GroupViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.list_item_group, parent, false);
			holder = new GroupViewHolder();
			holder.nameView = convertView.findViewById(R.id.group_name);
			holder.detailsView = convertView.findViewById(R.id.group_details);
			holder.avatarsView = convertView.findViewById(R.id.avatars);
			convertView.setTag(holder);
		} else {
			holder = (GroupViewHolder) convertView.getTag();
		}

		GroupInfoBean group = groups.get(position);
		holder.nameView.setText(group.getGroupName());
		// A new listener is set on every bind, so a recycled row opens the group it shows now, not
		// the one it was first built for.
		holder.detailsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (groupClickListener != null) {
					groupClickListener.onGroupClick();
				}
				openGroupDetails(group);
			}
		});
		holder.avatarsView.setGroupId(group.getGroupId());
		// Both branches set a colour on every bind, so a recycled row that was highlighted is
		// reset to white; this reads DataManager's current group once per row.
		convertView.setBackgroundColor(group.getGroupId().equals(DataManager.getInstance(activity).getCurGroupInfo().getGroupId()) ? activity.getColor(R.color.color_currentSelectedGroupName) : Color.WHITE);

		return convertView;
	}

	/**
	 * Fired before the details screen opens and carries no argument, so a listener learns nothing
	 * about which group was tapped.
	 */
	public interface OnGroupClickListener {
		void onGroupClick();
	}

	class GroupViewHolder {
		TextView nameView;
		TextView detailsView;
		ThreeAvatarsView avatarsView;
	}
}
