package family.locator.find.module.epidemic.report;

/**
 * The task AppService runs every hour. Nothing in the code says what it reports or where, so it
 * does nothing.
 */
public class AppHolder {

    private static final AppHolder instance = new AppHolder();

    public static AppHolder getInstance() {
        return instance;
    }

    public void run() {
    }
}
