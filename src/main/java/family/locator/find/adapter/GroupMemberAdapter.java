/*
 * Fills a list view with the members of one group, showing each member's avatar, name and an
 * address line, and lets the user remove a member. setMembers supplies the rows and getView
 * renders them. In select mode each row shows a tappable icon that opens a confirmation dialog.
 * Confirming sends a delete request for that member's uid against the groupId given at
 * construction. When the server answers with group data, the adapter posts a refresh event, clears
 * the member's stored notification, calls the update listener and replaces its rows with the
 * member list the server returned.
 */
package family.locator.find.adapter;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.yanzhenjie.nohttp.rest.Response;

import org.greenrobot.eventbus.EventBus;

import toast.support.compat.widget.ToastHelper;
import family.locator.find.R;
import family.locator.find.SwipeBackActivity;
import family.locator.find.contacts.DataManager;
import family.locator.find.event.RequestAllGroupDetailsEvent;
import family.locator.find.net.DeleteCircleMemberRequest;
import family.locator.find.net.DeleteCircleMemberResponse;
import family.locator.find.http.callback.ResponseCallback;
import family.locator.find.http.request.HttpTask;
import family.locator.find.network.bean.GroupDetailsBean;
import family.locator.find.network.bean.GroupUserBean;
import family.locator.find.network.bean.LocationBean;
import family.locator.find.network.bean.UserBean;
import family.locator.find.thirdparty.circularimg.RoundImageView;
import family.locator.find.helper.permission.PermissionUtils;
import family.locator.find.util.Logger;
import family.locator.find.util.NetworkUtils;

import java.util.ArrayList;

public class GroupMemberAdapter extends BaseAdapter {
    /**
     * Rows of the list, held as the exact list passed to setMembers. Until then it is null, and
     * getCount reports 0 rows.
     */
    private ArrayList<GroupUserBean> members;
    private SwipeBackActivity context;
    /**
     * Group id sent as the gid of each delete request and also used to clear the removed member's
     * stored notification.
     */
    private String groupId = "";
    private OnUpdateListener updateListener;
    /**
     * When true, each row shows the delete icon; setSelectMode redraws the list so the change
     * shows at once.
     */
    private boolean selectMode;

    public GroupMemberAdapter(SwipeBackActivity context, String groupId) {
        this.context = context;
        this.groupId = groupId;
    }

    private void showDeleteConfirm(String uid) {
        View root = View.inflate(context, R.layout.dialog_delete_to_member, null);
        if (root == null) {
            return;
        }
        // The dialog is neither cancelable nor dismissed by an outside touch, so only its two
        // buttons close it; the yes button closes it before starting the deletion.
        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.Dialog).setView(root).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        root.findViewById(R.id.dialog_button_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        root.findViewById(R.id.dialog_button_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                deleteMember(uid);
            }
        });
    }

    /**
     * Sends the request to remove uid from the group. It gives up early with a toast when there is
     * no network or the signed-in user's own uid is empty, because the request carries both the
     * caller's uid and the target's.
     */
    private void deleteMember(final String uid) {
        if (!NetworkUtils.isNetworkConnected(context)) {
            ToastHelper.makeText(context, context.getString(R.string.network_is_unavailable), Toast.LENGTH_SHORT).show();
            return;
        }
        UserBean user = DataManager.getInstance(context).getUserInfo();
        String myUid = "";
        if (user != null) {
            myUid = user.getUid();
        }
        if (TextUtils.isEmpty(myUid)) {
            Logger.logError("empty!!!");
            ToastHelper.makeText(context, context.getString(R.string.network_request_error_msg), Toast.LENGTH_SHORT).show();
            return;
        }
        // The progress shown here is hidden by the finally block of onMessage or by onResponse,
        // whichever callback runs.
        context.showProgress();
        DeleteCircleMemberRequest.DeleteCircleMemberBuilder builder = new DeleteCircleMemberRequest.DeleteCircleMemberBuilder();
        builder.setUid(myUid);
        builder.setGid(groupId);
        builder.setDelUid(uid);
        HttpTask request = builder.build();
        DeleteCircleMemberResponse deleteCircleMemberResponse = new DeleteCircleMemberResponse();
        deleteCircleMemberResponse.setListener(new ResponseCallback() {
            @Override
            public void onMessage(String message) {
                try {
                    // The reply is parsed as group details. A parse failure or a null bean falls
                    // into the catch below and shows the generic network error.
                    GroupDetailsBean bean = new Gson().fromJson(message, GroupDetailsBean.class);
                    if (bean.getRet() != 200) {
                        // Ret 40103 gets its own message saying the group does not exist; any
                        // other non-200 code shows the generic error.
                        if (40103 == bean.getRet()) {
                            ToastHelper.makeText(context, context.getString(R.string.circle_is_not_exist),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            ToastHelper.makeText(context, context.getString(R.string.Toast_Network_Error),
                                    Toast.LENGTH_SHORT).show();
                        }
                        // Returning inside the try still runs the finally block, so the progress
                        // is dismissed on this path too.
                        return;
                    }
                    GroupDetailsBean.GroupDetailsData grouData = bean.getData();
                    if (grouData != null) {
                        // On success the steps run in this order: ask other screens to reload
                        // group details, drop the removed member's notification, tell the
                        // listener, then swap in the member list returned by the server, which
                        // redraws this list.
                        EventBus.getDefault().post(new RequestAllGroupDetailsEvent());
                        DataManager.getInstance(context).removeGroupMemberNotify(groupId, uid);
                        if (updateListener != null) {
                            updateListener.onUpdated();
                        }
                        setMembers(grouData.getGroupUsersInfo());
                    } else {
                        ToastHelper.makeText(context, context.getString(R.string.Toast_Network_Error),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.makeText(context, context.getString(R.string.Toast_Network_Error), Toast.LENGTH_SHORT).show();
                } finally {
                    context.dismissProgress();
                }
            }

            @Override
            public void onResponse(int errorCode, Response<String> response) {
                try {
                    ToastHelper.makeText(context, context.getString(R.string.Toast_Network_Error), Toast.LENGTH_SHORT).show();
                    context.dismissProgress();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Tags the request with a cancel sign so it can be cancelled by that name.
        request.setCancelSign("DeleteMember");
        request.execute(12, deleteCircleMemberResponse);
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    /**
     * Replaces the rows with the given list and triggers a redraw; passing null empties the view.
     */
    public void setMembers(ArrayList<GroupUserBean> members) {
        this.members = members;
        notifyDataSetChanged();
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        notifyDataSetChanged();
    }

    public void setUpdateListener(OnUpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    @Override
    public int getCount() {
        return members != null ? members.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        // Returns null while no list is set; otherwise an out-of-range index throws, as
        // ArrayList.get does.
        return members != null ? members.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        // Row views are recycled. A new view is inflated only when none is passed in, and its
        // holder is stored as the tag so later binds skip the lookups.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_place_group_member, viewGroup, false);
            holder = new ViewHolder();
            holder.avatar = view.findViewById(R.id.circle_avatar);
            holder.checkBox = view.findViewById(R.id.group_check_box);
            holder.nameText = view.findViewById(R.id.circle_name);
            holder.addressText = view.findViewById(R.id.circle_member_address);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        if (selectMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        GroupUserBean bean = members.get(i);
        UserBean user = bean.getUserInfo();
        holder.nameText.setText(user.getUserName());
        LocationBean location = bean.getLocation();
        // The address starts as "name street" from the member's last location, or as empty if the
        // member has none.
        String address = "";
        if (location != null) {
            address = location.getName() + " " + location.getStreet();
        }
        // Status messages take priority over the address. Sharing turned off wins first, then
        // location permission not set to always, as judged by PermissionUtils.isAlwaysState.
        if (!user.isGroupShare()) {
            address = context.getString(R.string.circle_member_group_share_off);
        } else if (!PermissionUtils.isAlwaysState(user.getLocationAuthStatus())) {
            address = context.getString(R.string.circle_member_location_auth_not_all_time);
        }
        // A lone space is what remains when name and street are both empty, so it is treated the
        // same as no address.
        if (TextUtils.isEmpty(address) || TextUtils.equals(address, " ")) {
            address = context.getString(R.string.not_found_address);
        }
        holder.addressText.setText(address);
        // The listener is set again on every bind, so a recycled row deletes the member it now
        // shows, not the one it showed before.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteConfirm(user.getUid());
            }
        });
        try {
            // Glide shows the default avatar while loading and when the load fails; if setting up
            // the load throws, the default is set directly.
            RequestOptions options = new RequestOptions();
            options.placeholder(R.drawable.map_avatar).error(R.drawable
                    .map_avatar);
            RequestBuilder<Drawable> builder = Glide.with(context).load(user.getAvatarUrl());
            builder.apply(options).into(holder.avatar);
        } catch (Exception e) {
            e.printStackTrace();
            holder.avatar.setImageResource(R.drawable.map_avatar);
        }

        return view;
    }

    class ViewHolder {
        RoundImageView avatar;
        TextView nameText;
        ImageView checkBox;
        TextView addressText;
    }

    public interface OnUpdateListener {

        void onUpdated();
    }
}
