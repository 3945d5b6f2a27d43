/*
 * Turns a newly created invite link into a sent invitation for the share-menu option it was built
 * with. The message is formatted from the circle name, the activity's current inviteCode and the
 * link. It is then sent by SMS, through the system share sheet, or handed back to
 * ViewLocationActivity.sendInvitePush as a push. A link error shows a toast and hides the progress
 * that the activity showed before asking for the link.
 */
package family.locator.find.view;

import android.widget.Toast;

import family.locator.find.R;
import family.locator.find.network.bean.GroupInfoBean;
import family.locator.find.network.bean.UserBean;
import family.locator.find.util.DialogHelper;
import family.locator.find.util.EventLogger;
import family.locator.find.util.InviteLinks;

import toast.support.compat.widget.ToastHelper;

class InviteShareCallback implements InviteLinks.LinkCallback {
    final ViewLocationActivity activity;
    final GroupInfoBean group;
    final UserBean user;
    final String phoneNum, email;
    final int option;

    InviteShareCallback(ViewLocationActivity activity, GroupInfoBean group, int option, String phoneNum, UserBean user, String email) {
        this.activity = activity;
        this.group = group;
        this.option = option;
        this.phoneNum = phoneNum;
        this.user = user;
        this.email = email;
    }

    @Override
    public void onLinkCreated(String url) {
        // inviteCode is read from the activity when the link arrives, not when this callback was
        // built.
        String inviteMessage = activity.getString(R.string.invite_message, group.getGroupName(), activity.inviteCode, url);

        switch (option) {
            case R.id.tvAddHumans:
                EventLogger.logEvent(activity, "invite_request_send_sms_click");
                activity.dismissProgress();
                if (!DialogHelper.sendSms(activity, phoneNum, inviteMessage)) {
                    ToastHelper.makeText(activity, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tvAddPets:
                activity.dismissProgress();
                EventLogger.logEvent(activity, "invite_request_send_others_click");
                DialogHelper.shareText(activity, inviteMessage);
                break;
            // The push path leaves the progress up, because sendInvitePush hides it on its early
            // returns and its reply handler hides it once the server answers.
            case R.id.tvPush:
                EventLogger.logEvent(activity, "invite_request_send_push_click");

                activity.sendInvitePush(url, user.getUid(), group.getGroupId(), phoneNum, email);
                break;
        }
    }

    @Override
    public void onLinkError(String s) {
        ToastHelper.makeText(activity, R.string.share_error, Toast.LENGTH_SHORT).show();
        activity.dismissProgress();
    }
}
