/*
 * Plain holder for ad policy settings: a timeout, whether and how often to refresh, a trigger
 * method and a layout, plus two string constants.
 */
package family.locator.find.data.entity;

//广告策略
public class AdPolicyData {
    public static final String AD_TRIGGER_CLICK = "click";
    public static final String AD_COVER_IMG_DOWN = "down";
    public int str_ad_timeout_interval;
    public boolean bool_ad_refresh_enable;
    public int str_ad_refresh_interval;
    public String str_ad_trigger_method;
    public String str_ad_layout;
}
