/*
 * Four public integer settings named by channel, each defaulting to 120.
 */
package family.locator.find.data.entity;

public class ChannelPolicyEntity {
    public int gp = 120;
    public int ad = 120;
    public int app = 120;
    public int thr = 120;
}
