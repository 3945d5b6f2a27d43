/*
 * Event carrying one public flag, isConnect, set by whoever creates it.
 */
package family.locator.find.event;

public class GoogleConnectEvent {
    public boolean isConnect;
}
