/*
 * Receives the result of InviteLinks.createAppLink, started from
 * LocationDetailActivity.checkPermissionOff. On success it shows the link inside a message asking
 * the member to turn the permission on. On error it toasts a network error and shows the
 * permission-off dialog again. Both paths dismiss the progress shown before the request.
 */
package family.locator.find.view;

import android.widget.Toast;

import family.locator.find.R;
import family.locator.find.util.DialogHelper;
import family.locator.find.util.InviteLinks;

import toast.support.compat.widget.ToastHelper;

class PermissionCallback implements InviteLinks.LinkCallback {
    final LocationDetailActivity activity;

    PermissionCallback(LocationDetailActivity a) {
        activity = a;
    }

    @Override
    public void onLinkCreated(String link) {
        String desc = activity.getString(R.string.txt_please_open_permission, link);
        DialogHelper.showMessage(activity, desc);
        activity.dismissProgress();
    }

    @Override
    public void onLinkError(String error) {
        ToastHelper.makeText(activity, R.string.network_exception, Toast.LENGTH_SHORT).show();
        activity.dismissProgress();
        activity.checkPermissionOff();
    }
}
