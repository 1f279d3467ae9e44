/*
 * Drives the app's background entry points under Robolectric: pushes handed to
 * GubuBlindPushService, boot and doze-alarm broadcasts sent to GubuBootReceiver, and
 * GubuKeepAliveJobService jobs. Each test fires one entry point and then reads what it left in the
 * shadowed system services: active notifications, queued service starts, pending alarms and
 * pending jobs. Tests whose work runs on a worker thread poll with AppUnderTest.await instead of
 * idling the main looper once.
 */
package com.syravia.sovereign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BackgroundHandlersTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each test starts with no foreground activity, and tests that need one start MainActivity
        // themselves.
        AppUnderTest.noActivity();
        // A last-poll time of zero makes the last poll look as old as possible.
        // alarmTickPulsesOnlyWhenTheLastPollIsOld sets its own values over this one.
        ReflectionHelpers.setStaticField(GubuForegroundService.class, "lastPollExecutedAt", 0L);
    }

    /**
     * Takes alternating key and value strings, so an odd count reads past the end of the array and
     * throws. The message goes straight to onMessageReceived on a freshly created service.
     */
    private void push(String... keyValues) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("relay");
        for (int i = 0; i < keyValues.length; i += 2) builder.addData(keyValues[i], keyValues[i + 1]);
        Robolectric.buildService(GubuBlindPushService.class).create().get().onMessageReceived(builder.build());
    }

    /**
     * Drains the shadow's queue, because getNextStartedService removes each intent it returns. A
     * second call therefore sees only starts made since the first one.
     */
    private List<String> startedServiceActions() {
        List<String> actions = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) actions.add(i.getAction());
        return actions;
    }

    /**
     * Returns null when no active notification has the id, and title then throws on that null.
     */
    private StatusBarNotification notification(int id) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification sbn : nm.getActiveNotifications()) if (sbn.getId() == id) return sbn;
        return null;
    }

    private String title(int id) {
        return notification(id).getNotification().extras.getString("android.title");
    }

    private JobScheduler jobs() {
        return (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    private AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * The explicit intent goes straight to GubuBootReceiver.
     */
    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, GubuBootReceiver.class));
    }

    @Test
    public void callStartPushRingsThenPulses() {
        // A push with k set to c must post notification 7701 with the ca value in its title and
        // also queue an immediate pulse.
        push("k", "c", "ca", "Alice", "cd", "did:gubu:abc", "cid", "call-1");
        assertTrue(title(7701).contains("Alice"));
        assertTrue(startedServiceActions().contains(GubuForegroundService.ACTION_IMMEDIATE_PULSE));
    }

    @Test
    public void callEndPushPostsMissedCall() {
        push("k", "e", "ca", "Bob");
        // The missed-call id is abs(hash % 1000) + 7800, which falls between 7800 and 8799. For
        // "Bob" the hash is 66965, so 66965 % 1000 = 965 and the id is 8765.
        assertTrue(title(Math.abs("Bob".hashCode() % 1000) + 7800).contains("Cevapsız"));
    }

    @Test
    public void messageAndWalletPushesRunOneSyncPollEach() {
        push("k", "m", "sa", "Carol");
        push("k", "tx", "tok", "t", "h", "0xabc");
        List<String> actions = startedServiceActions();
        // The list must match exactly, so each push queues one pulse and nothing else is started.
        assertEquals(List.of(GubuForegroundService.ACTION_IMMEDIATE_PULSE, GubuForegroundService.ACTION_IMMEDIATE_PULSE), actions);
    }

    @Test
    public void iceSyncReachesTheActivityOnlyDuringACall() {
        ActivityController<MainActivity> controller = AppUnderTest.startMainActivity();
        // After pause the activity is no longer in the foreground, and no voice call is active
        // yet.
        MainActivity activity = controller.pause().get();
        push("k", "ice_sync", "cid", "call-9", "cd", "did:gubu:peer");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        String lastJs = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        // String.valueOf turns a null into "null", so the check also holds when nothing was
        // evaluated.
        assertFalse(String.valueOf(lastJs).contains("gubu:ice-sync"));

        // Marks a call active through a new bridge instance. The same ice_sync push must then
        // reach the page with both the cid and the cd value.
        activity.new GubuNativeBridge().setVoiceCallActive(true, false);
        push("k", "ice_sync", "cid", "call-9", "cd", "did:gubu:peer");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        lastJs = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        assertTrue(lastJs, lastJs.contains("gubu:ice-sync") && lastJs.contains("call-9") && lastJs.contains("did:gubu:peer"));
    }

    @Test
    public void wakePushTicksAForegroundActivity() {
        // setup leaves the activity resumed, so the activity is in the foreground when the push
        // arrives.
        MainActivity activity = AppUnderTest.startMainActivity().get();
        push("k", "d");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript().contains("gubu:background-tick"));
    }

    @Test
    public void newTokenTurnsOnDoorbellMode() {
        // Shows that doorbell mode is off before the token arrives, so the later assertTrue proves
        // that onNewToken switched it on.
        assertFalse(GubuForegroundService.isBlindDoorbellActiveStatic(app));
        Robolectric.buildService(GubuBlindPushService.class).create().get().onNewToken("fcm-token-1");
        assertTrue(GubuForegroundService.isBlindDoorbellActiveStatic(app));
    }

    @Test
    public void bootWithBackgroundOffCancelsAlarmAndJobs() {
        GubuForegroundService.scheduleDozeWatchdogAlarmStatic(app);
        GubuKeepAliveJobService.scheduleJob(app);
        // Turns background execution off only after the alarm and the job exist, so the boot
        // handler has something to cancel.
        app.getSharedPreferences(GubuForegroundService.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("bgExecutionAllowed", false).apply();
        boot();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
        assertTrue(jobs().getAllPendingJobs().isEmpty());
    }

    @Test
    public void bootKeepsTheServiceAndAlarmThenPulses() {
        boot();
        // The peek guard skips draining while the queue is still empty. await repeats until a
        // drain finds the pulse.
        AppUnderTest.await("doze pulse", () -> shadowOf(app).peekNextStartedService() != null
                && startedServiceActions().contains(GubuForegroundService.ACTION_IMMEDIATE_PULSE));
        // After a boot in the default mode the periodic guard job and an alarm are both still
        // pending.
        assertNotNull(jobs().getPendingJob(GubuKeepAliveJobService.JOB_ID_PERIODIC_GUARD));
        assertNotNull(shadowOf(alarms()).peekNextScheduledAlarm());
    }

    @Test
    public void alarmTickPulsesOnlyWhenTheLastPollIsOld() throws Exception {
        Intent tick = new Intent(GubuBootReceiver.ACTION_DOZE_HEARTBEAT_ALARM).setClass(app, GubuBootReceiver.class);
        // With the last poll 120 s old, the tick only queues ACTION_UPDATE_BG_MODE. With it 200 s
        // old, a pulse follows, so the age cutoff lies between those two values.
        ReflectionHelpers.setStaticField(GubuForegroundService.class, "lastPollExecutedAt", System.currentTimeMillis() - 120_000L);
        app.sendBroadcast(tick);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Gives a worker thread time to queue a pulse, so the exact-list check below would catch
        // one.
        Thread.sleep(300);
        assertEquals(List.of(GubuForegroundService.ACTION_UPDATE_BG_MODE), startedServiceActions());

        ReflectionHelpers.setStaticField(GubuForegroundService.class, "lastPollExecutedAt", System.currentTimeMillis() - 200_000L);
        app.sendBroadcast(tick);
        AppUnderTest.await("doze pulse", () -> startedServiceActions().contains(GubuForegroundService.ACTION_IMMEDIATE_PULSE));
    }

    @Test
    public void bootInDoorbellModeCancelsAlarmAndRingsTheDoorbell() {
        // Registers a blind wake token, which puts the app in doorbell mode before boot.
        GubuForegroundService.onNewBlindWakeTokenStatic(app, "fcm-token-2");
        GubuForegroundService.scheduleDozeWatchdogAlarmStatic(app);
        boot();
        AppUnderTest.await("doorbell pulse", () -> startedServiceActions().contains(GubuForegroundService.ACTION_IMMEDIATE_PULSE));
        // In doorbell mode, boot cancels the alarm and swaps the periodic guard job for the
        // blind-refresh job.
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
        assertNotNull(jobs().getPendingJob(GubuKeepAliveJobService.JOB_ID_BLIND_REFRESH));
        assertNull(jobs().getPendingJob(GubuKeepAliveJobService.JOB_ID_PERIODIC_GUARD));
    }

    @Test
    public void keepAliveJobSchedulesByModeAndRunsItsWork() {
        GubuKeepAliveJobService.scheduleJob(app);
        // 15 × 60 × 1000 = 900,000 ms, a 15-minute period.
        assertEquals(15L * 60L * 1000L, jobs().getPendingJob(GubuKeepAliveJobService.JOB_ID_PERIODIC_GUARD).getIntervalMillis());

        GubuKeepAliveJobService service = Robolectric.buildService(GubuKeepAliveJobService.class).create().get();
        // A true return means the job is still running on its worker thread, which then queues the
        // pulse.
        assertTrue(service.onStartJob(null));
        AppUnderTest.await("keep-alive pulse", () -> startedServiceActions().contains(GubuForegroundService.ACTION_IMMEDIATE_PULSE));

        // The job does not ask to be rescheduled, and its work has left an alarm pending.
        assertFalse(service.onStopJob(null));
        assertNotNull(shadowOf(alarms()).peekNextScheduledAlarm());

        GubuForegroundService.onNewBlindWakeTokenStatic(app, "fcm-token-3");
        GubuKeepAliveJobService.scheduleJob(app);
        assertNull(jobs().getPendingJob(GubuKeepAliveJobService.JOB_ID_PERIODIC_GUARD));
        // In doorbell mode scheduleJob drops the guard job and sets the blind-refresh job to 6 ×
        // 60 × 60 × 1000 = 21,600,000 ms.
        assertEquals(6L * 60L * 60L * 1000L, jobs().getPendingJob(GubuKeepAliveJobService.JOB_ID_BLIND_REFRESH).getIntervalMillis());
    }
}
