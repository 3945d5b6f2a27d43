/*
 * Stand-in for com.google.firebase.dynamiclinks.PendingDynamicLinkData
 * (firebase-dynamic-links): real dynamic links are resolved by Firebase's servers, which no
 * machine here reaches. The deep link a dynamic link opened (see FirebaseDynamicLinks).
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class PendingDynamicLinkData {
    private final Uri link;

    PendingDynamicLinkData(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }
}
