/*
 * Shows the members of a group in a RecyclerView, leaving out the signed-in user, with each
 * member's sharing status, address or last-seen text, battery, network and avatar. setMembers
 * filters the list against DataManager's user and redraws. onBindViewHolder passes each member to
 * MemberViewHolder.bind, which picks one of three display states. The paused state applies when
 * the member does not share with the group. Otherwise the member's location permission decides
 * between a live location and a location-off notice. Clicks on a row's permission view are passed
 * to the OnMemberClickListener set by the host.
 */
package family.locator.find.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import family.locator.find.R;
import family.locator.find.contacts.DataManager;
import family.locator.find.network.bean.GroupUserBean;
import family.locator.find.network.bean.LocationBean;
import family.locator.find.network.bean.RegionBean;
import family.locator.find.network.bean.UserBean;
import family.locator.find.thirdparty.BatteryView;
import family.locator.find.thirdparty.circularimg.RoundImageView;
import family.locator.find.util.CommonUtils;
import family.locator.find.util.EventLogger;
import family.locator.find.util.NetworkUtils;
import family.locator.find.helper.permission.PermissionUtils;
import family.locator.find.util.TimeUtils;

import java.util.ArrayList;

public class MemberLocationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives the member whose row was tapped; only the permission view in each row triggers it.
     */
    public interface OnMemberClickListener {
        void onItemClick(GroupUserBean groupUser);
    }

    private ArrayList<GroupUserBean> members;
    private final Context context;
    /**
     * May be null, in which case clicks only log.
     */
    private OnMemberClickListener listener;

    public MemberLocationAdapter(Context context) {
        this.context = context;
    }

    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_member_location_item, parent, false);
        return new MemberViewHolder(view);
    }

    public void setMembers(ArrayList<GroupUserBean> members) {
        try {
            if (this.members == null) {
                this.members = new ArrayList<>();
            }

            // clear old members
            this.members.clear();

            // add new members except for user
            UserBean userBean = DataManager.getInstance(context).getUserInfo();
            // Members whose uid equals the signed-in user's are skipped. If no user is stored, the
            // list ends empty even when members are given.
            if (members != null && userBean != null) {
                for (GroupUserBean groupUser : members) {
                    if (!TextUtils.equals(userBean.getUid(), groupUser.getUserInfo().getUid())) {
                        this.members.add(groupUser);
                    }
                }
            }
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setOnItemClickListener(OnMemberClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return members != null ? members.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        GroupUserBean groupUser = this.members.get(i);

        // bind data to view
        if (viewHolder instanceof MemberViewHolder) {
            ((MemberViewHolder) viewHolder).bind(groupUser);
        }
    }

    class MemberViewHolder extends RecyclerView.ViewHolder {
        RoundImageView avatar;
        TextView nameView;
        TextView statusView;
        TextView addressView;
        BatteryView batteryView;
        ImageView networkIcon;
        View permissionView;

        public MemberViewHolder(View itemView) {
            super(itemView);

            avatar = itemView.findViewById(R.id.iv_member_avatar);
            nameView = itemView.findViewById(R.id.tv_member_name);
            statusView = itemView.findViewById(R.id.tv_status);
            addressView = itemView.findViewById(R.id.tv_location_info);
            batteryView = itemView.findViewById(R.id.iv_battery);
            networkIcon = itemView.findViewById(R.id.iv_network);
            permissionView = itemView.findViewById(R.id.iv_permission);
        }

        /**
         * Whether at least 10 minutes have passed since the given upload timestamp (in seconds).
         */
        private boolean isLocationStale(long uploadTimestamp) {

            // A timestamp of zero or less is replaced by the current time, so the difference is 0
            // and the location counts as fresh. For example, an upload 700 seconds ago gives diff
            // 700, which is at least 600, so it is stale.
            long t = uploadTimestamp;
            if (t <= 0) {
                t = TimeUtils.currentTimeSeconds();
            }
            long diff = TimeUtils.currentTimeSeconds() - t;

            return (diff >= (10 * 60));
        }

        private void setIconOrHide(ImageView icon, int iconResource) {
            // A negative resource, such as the -1 passed when sharing is off, hides the icon
            // instead of setting an image.
            if (iconResource < 0) {
                icon.setVisibility(View.GONE);
            } else {
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(iconResource);
            }
        }

        public void bind(GroupUserBean groupUser) {
            final UserBean userInfo = groupUser.getUserInfo();
            nameView.setText(userInfo.getUserName());

            String status = "";
            String address = "";
            LocationBean location = groupUser.getLocation();
            if (location != null) {
                // Street and city are joined and trimmed, falling back to the trimmed place name
                // when both are blank. For example, an empty street and city "Paris" give "
                // Paris", which trims to "Paris".
                address = location.getStreet() + " " + location.getCity();
                address = address.trim();
                if (TextUtils.isEmpty(address)) {
                    address = location.getName().trim();
                }
            }

            // Computed before the branches; it is shown only in the always-permission case.
            String locationInfo = CommonUtils.formatLastSeen(context, location);

            // A member who does not share with the group shows only the paused text, and the
            // address line is cleared.
            if (!userInfo.isGroupShare()) {
                status = context.getString(R.string.location_paused);
                statusView.setTextColor(context.getColor(R.color.tab_text_color));
                address = "";
            } else if (PermissionUtils.isAlwaysState(userInfo.getLocationAuthStatus())) {
                statusView.setTextColor(context.getColor(R.color.shilan02));

                // With always permission, the status line shows the address, or a loading text
                // when there is none. The second line then shows the last-seen text instead of the
                // address.
                status = address;
                if (TextUtils.isEmpty(status)) {
                    status = context.getString(R.string.loading_location);
                }

                RegionBean region = groupUser.getNearbyRegion();
                if (region != null) {
                    String regionName = region.getRegionName();

                    // near by location
                    status = context.getString(R.string.status_nearby_location, regionName, status);
                }
                address = locationInfo;
            } else {
                status = context.getString(R.string.common_location_is_off);
                statusView.setTextColor(context.getColor(R.color.tab_text_color));
                address = "";
            }
            statusView.setText(status);
            addressView.setText(address);
            // The address line is hidden whenever it ends up empty, which is always the case in
            // the paused and location-off states.
            addressView.setVisibility(TextUtils.isEmpty(address) ? View.GONE : View.VISIBLE);

            // battery and network
            if (userInfo.isGroupShare() && userInfo.isGroupBatteryNetworkShare()) {
                batteryView.setVisibility(View.VISIBLE);
                batteryView.setBatteryLevel(isLocationStale(userInfo.getUploadTimestamp()),
                        userInfo.getBattery(), userInfo.isCharging());

                setIconOrHide(networkIcon, NetworkUtils.getNetworkIcon(userInfo.getNetworkStatus()));
            } else {
                batteryView.setVisibility(View.GONE);
                setIconOrHide(networkIcon, -1);
            }

            // bind avatar
            try {
                RequestOptions requestOptions = new RequestOptions();
                // The default avatar covers both loading and load errors; the catch falls back to
                // it if building the request throws.
                requestOptions.placeholder(R.drawable.common_ic_default_avatar);
                requestOptions.error(R.drawable.common_ic_default_avatar);

                RequestBuilder<Drawable> requestBuilder = Glide.with(context).load(
                        userInfo.getAvatarUrl());
                requestBuilder.apply(requestOptions);
                requestBuilder.into(avatar);
            } catch (Exception e) {
                e.printStackTrace();
                avatar.setImageResource(R.drawable.common_ic_default_avatar);
            }

            // click view
            permissionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The event is logged only when the member lacks always permission, but the
                    // listener is notified in every case.
                    if (!PermissionUtils.isAlwaysState(userInfo.getLocationAuthStatus())) {
                        EventLogger.logEvent(context, "permission_off_text_dialog_show");
                    }

                    if (listener != null) {
                        listener.onItemClick(groupUser);
                    }
                }
            });
        }
    }
}
