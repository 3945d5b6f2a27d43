/*
 * Holds one available-upgrade description (version code, version name, release notes and a
 * compulsory flag) and passes it between Android components as a Parcelable. Fields are filled in
 * one of two ways: through the setters, as UpgradeChecker does after reading remote config, or by
 * reading a Parcel in the same order that writeToParcel writes it.
 */
package family.locator.find.common.firebase.upgrade;

import android.os.Parcel;
import android.os.Parcelable;

public class NewVersionInfo implements Parcelable {

    /**
     * Lets the platform rebuild instances from a Parcel; createFromParcel hands the Parcel to the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<NewVersionInfo> CREATOR = new Parcelable.Creator<NewVersionInfo>() {
        @Override
        public NewVersionInfo createFromParcel(Parcel source) {
            return new NewVersionInfo(source);
        }

        @Override
        public NewVersionInfo[] newArray(int size) {
            return new NewVersionInfo[size];
        }
    };
    private int versionCode;
    private String versionName;
    private String whatsNew;
    /**
     * Kept as an int flag, and only the value 1 counts as compulsory, so 0, 2 or any other value
     * reads as optional.
     */
    private int compulsoryUpgrading;

    public NewVersionInfo() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: int, string, string, int. Changing one side
     * without the other shifts every later field.
     */
    public NewVersionInfo(Parcel in) {
        versionCode = in.readInt();
        versionName = in.readString();
        whatsNew = in.readString();
        compulsoryUpgrading = in.readInt();
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getWhatsNew() {
        return whatsNew;
    }

    public boolean isCompulsoryUpgrading() {
        return compulsoryUpgrading == 1;
    }

    public void setCompulsoryUpgrading(int compulsoryUpgrading) {
        this.compulsoryUpgrading = compulsoryUpgrading;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setWhatsNew(String whatsNew) {
        this.whatsNew = whatsNew;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "NewVersionInfo{" +
                "versionCode=" + versionCode +
                ", versionName='" + versionName + '\'' +
                ", whatsNew='" + whatsNew + '\'' +
                ", compulsoryUpgrading='" + compulsoryUpgrading + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.versionCode);
        dest.writeString(this.versionName);
        dest.writeString(this.whatsNew);
        dest.writeInt(this.compulsoryUpgrading);
    }
}
