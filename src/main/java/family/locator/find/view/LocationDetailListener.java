/*
 * Receives the result of creating a location sharing link for LocationDetailActivity. On success
 * it opens a share dialog with the link in the share text and closes the progress dialog. On
 * failure it shows a toast, closes the dialog and calls the activity's checkPermissionOff.
 */
package family.locator.find.view;

import android.widget.Toast;

import family.locator.find.util.DialogHelper;
import family.locator.find.R;
import family.locator.find.util.InviteLinks;

import toast.support.compat.widget.ToastHelper;

class LocationDetailListener implements InviteLinks.LinkCallback {

    final LocationDetailActivity activity;

    LocationDetailListener(LocationDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLinkCreated(String shortLink) {
        DialogHelper.shareText(activity, activity.getString(R.string.view_location_share_text, shortLink));
        activity.dismissProgress();
    }

    @Override
    public void onLinkError(String longLink) {
        ToastHelper.makeText(activity, R.string.msg_create_link_failed, Toast.LENGTH_SHORT).show();
        activity.dismissProgress();
        activity.checkPermissionOff();
    }

}
