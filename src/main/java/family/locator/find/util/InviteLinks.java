/*
 * Builds Firebase short dynamic links: one carries invite details as query parameters, the other
 * is a plain app link. parseInviteLink reads the invite details back out of a link. Both builders
 * use the same domain prefix and platform parameters, and both report through LinkCallback:
 * onLinkCreated with the short link, or onLinkError with a fixed message. Creation is
 * asynchronous, so the callback fires later from the task listeners, never before the method
 * returns.
 */
package family.locator.find.util;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

import java.util.HashMap;
import java.util.Map;

public class InviteLinks {
    public interface LinkCallback {
        void onLinkCreated(String url);
        void onLinkError(String message);
    }

    /**
     * Each value goes through Uri.encode, so spaces or ampersands cannot break the query. For
     * example, a group name "A&B" is sent as "A%26B", and parseInviteLink gets "A&B" back.
     */
    public static void createInviteLink(String inviteCode, String groupName, String inviterName, LinkCallback callback) {
        FirebaseDynamicLinks fd = FirebaseDynamicLinks.getInstance();
        fd.createDynamicLink()
                .setLink(Uri.parse("https://app.example/index?invite_code="+ Uri.encode(inviteCode)+"&invite_group_name="+Uri.encode(groupName)+ "&inviter_name="+Uri.encode(inviterName)))
                .setDomainUriPrefix("https://links.example")
                .setAndroidParameters(
                        new DynamicLink.AndroidParameters.Builder()
                                .build())
                .setIosParameters(
                        new DynamicLink.IosParameters.Builder("YOUR_IOS_BUNDLE_ID")
                                .setAppStoreId("YOUR_APP_STORE_ID")
                                .build())
                .buildShortDynamicLink()
                .addOnCompleteListener(new OnCompleteListener<ShortDynamicLink>() {
                    @Override
                    public void onComplete(@NonNull Task<ShortDynamicLink> task) {
                        // A successful task with no result or no short link still reports success,
                        // with an empty string as the URL.
                        if (task.isSuccessful()) {
                            Uri shortLink = null;
                            if(task.getResult() != null){
                                shortLink = task.getResult().getShortLink();
                            }
                            String generatedLink = "";
                            if(shortLink != null){
                                generatedLink = shortLink.toString();
                            }
                            callback.onLinkCreated(generatedLink);
                            Logger.logDebug("generatedLink:"+generatedLink);
                        } else if (task.isCanceled()) {
                            callback.onLinkError("Failed to generate url");
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                callback.onLinkError("Failed to generate url");
            }
        });
    }

    /**
     * Same request and callback handling as createInviteLink, but the deep link has no query
     * parameters, so parsing it gives a map of three null values.
     */
    public static void createAppLink(LinkCallback callback) {
        FirebaseDynamicLinks fd = FirebaseDynamicLinks.getInstance();
        fd.createDynamicLink()
                .setLink(Uri.parse("https://app.example/index"))
                .setDomainUriPrefix("https://links.example")
                .setAndroidParameters(
                        new DynamicLink.AndroidParameters.Builder()
                                .build())
                .setIosParameters(
                        new DynamicLink.IosParameters.Builder("YOUR_IOS_BUNDLE_ID")
                                .setAppStoreId("YOUR_APP_STORE_ID")
                                .build())
                .buildShortDynamicLink()
                .addOnCompleteListener(new OnCompleteListener<ShortDynamicLink>() {
                    @Override
                    public void onComplete(@NonNull Task<ShortDynamicLink> task) {
                        if (task.isSuccessful()) {
                            Uri shortLink = null;
                            if(task.getResult() != null){
                                shortLink = task.getResult().getShortLink();
                            }
                            String generatedLink = "";
                            if(shortLink != null){
                                generatedLink = shortLink.toString();
                            }
                            callback.onLinkCreated(generatedLink);
                            Logger.logDebug("generatedLink:"+generatedLink);
                        } else if (task.isCanceled()) {
                            callback.onLinkError("Failed to generate url");
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                callback.onLinkError("Failed to generate url");
            }
        });
    }

    /**
     * Query values come back decoded. The group name is read from invite_group_name but stored
     * under group_name. A missing parameter is stored as null, so the map always holds exactly
     * these three keys.
     */
    public static Map<String, String> parseInviteLink(String dynamicLink) {
        Uri uri = Uri.parse(dynamicLink);
        Map<String, String> result = new HashMap<>();
        String code = uri.getQueryParameter("invite_code");
        String name = uri.getQueryParameter("invite_group_name");
        String inviterName =  uri.getQueryParameter("inviter_name");
        result.put("invite_code", code);
        result.put("group_name", name);
        result.put("inviter_name", inviterName);
        return result;
    }
}
