/*
 * Lists every group stored by DataManager, sorted by id, with the group name, an avatars view, a
 * switch showing the group's battery-network-share flag, and a button that asks the server to
 * invert that flag. reloadGroups fills the shared groups list and redraws it. getView binds each
 * row and sends button taps to updateNetworkShare. That method checks connectivity and login,
 * sends the inverted flag, saves the groups returned by a 200 reply through DataManager, logs an
 * analytics event, and then reloads. Every path ends in reloadGroups, so the switch shows the
 * stored value, and the list is null until reloadGroups is first called.
 */
package family.locator.find.adapter;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.google.gson.Gson;
import com.yanzhenjie.nohttp.rest.Response;

import family.locator.find.R;
import family.locator.find.SwipeBackActivity;
import family.locator.find.contacts.DataManager;
import family.locator.find.http.callback.ResponseCallback;
import family.locator.find.http.request.HttpTask;
import family.locator.find.net.ShareNetworkStatusResponse;
import family.locator.find.net.UpdateBatteryNetShareRequest;
import family.locator.find.network.bean.GroupInfoBean;
import family.locator.find.network.bean.GroupsBean;
import family.locator.find.network.bean.UserBean;
import family.locator.find.thirdparty.ThreeAvatarsView;
import family.locator.find.util.CommonUtils;
import family.locator.find.util.EventLogger;
import family.locator.find.util.Logger;
import family.locator.find.util.NetworkUtils;

import java.util.ArrayList;

import org.json.JSONObject;

import toast.support.compat.widget.ToastHelper;

public class GroupNetworkShareAdapter extends BaseAdapter {

    /**
     * Host screen; it supplies the inflater, strings and toasts, and the
     * showProgress/dismissProgress pair around the request.
     */
    private SwipeBackActivity activity;
    /**
     * Rows on screen; created by the first reloadGroups and refilled in place afterwards.
     */
    private ArrayList<GroupInfoBean> groups;

    public GroupNetworkShareAdapter(SwipeBackActivity activity) {
        this.activity = activity;
    }

    /**
     * Both early returns still call reloadGroups, so rows are redrawn from stored data even when
     * nothing is sent.
     */
    private void updateNetworkShare(final GroupInfoBean groupInfo) {
        // check net
        boolean connected = NetworkUtils.isNetworkConnected(activity);
        if (!connected) {
            ToastHelper.makeText(activity, activity.getString(R.string.check_network), Toast.LENGTH_SHORT).show();
            reloadGroups();
            return;
        }

        UserBean user = DataManager.getInstance(activity).getUserInfo();
        // A null user turns into an empty id, so the isEmpty check below rejects a missing user
        // and a blank uid alike.
        String userId = user != null ? user.getUid() : "";
        // check user id
        if (TextUtils.isEmpty(userId)) {
            ToastHelper.makeText(activity, activity.getString(R.string.need_login), Toast.LENGTH_SHORT).show();
            reloadGroups();
            return;
        }

        // Shown only once both checks pass; each callback path below calls dismissProgress.
        activity.showProgress();

        // do request
        UpdateBatteryNetShareRequest.Builder builder = new UpdateBatteryNetShareRequest.Builder();
        builder.setUid(userId);
        builder.setGid(groupInfo.getGroupId());
        // Requests the inverse of the stored flag, e.g. a row currently sharing (true) is sent
        // false.
        builder.setGroupBatteryNetworkShare(!groupInfo.isGroupBatteryNetworkShare());
        HttpTask task = builder.build();
        ShareNetworkStatusResponse response = new ShareNetworkStatusResponse();
        response.setListener(new ResponseCallback() {
            @Override
            public void onMessage(String body) {
                try {
                    // parse json
                    JSONObject json_object = new JSONObject(body);
                    // A malformed body or a missing or non-integer "ret" throws JSONException here
                    // and goes to the catch block.
                    int ret = json_object.getInt("ret");
                    if (ret == 200) {
                        Gson gson = new Gson();
                        GroupsBean groupsBean = gson.fromJson(body, GroupsBean.class);
                        // Saves the groups carried in the reply; the reloadGroups in finally reads
                        // them back, so the switch reflects them.
                        DataManager.getInstance(activity).saveGroups(groupsBean.getData());
                        // logevent
                        Bundle bundle = new Bundle();
                        // Uses the same negation as the request: if groupInfo still holds the
                        // value read at tap time, a row that was off logs "open" and one that was
                        // on logs "close". The event is logged only after a 200 reply.
                        String value = !groupInfo.isGroupBatteryNetworkShare() ? "open" : "close";
                        bundle.putString("status", value);
                        EventLogger.logEventWithParams(activity, "power_internet_share_switch_change", bundle);
                    } else {
                        // The finally block below runs after this branch too, so dismissProgress
                        // and reloadGroups are called once here and once there.
                        activity.dismissProgress();
                        ToastHelper.makeText(activity, activity.getString(R.string.share_network_error), Toast.LENGTH_SHORT).show();
                        reloadGroups();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.logError("Exception : " + e.toString());
                    ToastHelper.makeText(activity, activity.getString(R.string.share_network_error), Toast.LENGTH_SHORT).show();
                } finally {
                    activity.dismissProgress();
                    reloadGroups();
                }
            }

            @Override
            public void onResponse(int what, Response<String> response) {
                // error
                ToastHelper.makeText(activity, activity.getString(R.string.share_network_error), Toast.LENGTH_SHORT).show();
                activity.dismissProgress();
                reloadGroups();
            }
        });

        // All three group-setting adapters tag their tasks with this same sign.
        task.setCancelSign("ConfigCircleShare");
        task.execute(12, response);
    }

    /**
     * Leaves an empty list when DataManager has no groups; notifyDataSetChanged triggers a rebind
     * in both cases.
     */
    public void reloadGroups() {
        if (null == groups) {
            groups = new ArrayList<>();
        }
        groups.clear();
        ArrayList<GroupInfoBean> tempGroups = DataManager.getInstance(activity).getAllGroups();
        if (null != tempGroups && tempGroups.size() > 0) {
            // sort by id
            CommonUtils.sortGroupsById(tempGroups);
            groups.addAll(tempGroups);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Zero until reloadGroups creates the list, so getView is not called while groups is null.
        return null != groups ? groups.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // The position must be within range, or ArrayList.get throws IndexOutOfBoundsException.
        return null != groups ? groups.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it does not stay with a group when the sort changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // Reuses the same row layout as the battery-notify adapter; new rows are inflated once and
        // keep their holder in the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_battery_notify, parent, false);
            holder = new ViewHolder();
            holder.nameView = convertView.findViewById(R.id.name_text);
            holder.switchView = convertView.findViewById(R.id.switch_compat);
            holder.button = convertView.findViewById(R.id.button);
            holder.avatarsView = convertView.findViewById(R.id.three_avatars_view);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final GroupInfoBean groupInfo = groups.get(position);

        holder.switchView.setChecked(groupInfo.isGroupBatteryNetworkShare());
        holder.nameView.setText(groupInfo.getGroupName());

        // A fresh listener is set on each bind, so a recycled row's button acts on the group now
        // shown at this position.
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateNetworkShare(groupInfo);
            }
        });
        holder.avatarsView.setGroupId(groupInfo.getGroupId());

        return convertView;
    }

    /**
     * Caches the child views of one inflated row, so lookups happen once per row.
     */
    class ViewHolder {
        TextView nameView;
        SwitchCompat switchView;
        Button button;
        ThreeAvatarsView avatarsView;
    }
}
