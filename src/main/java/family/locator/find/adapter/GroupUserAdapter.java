/*
 * Binds a group's members to a RecyclerView, showing each member's name and avatar and sharing one
 * click listener across all rows. setUsers copies the given list into the adapter's own list and
 * redraws. toUidJson turns that same list into a JSON array of member uids, and isEmpty reports
 * whether any member is held.
 */
package family.locator.find.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import family.locator.find.R;
import family.locator.find.network.bean.GroupUserBean;
import family.locator.find.thirdparty.roundedimageview.RoundedImageView;
import family.locator.find.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class GroupUserAdapter extends RecyclerView.Adapter<GroupUserAdapter.GroupUserViewHolder> {
	private List<GroupUserBean> users;
	private View.OnClickListener itemClickListener;

	@Override
	public void onBindViewHolder(GroupUserViewHolder holder, int position) {
		// The same listener goes on every row and receives only the clicked view, not the position
		// or the member.
		holder.itemView.setOnClickListener(itemClickListener);
		holder.nameView.setText(users.get(position).getUserInfo().getUserName());
		ImageLoader.loadImage(holder.avatarView, users.get(position).getUserInfo().getAvatarUrl());
	}

	@NonNull
	@Override
	public GroupUserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_group_user, parent, false);
		return new GroupUserViewHolder(view);
	}

	public void setItemClickListener(View.OnClickListener listener) {
		itemClickListener = listener;
	}

	// Convert to the following format:
	// ["uid_1","uid_2",...,"uid_n"]
	public String toUidJson() {
		if (users == null) {
			return "[]";
		}

		// Quotes each uid as it is, with a comma before every entry but the first; for uids a and
		// b the result is ["a","b"], and an empty list gives [].
		StringBuilder json = new StringBuilder();
		json.append("[");
		for(int i = 0; i < users.size(); i++) {
			if (i != 0) {
				json.append(",");
			}
			json.append("\"").append(users.get(i).getUserInfo().getUid()).append("\"");
		}
		json.append("]");

		return json.toString();
	}

	public boolean isEmpty() {
		return (users == null || users.size() == 0);
	}

	/**
	 * Copies into the adapter's own list, so the caller's list can change afterwards without
	 * affecting the rows; null clears them.
	 */
	public void setUsers(List<GroupUserBean> users) {
		if (this.users == null) {
			this.users = new ArrayList<>();
		}
		this.users.clear();

		if (users != null) {
			this.users.addAll(users);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return (users == null ? 0 : users.size());
	}

	/**
	 * Looks up the avatar and name views once per created row.
	 */
	static class GroupUserViewHolder extends RecyclerView.ViewHolder {
		private RoundedImageView avatarView;
		private TextView nameView;

		public GroupUserViewHolder(View itemView) {
			super(itemView);

			avatarView = itemView.findViewById(R.id.avatar);
			nameView = itemView.findViewById(R.id.name);
		}
	}
}
