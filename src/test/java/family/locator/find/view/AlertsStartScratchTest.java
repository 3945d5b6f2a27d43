package family.locator.find.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import family.locator.find.MainActivity;
import family.locator.find.R;
import family.locator.find.SplashActivity;
import family.locator.find.TestBackend;
import family.locator.find.fragment.MapFragment2;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AlertsStartScratchTest {
    @Test
    public void scratch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestBackend.start();
        TestBackend.signIn("bob", "Bob");
        TestBackend.signInApp(app, "ann", "Ann");
        String gid = TestBackend.createCircle("ann", "Family");
        TestBackend.joinCircle("ann", gid, "bob");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("SPLASH -> " + next);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        for (int i = 0; i < 30; i++) ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        MapFragment2 map = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof MapFragment2) map = (MapFragment2) f;
        System.out.println("MAP " + map + " details " + family.locator.find.contacts.DataManager.getInstance(app).getCurGroupDetails());
        while (shadowOf(main).getNextStartedActivity() != null) { }
        com.google.android.material.bottomsheet.BottomSheetBehavior.from(map.getView().findViewById(R.id.bottom_layout)).setState(com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_COLLAPSED);
        for (int i = 0; i < 10; i++) ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        for (int id : new int[]{R.id.emergency_button, R.id.emergency_image, R.id.remote_ring_button}) {
            View b = map.getView().findViewById(id);
            System.out.println("BUTTON " + app.getResources().getResourceEntryName(id) + " " + b + " shown " + (b != null && b.isShown()));
            if (b == null) continue;
            b.performClick();
            Intent started = shadowOf(main).getNextStartedActivity();
            System.out.println("  STARTED " + started);
            if (started != null) {
                Class<? extends android.app.Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(android.app.Activity.class);
                android.app.Activity screen = Robolectric.buildActivity(type, started).setup().get();
                for (int i = 0; i < 10; i++) ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                System.out.println("  OPENED " + screen + " finishing " + screen.isFinishing());
                if (screen instanceof SendLoveActivity) {
                    screen.findViewById(R.id.received_love).performClick();
                    Intent loves = shadowOf(screen).getNextStartedActivity();
                    System.out.println("  LOVES " + loves);
                    Robolectric.buildActivity(ReceivedLoveActivity.class, loves).setup();
                }
            }
        }
    }
}
