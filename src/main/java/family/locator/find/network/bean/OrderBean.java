/*
 * Holds one purchase record: order id, package, product, purchase time and state, token, and
 * renewal and acknowledged flags. It can be passed between Android components as a Parcelable. A
 * Parcel stores no field names, so writeToParcel and the private Parcel constructor must handle
 * the same fields in the same order. The platform rebuilds objects through CREATOR.
 */
package family.locator.find.network.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class OrderBean implements Parcelable {
    /**
     * Android looks up this static CREATOR field to turn a Parcel back into an OrderBean and to
     * make typed arrays.
     */
    public static final Creator<OrderBean> CREATOR = new Creator<OrderBean>() {
        @Override
        public OrderBean createFromParcel(Parcel parcel) {
            return new OrderBean(parcel);
        }

        @Override
        public OrderBean[] newArray(int i) {
            return new OrderBean[i];
        }
    };
    public boolean acknowledged = false;
    public boolean autoRenewing = true;
    public String orderId = "";
    public String packageName = "";
    public String productId = "";
    public long purchaseTime;
    public int purchaseState = 0;
    public String purchaseToken = "";

    public OrderBean() {
    }

    /**
     * Reads in the order that writeToParcel writes: three strings, a long, an int, a string, then
     * two booleans. A change to one side must be made to the other as well.
     */
    private OrderBean(Parcel parcel) {
        this.orderId = parcel.readString();
        this.packageName = parcel.readString();
        this.productId = parcel.readString();
        this.purchaseTime = parcel.readLong();
        this.purchaseState = parcel.readInt();
        this.purchaseToken = parcel.readString();
        this.autoRenewing = parcel.readBoolean();
        this.acknowledged = parcel.readBoolean();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Renders the fields as JSON-shaped text, with string values in quotes and numbers and
        // booleans bare.
        return "{\"orderId\":\"" + this.orderId + '\"' + ",\"packageName\":\"" + this.packageName + '\"' + ",\"productId\":\"" + this.productId + '\"' + ",\"purchaseTime\":" + this.purchaseTime + ",\"purchaseState\":" + this.purchaseState + ",\"purchaseToken\":\"" + this.purchaseToken + '\"' + ",\"autoRenewing\":" + this.autoRenewing + ",\"acknowledged\":" + this.acknowledged + '}';
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.orderId);
        parcel.writeString(this.packageName);
        parcel.writeString(this.productId);
        parcel.writeLong(this.purchaseTime);
        parcel.writeInt(this.purchaseState);
        parcel.writeString(this.purchaseToken);
        parcel.writeBoolean(this.autoRenewing);
        parcel.writeBoolean(this.acknowledged);
    }
}
