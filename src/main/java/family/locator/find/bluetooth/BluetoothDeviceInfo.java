/*
 * Holds what is known about one Bluetooth device (address, name, class codes, signal strength,
 * last-seen time, notification flags and device type) and carries it between Android components as
 * a Parcelable. A record is filled from a platform BluetoothDevice through updateFromDevice, or
 * from another record through copyFrom. Equality and hashing use only the address, so two records
 * with the same address count as the same device in sets and maps. The parcel constructor reads
 * the fields in the same order that writeToParcel writes them.
 */
package family.locator.find.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class BluetoothDeviceInfo implements Parcelable {

    public String address; // Bluetooth device MAC address
    public String name; // Bluetooth device name, may be null
    public int majorClass = -1; // Bluetooth device major class, if available, -1 if unknown
    public int deviceClass = -1; // Bluetooth device class, if available, -1 if unknown
    public int rssi; // Bluetooth device RSSI
    public long timestamp = 0; // device found timestamp in seconds
    public int txPower; // Bluetooth device tx power
    public int lostNotify; // 1 if lost notification is enabled
    public int foundNotify; // 1 if found notification is enabled
    public int type; // Bluetooth device type: DEVICE_TYPE_CLASSIC, DEVICE_TYPE_LE or DEVICE_TYPE_DUAL


    /**
     * rssi starts at 1000 and txPower at -1000 rather than zero until other values are set; both
     * notification flags start off.
     */
    public BluetoothDeviceInfo() {
        rssi = 1000;
        txPower = -1000;
        lostNotify = 0;
        foundNotify = 0;
    }

    /**
     * Takes identity, class codes, type and the given rssi from the scan result, but leaves
     * timestamp, txPower and the notification flags as they are, so the caller must set timestamp
     * itself.
     */
    public void updateFromDevice(BluetoothDevice device,int rssi){
        this.address = device.getAddress();
        this.name = device.getName();
        this.majorClass = device.getBluetoothClass().getMajorDeviceClass();
        this.deviceClass = device.getBluetoothClass().getDeviceClass();
        this.rssi = rssi;
        this.type = device.getType();

    }

    /**
     * Copies the scan fields and timestamp but not txPower or the two notification flags, so the
     * notification settings held by this record are kept.
     */
    public void copyFrom(BluetoothDeviceInfo other){
        this.address = other.address;
        this.name = other.name;
        this.majorClass = other.majorClass;
        this.deviceClass = other.deviceClass;
        this.rssi = other.rssi;
        this.timestamp = other.timestamp;
        this.type=other.type;
    }

    /**
     * The flags are stored as ints; any value other than 1 reads as false.
     */
    public boolean isFoundNotify() {
        return foundNotify == 1;
    }

    public boolean isLostNotify() {
        return lostNotify == 1;
    }

    public void setFoundNotify(boolean notify){
        foundNotify = notify?1:0;
    }

    public void setLostNotify(boolean notify){
        lostNotify = notify?1:0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses an exact class match, so a subclass instance never equals a plain record.
        if (o == null || BluetoothDeviceInfo.class != o.getClass()) return false;
        BluetoothDeviceInfo that = (BluetoothDeviceInfo) o;
        // this.address must be non-null here; a null address on the other record just gives false.
        return address.equals(that.address);
    }

    @Override
    public int hashCode() {
        // Hashes the address alone to stay consistent with equals; a null address still hashes.
        return Objects.hash(address);
    }

    @Override
    public String toString() {
        return "BluetoothDeviceInfo{" +
                "address='" + address + '\'' +
                ", name='" + name + '\'' +
                ", majorClass=" + majorClass +
                ", clazz=" + deviceClass +
                ", timestamp=" + timestamp +
                ", rssi=" + rssi +
                ", txPower=" + txPower +
                ", lostNotify=" + lostNotify +
                ", foundNotify=" + foundNotify +
                ", type=" + type +
                '}';
    }

    /**
     * The write order must match the read order in the private Parcel constructor; changing one
     * without the other shifts every later field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeString(name);
        dest.writeInt(majorClass);
        dest.writeInt(deviceClass);
        dest.writeLong(timestamp);
        dest.writeInt(rssi);
        dest.writeInt(txPower);
        dest.writeInt(lostNotify);
        dest.writeInt(foundNotify);
        dest.writeInt(type);
    }

    /**
     * Required by Parcelable to rebuild records, for example when DeviceLocationActivity reads the
     * "device_info" extra.
     */
    public static final Parcelable.Creator<BluetoothDeviceInfo> CREATOR = new Parcelable.Creator<BluetoothDeviceInfo>() {
        @Override
        public BluetoothDeviceInfo createFromParcel(Parcel in) {
            return new BluetoothDeviceInfo(in);
        }

        @Override
        public BluetoothDeviceInfo[] newArray(int size) {
            return new BluetoothDeviceInfo[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    private BluetoothDeviceInfo(Parcel in) {
        address = in.readString();
        name = in.readString();
        majorClass = in.readInt();
        deviceClass = in.readInt();
        timestamp = in.readLong();
        rssi = in.readInt();
        txPower = in.readInt();
        lostNotify = in.readInt();
        foundNotify = in.readInt();
        type = in.readInt();
    }
}
