// Stand-in for the maker's report module (module.epidemic.report), not code of this app: what its
// hourly task reports, and where, can't be had, so run() sends nothing.
package family.locator.find.module.epidemic.report;

public class AppHolder {

    private static final AppHolder instance = new AppHolder();

    public static AppHolder getInstance() {
        return instance;
    }

    public void run() {
    }
}
