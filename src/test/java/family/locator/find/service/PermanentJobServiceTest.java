/*
 * Checks the job that keeps the location service alive. MainActivity schedules it for a signed-in
 * user, and a broadcast to the boot receiver schedules it again. Running it directly starts
 * AppService only when DataManager holds a sign-in. nextStartedService pops the application's
 * queue of started services, so the tests drain it or read it in order.
 */
package family.locator.find.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import family.locator.find.MainActivity;
import family.locator.find.TestBackend;
import family.locator.find.contacts.DataManager;

/** The keep-alive job that MainActivity schedules and a boot re-arms. */
@RunWith(RobolectricTestRunner.class)
public class PermanentJobServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    @Rule
    public final TestBackend.Server server = new TestBackend.Server();
    private ActivityController<MainActivity> main;

    @After
    public void stop() {
        if (main != null) {
            main.destroy();
        }
    }

    private String nextStartedService() {
        Intent started = shadowOf(app).getNextStartedService();
        // Returns null once the queue is empty.
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void mainSchedulesTheJobWhoseRunStartsTheLocationService() {
        TestBackend.signInApp(app, "ann", "Ann");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        for (int frame = 0; frame < 3; frame++) {
            // the first frame attaches the screen; its content view's posted start runs after it
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Pops every service start queued so far, so the check at the end sees only the start made
        // by the job's run.
        while (nextStartedService() != null) {
            // the service MainActivity starts itself
        }

        // Both tests look the job up by id 10. The expected interval, 15 × 60 × 1000 ms, is 15
        // minutes, and the job must be persisted across reboots.
        JobInfo job = scheduler.getPendingJob(10);
        assertEquals(PermanentJobService.class.getName(), job.getService().getClassName());
        assertEquals(15 * 60 * 1000L, job.getIntervalMillis());
        assertTrue(job.isPersisted());
        // Runs the job by calling onStartJob with null parameters, not through the scheduler.
        Robolectric.buildService(PermanentJobService.class).create().get().onStartJob(null);
        assertEquals(AppService.class.getName(), nextStartedService());
    }

    /** A boot (any broadcast to PermanentReceiver) schedules the job again; signed out, its run starts nothing. */
    @Test
    public void aBootReArmsTheJobAndASignedOutRunStartsNothing() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to its receiver.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PermanentJobService.class.getName(), scheduler.getPendingJob(10).getService().getClassName());
        // This test signs no one in, so the run below finds no user.
        assertTrue(!DataManager.getInstance(app).hasUserBaseInfo());
        Robolectric.buildService(PermanentJobService.class).create().get().onStartJob(null);
        assertNull(nextStartedService());
    }
}
