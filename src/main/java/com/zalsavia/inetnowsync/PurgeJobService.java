/*
 * A JobService that deletes stored instruments older than a midnight cutoff seven days back.
 * scheduleCleanupJob registers job id 200 unless one with that id is already pending. The job is
 * persisted, runs every 12 hours, requires the device to be idle and needs a non-roaming network
 * on Android 7.0 and later. onStartJob runs PurgeTask on a background thread and returns true, so
 * the job stays active until the task calls jobFinished; onStopJob cancels the task.
 */
package com.zalsavia.inetnowsync;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.os.AsyncTask;
import android.os.Build;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PurgeJobService extends JobService {
    private static final Logger logger = LoggerFactory.getLogger("com.zalsavia.inetnowsync.PurgeJobService");
    /**
     * Holds the running task so that onStopJob can cancel it.
     */
    private PurgeTask purgeTask;

    private class PurgeTask extends AsyncTask<JobParameters, Void, Void> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(JobParameters... params) {
            JobParameters jobParameters = params[0];

            try {
                // Purge everything older than seven days, counted from midnight.
                Calendar beforeDate = new GregorianCalendar();
                // Example: a run at 15:30 on the 10th moves the date to the 3rd, and the lines
                // below set it to 00:00:00.000, which becomes the cutoff.
                beforeDate.add(Calendar.DATE, -7);
                beforeDate.set(Calendar.HOUR_OF_DAY, 0);
                beforeDate.set(Calendar.MINUTE, 0);
                beforeDate.set(Calendar.SECOND, 0);
                beforeDate.set(Calendar.MILLISECOND, 0);

                Date purgeDate = beforeDate.getTime();

                // The store is initialized here because the job can run without MainActivity,
                // which otherwise opens it.
                InstrumentStore.initialize();
                InstrumentStore.deleteInstrumentsByAge(purgeDate);
            } catch (Exception e) {
                // Any failure is logged and swallowed, so the finally block still reports the job
                // as finished.
                logger.error("EXCEPTION", e);
            } finally {
                // A reschedule is requested only when the task was cancelled.
                boolean needsRescheduled = isCancelled();
                jobFinished(jobParameters, needsRescheduled);
            }
            return null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger.info("onCreate");
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        logger.info("onStartJob");

        purgeTask = new PurgeTask();
        purgeTask.execute(jobParameters);

        // Returning true means the work continues on the task's thread after this method returns.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        logger.info("onStopJob");
        if (purgeTask != null) purgeTask.cancel(true);
        // Returning true asks the scheduler to run the job again later.
        return true;
    }

    static void scheduleCleanupJob() {
        JobScheduler jobScheduler = (JobScheduler) App.getContext().getSystemService(JOB_SCHEDULER_SERVICE);

        // getPendingJob exists only from Android 7.0, so older versions search all pending jobs
        // for the same id.
        boolean isPendingJobGettable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        if (isPendingJobGettable) {
            JobInfo jobInfo = jobScheduler.getPendingJob(200);
            if (jobInfo != null) {
                logger.info("JobScheduler.getPendingJob returned job. " + jobInfo);
                return;
            }
        } else {
            List<JobInfo> pendingJobs = jobScheduler.getAllPendingJobs();
            for (final JobInfo jobInfo : pendingJobs) {
                if (jobInfo.getId() == 200) {
                    logger.info("JobScheduler.getAllPendingJobs returned job. " +
                            jobInfo);
                    return;
                }
            }
        }

        JobInfo.Builder builder = new JobInfo.Builder(
                200,
                new ComponentName(App.getContext().getPackageName(),
                        PurgeJobService.class.getName()));

        // NETWORK_TYPE_NOT_ROAMING is available only from Android 7.0; older versions accept any
        // network.
        int networkType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                JobInfo.NETWORK_TYPE_NOT_ROAMING : JobInfo.NETWORK_TYPE_ANY;

        builder
                .setRequiredNetworkType(networkType)
                .setPersisted(true)
                .setRequiresDeviceIdle(true)
                .setPeriodic(TimeUnit.HOURS.toMillis(12));
        // The job id must match the id checked above, or a duplicate job could be scheduled.
        int result = jobScheduler.schedule(builder.build());

        logger.info("JobScheduler.Schedule=" + (result == JobScheduler.RESULT_SUCCESS ? "RESULT_SUCCESS" :
                result == JobScheduler.RESULT_FAILURE ? "RESULT_FAILURE" :
                        String.valueOf(result)));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.info("onDestroy");
    }
}
