/*
 * Keeps background work alive through the Android JobScheduler, under the setting read by
 * GubuForegroundService.isBgExecutionAllowedStatic. scheduleJob keeps one of two persisted
 * periodic jobs: a six-hourly refresh while blind doorbell mode is active, otherwise a 15-minute
 * guard. scheduleImmediateNetworkCatchupJob adds a one-off run. onStartJob hands the job to a
 * worker thread and returns true, so the job stays open until doKeepAliveWork calls jobFinished.
 * All jobs share this service, so every run re-reads the current mode rather than its job ID.
 */
package com.syravia.sovereign;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import app.mesh.KeepAliveJobTask;

public class GubuKeepAliveJobService extends JobService {

    /**
     * The periodic guard and blind refresh IDs are mutually exclusive: scheduleJob cancels one
     * whenever it keeps the other.
     */
    public static final int JOB_ID_PERIODIC_GUARD = 4480;
    public static final int JOB_ID_NETWORK_PULSE = 4481;
    public static final int JOB_ID_BLIND_REFRESH = 4482;

    public static void scheduleJob(Context context) {
        if (context == null) return;
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler == null) return;

            // With background execution disallowed, both periodic jobs are dropped so nothing
            // keeps waking the app; a pending network pulse is left in place.
            if (!GubuForegroundService.isBgExecutionAllowedStatic(context)) {
                scheduler.cancel(JOB_ID_PERIODIC_GUARD);
                scheduler.cancel(JOB_ID_BLIND_REFRESH);
                return;
            }

            ComponentName serviceName = new ComponentName(context, GubuKeepAliveJobService.class);
            
            boolean isBlind = GubuForegroundService.isBlindDoorbellActiveStatic(context);

            if (isBlind) {
                try { scheduler.cancel(JOB_ID_PERIODIC_GUARD); } catch (Exception ignored) {}
                // Scheduling only when nothing is pending avoids replacing the existing job and
                // restarting its period on every call.
                if (scheduler.getPendingJob(JOB_ID_BLIND_REFRESH) == null) {
                    JobInfo.Builder jobInfoBuilder = new JobInfo.Builder(JOB_ID_BLIND_REFRESH, serviceName)
                            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                            .setPersisted(true);
                    
                    // Period 21,600,000 ms (6 h) with a 2,100,000 ms (35 min) flex, so each run
                    // may fall anywhere in the last 35 minutes of its window.
                    jobInfoBuilder.setPeriodic(6L * 60L * 60L * 1000L, 35L * 60L * 1000L);
                    
                    scheduler.schedule(jobInfoBuilder.build());
                }
            } else {
                try { scheduler.cancel(JOB_ID_BLIND_REFRESH); } catch (Exception ignored) {}
                if (scheduler.getPendingJob(JOB_ID_PERIODIC_GUARD) == null) {
                    JobInfo.Builder jobInfoBuilder = new JobInfo.Builder(JOB_ID_PERIODIC_GUARD, serviceName)
                            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                            .setPersisted(true);
                    
                    // 900,000 ms (15 min) is the shortest period JobScheduler allows; the 5-minute
                    // flex lets a run fall between minutes 10 and 15.
                    jobInfoBuilder.setPeriodic(15L * 60L * 1000L, 5L * 60L * 1000L);
                    scheduler.schedule(jobInfoBuilder.build());
                }
            }
        } catch (Exception ignored) {}
    }

    public static void scheduleImmediateNetworkCatchupJob(Context context) {
        if (context == null) return;
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler == null) return;

            ComponentName serviceName = new ComponentName(context, GubuKeepAliveJobService.class);
            JobInfo.Builder jobInfoBuilder = new JobInfo.Builder(JOB_ID_NETWORK_PULSE, serviceName)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setOverrideDeadline(15L * 1000L);
            
            scheduler.schedule(jobInfoBuilder.build());
        } catch (Exception ignored) {}
    }

    public static void cancelAllJobs(Context context) {
        if (context == null) return;
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler != null) {
                scheduler.cancel(JOB_ID_NETWORK_PULSE);
                scheduler.cancel(JOB_ID_PERIODIC_GUARD);
                scheduler.cancel(JOB_ID_BLIND_REFRESH);
            }
        } catch (Exception ignored) {}
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        Context context = getApplicationContext();

        // Re-checked at run time because the setting may have changed since scheduling; returning
        // false reports that no work is left running.
        if (!GubuForegroundService.isBgExecutionAllowedStatic(context)) {
            cancelAllJobs(context);
            return false;
        }

        GubuBlindPushService.refreshTokenAsync(context);

        new Thread(new KeepAliveJobTask(this, context, parameters, 8), "GubuKeepAliveJobWorker").start();

        return true;
    }

    private void doKeepAliveWork(Context context, JobParameters parameters) {
        try {
            if (GubuForegroundService.isBlindDoorbellActiveStatic(context)) {
                // In blind mode the doze watchdog alarm is cancelled, and a pulse is sent only
                // while the activity is not in the foreground.
                GubuForegroundService.cancelDozeWatchdogAlarmStatic(context);
                if (!MainActivity.isActivityInForeground()) {
                    GubuForegroundService.handleBlindDoorbellPulseStatic(context, "j", true);
                }
            } else {
                GubuForegroundService.ensureStaticBackgroundEngineRunning(context);
                GubuForegroundService.scheduleDozeWatchdogAlarmStatic(context);

                // Example: a poll 90 s ago gives 90,000, not above 120,000, so no pulse; one 3
                // minutes ago gives 180,000 and the pulse runs.
                long windowAgoMs = System.currentTimeMillis() - GubuForegroundService.getLastPollExecutedAt();
                if (!MainActivity.isActivityInForeground()
                        && !GubuForegroundService.isPollInFlightStatic()
                        && windowAgoMs > 120000L) {
                    GubuForegroundService.executeSingleBackgroundSyncPulse(context, 0, true, false);
                }
            }
        } catch (Throwable ignored) {
        } finally {
            try {
                // Runs in finally so every path, including thrown errors, closes the job; false
                // asks for no retry.
                jobFinished(parameters, false);
            } catch (Exception ignored) {}
        }
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        Context context = getApplicationContext();
        // When the system stops a job early in normal mode, the watchdog alarm is re-armed so a
        // wake-up still exists; returning false skips a retry.
        if (GubuForegroundService.isBgExecutionAllowedStatic(context)
                && !GubuForegroundService.isBlindDoorbellActiveStatic(context)) {
            GubuForegroundService.scheduleDozeWatchdogAlarmStatic(context);
        }
        return false;
    }

    /**
     * Static bridge that lets code outside this class run the private doKeepAliveWork on a given
     * service instance.
     */
    public static void runKeepAliveWork(GubuKeepAliveJobService service, Context context, JobParameters parameters) {
        service.doKeepAliveWork(context, parameters);
    }
}
