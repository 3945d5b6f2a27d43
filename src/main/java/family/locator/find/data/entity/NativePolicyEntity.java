/*
 * Per-id switches for showing title, description, main image and icon; each defaults to enabled.
 */
package family.locator.find.data.entity;

/**
 * entity：NATIVE广告滴答开关配置
 * */
public class NativePolicyEntity {
    public String id;
    public boolean title_enable = true;
    public boolean description_enable = true;
    public boolean main_image_enable = true;
    public boolean icon_image_enable = true;
}
