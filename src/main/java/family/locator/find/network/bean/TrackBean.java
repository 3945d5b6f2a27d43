/*
 * Pairs a start and an end LocationHistoryBean with a timestamp and a display time, and can be
 * passed between Android components as a Parcelable. writeToParcel and the private Parcel
 * constructor must keep the same order: two Serializable objects, a double, then a string. The two
 * track points travel as Java serialization, so LocationHistoryBean must be Serializable.
 */
package family.locator.find.network.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class TrackBean implements Parcelable {

    public LocationHistoryBean startTrack;//开始轨迹
    public LocationHistoryBean endTrack;//结束轨迹
    public double timestamp;//时间戳
    public String formatTime = "";

    public TrackBean() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; swapping any read would mix up
     * values or fail the cast.
     */
    private TrackBean(Parcel in) {
        startTrack = (LocationHistoryBean) in.readSerializable();
        endTrack = (LocationHistoryBean) in.readSerializable();
        timestamp = in.readDouble();
        formatTime = in.readString();
    }

    /**
     * Android finds this static CREATOR field to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<TrackBean> CREATOR = new Creator<TrackBean>() {
        @Override
        public TrackBean createFromParcel(Parcel in) {
            return new TrackBean(in);
        }

        @Override
        public TrackBean[] newArray(int size) {
            return new TrackBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * True only when both ends are set; a track with a single point is not a route.
     */
    public boolean isRoute() {
        return startTrack != null && endTrack != null;
    }

    @Override
    public String toString() {
        return "TrackBean{" + "startTrack=" + startTrack + ", endTrack=" + endTrack + ", timestamp=" + timestamp + ", formatTime='" + formatTime + '\'' + '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(startTrack);
        dest.writeSerializable(endTrack);
        dest.writeDouble(timestamp);
        dest.writeString(formatTime);
    }
}
