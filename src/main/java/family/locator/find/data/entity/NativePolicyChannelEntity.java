/*
 * One entry with an id and its list of publisher policy entries.
 */
package family.locator.find.data.entity;

import java.util.List;

public class NativePolicyChannelEntity {
    public String id;
    public List<NativePolicyPublisherEntity> entities;
}
