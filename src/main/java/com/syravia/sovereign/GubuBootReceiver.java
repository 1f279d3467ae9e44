/*
 * Handles any broadcast by restarting background work and possibly running one sync pulse on a
 * worker thread. If background execution is not allowed, it cancels the doze alarm and keep-alive
 * jobs and stops. Otherwise it refreshes the push token and schedules the keep-alive job. In
 * blind-doorbell mode it runs a doorbell pulse; otherwise it keeps the engine running, schedules
 * the doze alarm again and runs a doze pulse, with rate limits for alarm ticks. Each pulse runs
 * on a thread after goAsync, and the worker methods finish the PendingResult.
 */
package com.syravia.sovereign;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import app.mesh.BootRunnable;
import app.mesh.ContextUtils;

public class GubuBootReceiver extends BroadcastReceiver {

    /**
     * Compared with the intent action to tell alarm ticks apart from other broadcasts.
     */
    public static final String ACTION_DOZE_HEARTBEAT_ALARM =
            "com.syravia.sovereign.ACTION_DOZE_HEARTBEAT_ALARM";

    /**
     * Each worker finishes the PendingResult it is given, so callers must pass the one from
     * goAsync.
     */
    public static void runBootDoorbellPulse(Context ctx, PendingResult pr) {
        doorbellPulseWork(ctx, pr);
    }

    public static void runDozePulse(Context ctx, PendingResult pr) {
        dozePulseWork(ctx, pr);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (context == null) return;
        final Context appCtx = context.getApplicationContext();
        // A null intent gives an empty action and is handled as a broadcast that is not an alarm.
        String action = intent != null ? intent.getAction() : "";
        if (!GubuForegroundService.isBgExecutionAllowedStatic(appCtx)) {
            GubuForegroundService.cancelDozeWatchdogAlarmStatic(appCtx);
            GubuKeepAliveJobService.cancelAllJobs(appCtx);
            return;
        }
        GubuBlindPushService.refreshTokenAsync(appCtx);
        GubuKeepAliveJobService.scheduleJob(appCtx);
        if (GubuForegroundService.isBlindDoorbellActiveStatic(appCtx)) {
            GubuForegroundService.cancelDozeWatchdogAlarmStatic(appCtx);
            // In doorbell mode, alarm ticks and a foreground UI skip the pulse, after the alarm
            // has already been cancelled.
            if (ACTION_DOZE_HEARTBEAT_ALARM.equals(action) || MainActivity.isActivityInForeground()) {
                return;
            }
            // goAsync keeps the broadcast alive past onReceive until the worker calls finish.
            final PendingResult pr = goAsync();
            new Thread(new BootRunnable(appCtx, pr, 0), "GubuBootFcmSync").start();
            return;
        }
        GubuForegroundService.ensureStaticBackgroundEngineRunning(appCtx);
        GubuForegroundService.scheduleDozeWatchdogAlarmStatic(appCtx);
        long now = System.currentTimeMillis();
        long elapsed = now - GubuForegroundService.getLastPollExecutedAt();
        if (ACTION_DOZE_HEARTBEAT_ALARM.equals(action)) {
            if (MainActivity.isActivityInForeground()) {
                return;
            }
            if (GubuForegroundService.isPollInFlightStatic()) {
                return;
            }
            // Alarm ticks are ignored if the last poll ran under 190000 ms ago: 120000 ms returns
            // here, 200000 ms pulses. Other broadcasts skip all three checks.
            if (elapsed < 190000L) {
                return;
            }
        }
        final PendingResult pr = goAsync();
        new Thread(new BootRunnable(appCtx, pr, 1), "GubuBootPulseWorker").start();
    }

    private static void doorbellPulseWork(Context appCtx, PendingResult pr) {
        try {
            GubuForegroundService.handleBlindDoorbellPulseStatic(appCtx, "b", true);
        } catch (Throwable ignored) {
        } finally {
            try { pr.finish(); } catch (Exception ignored) {}
        }
    }

    private static void dozePulseWork(Context appCtx, PendingResult pr) {
        PowerManager.WakeLock wl = null;
        try {
            PowerManager pm = (PowerManager) appCtx.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GubuSovereign::DozeBroadcastPulseLock");
                // Not reference-counted, so one release frees it; the 12000 ms timeout releases it
                // even if release is never reached.
                wl.setReferenceCounted(false);
                wl.acquire(12000L);
            }
            boolean uiUp = MainActivity.isActivityInForeground();
            if (!uiUp) {
                // Skipped while the UI is in the foreground, though the wake lock is still
                // acquired and released.
                GubuForegroundService.executeSingleBackgroundSyncPulse(appCtx, 0, true, false);
            }
        } catch (Exception ignored) {
        } finally {
            try {
                if (wl != null && wl.isHeld()) wl.release();
            } catch (Exception ignored) {}
            // Sits in finally, so the broadcast is finished whatever the pulse does.
            try { pr.finish(); } catch (Exception ignored) {}
        }
    }

}
