/*
 * Receives the outcome of creating an invite link for ViewLocationActivity and delivers the invite
 * by the channel the user picked. On success it builds the share text from the group name, the
 * activity's invite code and the short link, then sends by push, SMS or a share sheet. On failure
 * it shows a toast and closes the progress dialog.
 */
package family.locator.find.view;

import android.widget.Toast;

import family.locator.find.util.DialogHelper;
import family.locator.find.util.EventLogger;
import family.locator.find.util.InviteLinks;
import family.locator.find.network.bean.GroupInfoBean;
import family.locator.find.R;
import family.locator.find.network.bean.UserBean;

import toast.support.compat.widget.ToastHelper;

class InviteSendCallback implements InviteLinks.LinkCallback {

    /**
     * Values captured when the invite was requested and used once the link arrives; option selects
     * the channel.
     */
    final ViewLocationActivity activity;
    final GroupInfoBean currentGroup;
    final int option;
    final String extraPhone;
    final UserBean user;
    final String extraEmail;

    InviteSendCallback(ViewLocationActivity activity, GroupInfoBean currentGroup, int option, String extraPhone, UserBean user, String extraEmail) {
        this.activity = activity;
        this.currentGroup = currentGroup;
        this.option = option;
        this.extraPhone = extraPhone;
        this.user = user;
        this.extraEmail = extraEmail;
    }

    @Override
    public void onLinkCreated(String shortLink) {
        // Built once for the SMS and share paths; the push path sends the short link instead.
        final String text = activity.getString(R.string.msg_invite_share_text, currentGroup.getGroupName(), activity.inviteCode, shortLink);
        // option is the id of the chosen menu entry: push, SMS or other apps
        switch (option) {
            // Push keeps the progress dialog open; sendInvitePush or its response listener
            // closes it.
            case R.id.tvPush:
                EventLogger.logEvent(activity, "invite_request_send_push_click");
                activity.sendInvitePush(shortLink, user.getUid(), currentGroup.getGroupId(), extraPhone, extraEmail);
                break;
            case R.id.tvAddHumans:
                EventLogger.logEvent(activity, "invite_request_send_sms_click");
                // The dialog closes before handing off to the SMS app.
                activity.dismissProgress();
                // A false result from sendSms means the message was not handed off, so a failure
                // toast is shown.
                if (!DialogHelper.sendSms(activity, extraPhone, text)) {
                    ToastHelper.makeText(activity, R.string.message_send_failed, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tvAddPets:
                activity.dismissProgress();
                EventLogger.logEvent(activity, "invite_request_send_others_click");
                DialogHelper.shareText(activity, text);
                break;
            // An unknown option sends nothing.
            default:
                break;
        }
    }

    @Override
    public void onLinkError(String longLink) {
        // The long link passed in is not used; the user only sees a toast.
        ToastHelper.makeText(activity, R.string.msg_create_link_failed, Toast.LENGTH_SHORT).show();
        activity.dismissProgress();
    }
}
