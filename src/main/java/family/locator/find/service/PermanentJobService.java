/*
 * Schedules a periodic JobScheduler job whose only work is starting AppService, so that the
 * service is started again and again. scheduleJob builds and registers the job, and if scheduling
 * throws it starts AppService once directly instead. onStartJob does the start and reports that no
 * work is left.
 */
package family.locator.find.service;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import family.locator.find.helper.permission.PermissionUtils;

public class PermanentJobService extends JobService {

    public static void scheduleJob(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // Job id 10. Scheduling again with the same id replaces the earlier job instead of
                // adding a second one.
                JobInfo.Builder builder = new JobInfo.Builder(10, new ComponentName(context.getPackageName(), PermanentJobService.class.getName()));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // From Android N on, the platform enforces a minimum period of 15 minutes.
                    builder.setPeriodic(15 * 60 * 1000);// 15分钟运行一次
                } else {
                    builder.setPeriodic(5 * 60 * 1000);// 5分钟运行一次
                }
                // setPersisted requires the boot-completed permission, so the job is only kept
                // across reboots when that permission is held.
                if (PermissionUtils.hasAllPermissions(context, Manifest.permission.RECEIVE_BOOT_COMPLETED)) {
                    builder.setPersisted(true);
                }
                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                if (jobScheduler != null) {
                    jobScheduler.schedule(builder.build());
                }
            } catch (Exception e) {
                // If anything in scheduling throws, AppService is started once directly instead.
                AppService.start(context);
            }
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        AppService.start(getApplicationContext());
        // Returning false tells the system the work is done right away; the next run comes from
        // the periodic schedule.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
