package family.locator.find.view;

import android.widget.Toast;

import family.locator.find.common.BitmapShareHelper;
import family.locator.find.common.DynamicLinks;

import pc05.pc01.pc01.pc01.aa03;

/**
 * Handles the share link for LocationDetailActivity: shares the short link as formatted text or
 * reports the failure.
 */
class LocationDetailListener implements DynamicLinks.DynamicLinkListener {

    final LocationDetailActivity activity;

    LocationDetailListener(LocationDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLinkCreated(String shortLink) {
        BitmapShareHelper.shareText(activity, activity.getString(2131821133, shortLink));
        activity.dismissProgress();
    }

    @Override
    public void onLinkFailed(String longLink) {
        aa03.makeText(activity, 2131820922, Toast.LENGTH_SHORT).show();
        activity.dismissProgress();
        // Runs after the progress dialog is dismissed, so the activity can react once the link has
        // failed.
        activity.onInviteLinkFailed();
    }

}
