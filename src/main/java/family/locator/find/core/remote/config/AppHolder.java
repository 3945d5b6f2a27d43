package family.locator.find.core.remote.config;

/**
 * Holds the app's remote configuration. Remote config needs Google's servers, so each value comes
 * from a setting instead: the Java system property named by the key, "" when unset.
 */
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
