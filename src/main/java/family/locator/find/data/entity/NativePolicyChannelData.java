/*
 * Wraps a list of per-channel native ad policy entries.
 */
package family.locator.find.data.entity;

import java.util.List;

public class NativePolicyChannelData {
    public List<NativePolicyChannelEntity> entities;
}
