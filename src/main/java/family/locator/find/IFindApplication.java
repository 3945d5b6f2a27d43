/*
 * Keeps the running Application in a static field set in onCreate, so the static getters work only
 * once onCreate has run. Screens join a list through attach or addActivity and leave it through
 * detach or removeActivity. pause and onAppStopped finish every listed screen. The lifecycle
 * callbacks registered in onCreate raise and lower a count of started activities, which
 * isInForeground reads.
 */
package family.locator.find;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import family.locator.find.common.firebase.upgrade.UpgradeChecker;
import family.locator.find.http.request.HttpManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's Application. It keeps the list of open activities, counts the started ones to know
 * whether the app is in the foreground, and initialises what the rest of the code expects ready.
 */
public class IFindApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private static IFindApplication instance;

    private final List<Activity> activities = new ArrayList<>();

    private int startedCount;

    public static IFindApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        // Throws a NullPointerException if called before onCreate has set instance.
        return instance.getApplicationContext();
    }

    public static Application getApplication() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the calls below, so any code they run can already reach the static getters.
        instance = this;
        HttpManager.initialize(this);
        UpgradeChecker.recordVersionChange(this);
        // Registers this object for the started and stopped callbacks that keep startedCount.
        registerActivityLifecycleCallbacks(this);
    }

    public void attach(Activity activity) {
        activities.add(activity);
    }

    public void detach(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Closes every open screen, so that the one started next stands alone.
     */
    public void pause() {
        // Loops over a copy, so a removal from the list during the loop cannot raise a
        // ConcurrentModificationException.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
    }

    /**
     * Same list as attach; both names lead to it.
     */
    public void addActivity(Activity activity) {
        attach(activity);
    }

    public void removeActivity(Activity activity) {
        detach(activity);
    }

    public void onAppStopped() {
        pause();
    }

    public boolean isInForeground() {
        // Each start adds one and each stop takes one away. With two screens started and one
        // stopped, the count is 1 and the app counts as in the foreground.
        return startedCount > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
