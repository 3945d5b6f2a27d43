/*
 * Receives geofence transition broadcasts from Play services and reports each enter or exit to the
 * server with the stored user's uid. A fence is not reported when it belongs to a known group
 * whose sharing is off. onReceive filters the event and each triggering fence, then hands the
 * fence id and transition to sendGeofenceEvent, which builds a CheckDestinationRequest. Regions
 * are looked up by the fence request id, which GeofenceManager sets from the region id.
 */
package family.locator.find.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

import family.locator.find.util.Logger;
import family.locator.find.network.bean.GroupInfoBean;
import family.locator.find.network.bean.RegionBean;
import family.locator.find.network.bean.UserBean;
import family.locator.find.contacts.DataManager;
import family.locator.find.database.NotificationDao;
import family.locator.find.net.CheckDestinationRequest;
import family.locator.find.net.GeofencePushResponse;

import java.util.ArrayList;
import java.util.List;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // fromIntent returns null when the intent carries no geofencing data, so such
            // broadcasts are dropped.
            GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
            if (geofencingEvent == null) {
                return;
            }
            if (geofencingEvent.hasError()) {
                Logger.logError("GeofenceBroadcastReceiver  error msg : " + GeofenceStatusCodes.getStatusCodeString(geofencingEvent.getErrorCode()));
                return;
            }

            int geofenceToTransition = geofencingEvent.getGeofenceTransition();
            // Test that the reported transition was of interest.
            if (geofenceToTransition == Geofence.GEOFENCE_TRANSITION_ENTER || geofenceToTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                // Groups are read once per broadcast and shared by every fence in the loop below.
                ArrayList<GroupInfoBean> groups = DataManager.getInstance(context).getAllGroups();

                // Get the geofences that were triggered. A single event can trigger multiple geofences.
                List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
                if (triggeringGeofences == null) {
                    return;
                }
                for (Geofence fence : triggeringGeofences) {
                    String fenceId = fence.getRequestId();
                    // A fence with no stored region, or an empty or null group list, skips the
                    // sharing check and is still reported.
                    RegionBean region = NotificationDao.getRegion(context, fenceId);
                    if (region != null && groups != null && groups.size() > 0) {
                        GroupInfoBean groupInfo = region.getGroupInfo();
                        // A region without a group or group id is likewise reported without any
                        // sharing check.
                        if (groupInfo != null && !TextUtils.isEmpty(groupInfo.getGroupId())) {
                            // Only the first group with the region's id decides; no match means skip.
                            boolean isUnShare = true;
                            for (GroupInfoBean group : groups) {
                                if (TextUtils.equals(group.getGroupId(), groupInfo.getGroupId())) {
                                    isUnShare = !group.isGroupShare();
                                    break;
                                }
                            }
                            if (isUnShare) {
                                continue;
                            }
                        }
                    }
                    sendGeofenceEvent(context, fenceId, geofenceToTransition);
                }
            }
        } catch (Exception e) {
            // Any exception from lookup or sending ends this broadcast and is only printed, so the
            // receiver does not crash the app.
            e.printStackTrace();
        }
    }

    /**
     * Sends one region transition. It returns early when there is no stored user uid or the fence
     * id is empty, because the request needs both.
     */
    private void sendGeofenceEvent(Context context, String fenceId, int status) {
        String uid;
        UserBean user = DataManager.getInstance(context).getUserInfo();
        uid = user != null ? user.getUid() : "";
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(fenceId)) {
            return;
        }

        // ENTER maps to "in" and EXIT to "out". onReceive only passes those two, so the empty
        // default is not reached from there.
        String type = "";
        if (status == Geofence.GEOFENCE_TRANSITION_ENTER) {
            type = "in";
        } else if (status == Geofence.GEOFENCE_TRANSITION_EXIT) {
            type = "out";
        }

        CheckDestinationRequest.Builder builder = new CheckDestinationRequest.Builder();
        builder.setUid(uid);
        builder.setRegionId(fenceId);
        builder.setType(type);

        builder.build().execute(23, new GeofencePushResponse());
    }
}
