/*
 * Event carrying one int, raw, which holds -102 until it is set.
 */
package family.locator.find.event;

public class UploadLocationEvent {
    int raw = -102;

    public int getRaw() {
        return raw;
    }

    public void setRaw(int raw) {
        this.raw = raw;
    }
}
