/*
 * Wraps a list of NativePolicyEntity switch entries.
 */
package family.locator.find.data.entity;

import java.util.List;

public class NativePolicyData {
    public List<NativePolicyEntity> entities;
}
