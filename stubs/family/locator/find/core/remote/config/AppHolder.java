// Stand-in for the app's remote-config holder: Firebase Remote Config needs Google's servers, so
// each value comes from a setting instead, the Java system property named by the key ("" when unset).
package family.locator.find.core.remote.config;

public class AppHolder {

    private static final AppHolder instance = new AppHolder();

    private final AppConfig appConfig = new AppConfig();

    public static AppHolder getInstance() {
        return instance;
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public static class AppConfig {

        public String getString(String key) {
            return System.getProperty(key, "");
        }
    }
}
