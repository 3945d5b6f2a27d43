/*
 * Reports whether debug mode is on; isDebugMode always returns false.
 */
package family.locator.find.http.request;

public class FeatureSwitch {

    public static boolean isDebugMode() {
        return false;
    }
}
