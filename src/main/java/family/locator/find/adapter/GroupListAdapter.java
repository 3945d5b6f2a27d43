/*
 * Shows the user's groups as rows with a name, member avatars and a delete button that appears
 * only in edit mode. Rows come from DataManager through refresh or after a successful delete, and
 * each reload replaces the whole list. Deleting is a chain: the row's button opens a confirmation
 * dialog, whose delete button calls deleteGroup. deleteGroup checks the network and the user id,
 * sends a quit-circle request and, on success, saves the server's new group list, reloads the rows
 * and posts RequestAllPlacesEvent. The hosting SwipeBackActivity supplies the progress indicator
 * that wraps the request.
 */
package family.locator.find.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;

import family.locator.find.R;
import family.locator.find.SwipeBackActivity;
import family.locator.find.contacts.DataManager;
import family.locator.find.event.RequestAllPlacesEvent;
import family.locator.find.http.callback.ResponseCallback;
import family.locator.find.http.request.HttpTask;
import family.locator.find.net.QuitCircleRequest;
import family.locator.find.net.QuitCircleResponse;
import family.locator.find.network.bean.GroupInfoBean;
import family.locator.find.network.bean.GroupsBean;
import family.locator.find.network.bean.UserBean;
import family.locator.find.thirdparty.ThreeAvatarsView;
import family.locator.find.util.CommonUtils;
import family.locator.find.util.NetworkUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import toast.support.compat.widget.ToastHelper;

public class GroupListAdapter extends BaseAdapter {

    private ArrayList<GroupInfoBean> groups;
    private SwipeBackActivity activity;
    /**
     * When true, every row shows its delete button; setEditMode redraws all rows to apply it.
     */
    private boolean editMode;

    public GroupListAdapter(SwipeBackActivity activity) {
        this.activity = activity;
    }

    private void deleteGroup(final GroupInfoBean group) {
        // network
        if (!NetworkUtils.isNetworkConnected(activity)) {
            ToastHelper.makeText(activity, activity.getString(R.string.network_consume_sms_error), Toast.LENGTH_SHORT).show();
            return;
        }

        // uid
        UserBean userInfo = DataManager.getInstance(activity).getUserInfo();
        // A missing user counts as an empty uid, so both cases stop with the same toast before any
        // request is sent.
        String uid = userInfo != null ? userInfo.getUid() : "";
        if (TextUtils.isEmpty(uid)) {
            ToastHelper.makeText(activity, activity.getString(R.string.friend_permission_not_grant), Toast.LENGTH_SHORT).show();
            return;
        }

        // send request
        activity.showProgress();
        QuitCircleRequest.QuitCircleBuilder builder = new QuitCircleRequest.QuitCircleBuilder();
        builder.setUid(uid);
        builder.setGid(group.getGroupId());
        HttpTask task = builder.build();
        QuitCircleResponse listener = new QuitCircleResponse();
        // Two callbacks handle the result: onMessage parses the body, and onResponse only shows
        // the delete error.
        listener.setListener(new ResponseCallback() {
            @Override
            public void onMessage(String response) {
                try {
                    JSONObject root = new JSONObject(response);
                    // The body must contain an integer "ret". A missing key or bad JSON throws,
                    // which is reported below as a delete error.
                    int ret = root.getInt("ret");
                    if (ret == 200) {
                        Gson gson = new Gson();
                        // On success the full body is parsed as GroupsBean, and its data is taken
                        // as the user's remaining groups.
                        GroupsBean bean = gson.fromJson(response, GroupsBean.class);
                        GroupInfoBean current = DataManager.getInstance(activity).getCurGroupInfo();
                        // If the deleted group is the one currently selected, its cached details
                        // are cleared first, so nothing keeps pointing at a group the user has
                        // left.
                        if (current != null && TextUtils.equals(group.getGroupId(), current.getGroupId())) {
                            DataManager.getInstance(activity).setCurGroupDetails(null);
                        }
                        DataManager.getInstance(activity).saveGroups(bean.getData());

                        DataManager.getInstance(activity).removeGroupNotify(group.getGroupId());

                        // Rows are reloaded from DataManager after saving, so the list shows the
                        // server's result rather than a local removal.
                        setGroups(DataManager.getInstance(activity).getAllGroups());

                        // post RequestAllPlacesEvent
                        EventBus.getDefault().post(new RequestAllPlacesEvent());
                    } else {
                        activity.dismissProgress();

                        // show an error message
                        ToastHelper.makeText(activity, activity.getString(R.string.error_delete_friend), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    // show an error message
                    ToastHelper.makeText(activity, activity.getString(R.string.error_delete_friend), Toast.LENGTH_SHORT).show();
                } finally {
                    // Runs whether the result is success, an error code or an exception, so the
                    // progress indicator is always closed here.
                    activity.dismissProgress();
                }
            }

            @Override
            public void onResponse(int what, com.yanzhenjie.nohttp.rest.Response<String> response) {
                try {
                    activity.dismissProgress();

                    // show an error message
                    ToastHelper.makeText(activity, activity.getString(R.string.error_delete_friend), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The tag "DeleteGroup" marks this request for cancellation; it runs with what code 10.
        task.setCancelSign("DeleteGroup");
        task.execute(10, listener);
    }

    private void showDeleteDialog(final GroupInfoBean group) {
        final View dialog = View.inflate(activity, R.layout.dialog_delete, null);
        // If inflation yields null, no dialog is shown and nothing is deleted.
        if (dialog == null) {
            return;
        }

        final AlertDialog dialogInstance = new AlertDialog.Builder(activity,
                R.style.DialogTheme)
                .setView(dialog)
                .create();
        dialogInstance.setCanceledOnTouchOutside(false);
        // The dialog cannot be dismissed by tapping outside or pressing back, so it closes only
        // through its two buttons.
        dialogInstance.setCancelable(false);
        dialogInstance.show();

        // CANCEL button
        dialog.findViewById(R.id.tv_cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogInstance.dismiss();
                    }
                });

        // DELETE button
        dialog.findViewById(R.id.tv_delete).setOnClickListener(
                new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The dialog is dismissed before the request starts; deleteGroup
                                // can still stop early on a network or uid check.
                                dialogInstance.dismiss();
                                deleteGroup(group);
                            }
                        });
    }

    private void setGroups(ArrayList<GroupInfoBean> groups) {
        if (this.groups == null) {
            this.groups = new ArrayList<>();
        }

        // clear old list
        this.groups.clear();

        // add new list
        if (groups != null && groups.size() > 0) {
            // The incoming list is passed to CommonUtils.sortGroupsById before its items are
            // copied. Null or empty input leaves the adapter empty.
            CommonUtils.sortGroupsById(groups);

            this.groups.addAll(groups);
        }
        notifyDataSetChanged();
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    public void refresh() {
        // Replaces all rows with DataManager's current groups.
        setGroups(DataManager.getInstance(activity).getAllGroups());
    }

    @Override
    public int getCount() {
        return groups != null ? groups.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return groups != null ? groups.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids change whenever the list is reloaded.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.view_group_item, parent, false);
            viewHolder = new GroupViewHolder();
            viewHolder.deleteButton = convertView.findViewById(R.id.image_delete);
            viewHolder.nameView = convertView.findViewById(R.id.tv_group_name);
            viewHolder.avatarsView = convertView.findViewById(R.id.three_avatars);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (GroupViewHolder) convertView.getTag();
        }

        // delete button
        if (editMode) {
            viewHolder.deleteButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.deleteButton.setVisibility(View.GONE);
        }

        // bind data
        final GroupInfoBean groupInfo = groups.get(position);
        viewHolder.nameView.setText(groupInfo.getGroupName());
        // Set again on each bind because the row may be recycled from another group; the listener
        // captures this row's group for the dialog.
        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog(groupInfo);
            }
        });

        // update member avatars
        viewHolder.avatarsView.setGroupId(groupInfo.getGroupId());

        return convertView;
    }

    class GroupViewHolder {
        ImageView deleteButton;
        TextView nameView;
        ThreeAvatarsView avatarsView;
    }
}
