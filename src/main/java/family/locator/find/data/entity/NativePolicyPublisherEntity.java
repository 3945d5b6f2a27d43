/*
 * Per-demand boolean switches for four channels, all on by default; demand starts empty.
 */
package family.locator.find.data.entity;

public class NativePolicyPublisherEntity {
    public String demand = "";
    public boolean gp = true;
    public boolean ad = true;
    public boolean app = true;
    public boolean thr = true;
}
