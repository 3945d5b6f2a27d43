/*
 * Carries one push message's fields as a Parcelable, so it can travel in an Intent under
 * EXTRA_PUSH_DATA. Each KEY_ constant names the data key for the field in the same position; there
 * are fifteen of each. writeToParcel and the Parcel constructor must keep the same field order.
 * CREATOR rebuilds objects through that constructor.
 */
package family.locator.find.common.firebase.push;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One FCM data message: the group-push fields (read from notification-tray extras in
 * SplashActivity) and the update/promotion-window fields (read in MyFirebaseMessagingService).
 * The keys are the FCM data keys, as plain names like the "body" key the service reads.
 */
public class PushData implements Parcelable {

    public static final String EXTRA_PUSH_DATA = "extra_push_data";

    public static final String KEY_TITLE = "title";
    public static final String KEY_BODY = "body";
    public static final String KEY_TYPE = "type";
    public static final String KEY_SENDER_ID = "sender_id";
    public static final String KEY_SENDER_NAME = "sender_name";
    public static final String KEY_GROUP_ID = "group_id";
    public static final String KEY_LINK = "link";
    public static final String KEY_EXTRA = "extra";
    public static final String KEY_IMAGE_URL = "image_url";
    public static final String KEY_CONTENT = "content";
    public static final String KEY_SUMMARY = "summary";
    public static final String KEY_PACKAGE_NAME = "package_name";
    public static final String KEY_VERSION_CODE = "version_code";
    public static final String KEY_VERSION_NAME = "version_name";
    public static final String KEY_URL = "url";

    /**
     * Every field is a String, version_code included, and starts as null.
     */
    public String title;
    public String body;
    public String type;
    public String senderId;
    public String senderName;
    public String groupId;
    public String link;
    public String extra;
    public String imageUrl;
    public String content;
    public String summary;
    public String packageName;
    public String versionCode;
    public String versionName;
    public String url;

    public PushData() {
    }

    /**
     * Reads the fifteen strings in exactly the order writeToParcel wrote them. Swapping two reads
     * would put each value into its neighbour's field without any error.
     */
    protected PushData(Parcel in) {
        title = in.readString();
        body = in.readString();
        type = in.readString();
        senderId = in.readString();
        senderName = in.readString();
        groupId = in.readString();
        link = in.readString();
        extra = in.readString();
        imageUrl = in.readString();
        content = in.readString();
        summary = in.readString();
        packageName = in.readString();
        versionCode = in.readString();
        versionName = in.readString();
        url = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor. writeString accepts null, so fields never
        // set come back as null.
        dest.writeString(title);
        dest.writeString(body);
        dest.writeString(type);
        dest.writeString(senderId);
        dest.writeString(senderName);
        dest.writeString(groupId);
        dest.writeString(link);
        dest.writeString(extra);
        dest.writeString(imageUrl);
        dest.writeString(content);
        dest.writeString(summary);
        dest.writeString(packageName);
        dest.writeString(versionCode);
        dest.writeString(versionName);
        dest.writeString(url);
    }

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    /**
     * Parcelable needs this static field; getParcelableExtra uses it to rebuild the object.
     */
    public static final Creator<PushData> CREATOR = new Creator<PushData>() {
        @Override
        public PushData createFromParcel(Parcel in) {
            return new PushData(in);
        }

        @Override
        public PushData[] newArray(int size) {
            // Returns an array of nulls of the requested size, for Parcel's typed-array reads.
            return new PushData[size];
        }
    };
}
