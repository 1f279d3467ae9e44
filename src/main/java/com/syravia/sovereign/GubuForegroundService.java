/*
 * Keeps a polling loop that asks a relay over HTTP for new items while the app's activity is not
 * in the foreground, and turns them into message, call and missed-call notifications. onCreate and
 * onStartCommand run the same setup steps: the foreground notification as the stored preference
 * says, the polling executor, and a three-minute wake alarm. onCreate also registers the screen
 * and network wake triggers. Each step is guarded or replaces what it set before, so repeated
 * starts do not stack loops or alarms. Every poll runs on one single-thread executor and shares
 * the static in-flight flag and last-poll timestamp, which the static entry points expose to push,
 * boot and job code. Settings such as the relay URL, local id and watched tags are read from
 * preferences on every poll, so a change takes effect at the next poll.
 */
package com.syravia.sovereign;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import app.mesh.ContextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class GubuForegroundService extends Service {

    /**
     * Shared preferences file read by every poll and by the static helpers. The keys used here are
     * bgExecutionAllowed, watchedTagsJsonArray, watchedLocalDid, watchedLocalAlias,
     * watchedRelayUrl, publishAlias, ghostMode and blindWakeToken.
     */
    public static final String PREFS_NAME = "gubu_native_bg_prefs";
    /**
     * Start action sent by ensureStaticBackgroundEngineRunning. onStartCommand gives it no branch
     * of its own, so it only reruns the common setup.
     */
    public static final String ACTION_UPDATE_BG_MODE = "com.syravia.sovereign.ACTION_UPDATE_BG_MODE";
    /**
     * Start action that, besides the common setup, takes a short wake lock and queues one poll at
     * once. Both the watchdog alarm and executeSingleBackgroundSyncPulse send it.
     */
    public static final String ACTION_IMMEDIATE_PULSE = "com.syravia.sovereign.ACTION_IMMEDIATE_PULSE";
    
    /**
     * The three channel ids created in createServiceChannels. The shield channel carries the
     * silent foreground notification; the other two carry message and call alerts.
     */
    private static final String SHIELD_CHANNEL_ID = "gubu_bg_shield_channel_v4";
    private static final String NOTIFICATION_CHANNEL_ID = "gubu_messages_channel_v4";
    private static final String CALL_CHANNEL_ID = "gubu_calls_channel_v4";
    
    /**
     * Cancelled on every create and start, so no notification remains under this id; the
     * foreground notification uses 4402 instead.
     */
    static final int LEGACY_NOTIFICATION_ID = 4401;
    static final int FOREGROUND_SHIELD_NOTIFICATION_ID = 4402;
    /**
     * Fixed id of the ongoing incoming-call notification, also used as the request code of its
     * full-screen PendingIntent. postMissedCallNotificationFromService cancels this id, so a
     * missed call replaces a ringing one.
     */
    private static final int NOTIFICATION_CALL_ID = 7701;
    /**
     * Together with the fixed action, gives the watchdog PendingIntent a stable identity, so
     * scheduling replaces the pending alarm and cancelling finds it.
     */
    private static final int WATCHDOG_ALARM_REQUEST_CODE = 8801;

    /**
     * Single-thread scheduler: the periodic poll and any immediate poll run on the same thread,
     * one after another.
     */
    private ScheduledExecutorService servicePollExecutor;
    /**
     * Created lazily and reused. It is not reference counted, so a single release ends it however
     * often it was acquired.
     */
    private PowerManager.WakeLock pulseWakeLock;
    
    // Static, so that the boot receiver and the keep-alive job can read the poll state.
    private static final AtomicBoolean isPollingInFlight = new AtomicBoolean(false);
    /**
     * Start time of the last poll in ms. Every wake trigger sets it to 0, so the adaptive check in
     * pollSwarmFromServiceAdaptive lets the next tick through at once.
     */
    private static volatile long lastPollExecutedAt = 0L;
    /**
     * Kept current while the activity is in the foreground and on screen-on or user-present, so it
     * marks when the current background stretch began.
     */
    private volatile long backgroundEnteredAt = System.currentTimeMillis();

    /**
     * Created once in registerScreenAndNetworkWakeTriggers and unregistered in onDestroy; null
     * means not registered.
     */
    private BroadcastReceiver screenAndNetworkReceiver;
    private ConnectivityManager.NetworkCallback networkCallback;

    @Override
    public void onCreate() {
        // Order matters here. The channels must exist before the foreground notification is posted
        // on them. startForeground comes early because a service started with
        // startForegroundService must call it promptly.
        super.onCreate();
        clearLegacyNotification();
        createServiceChannels();
        applyForegroundModeFromPrefs();
        registerScreenAndNetworkWakeTriggers();
        startServicePollingLoop();
        scheduleDozeWatchdogAlarm();
    }

    /**
     * All errors are swallowed; a missing manager or a failing cancel only leaves the old
     * notification in place.
     */
    private void clearLegacyNotification() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(LEGACY_NOTIFICATION_ID);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Below API 26 there are no channels and nothing is done. Creating a channel that already
     * exists does not override the importance the user set, so the values below apply fully only
     * on first creation.
     */
    private void createServiceChannels() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm == null) return;

                try {
                    // Removes the channels with these ids, so only the three channels below remain
                    // in the app's settings. A failure here is ignored and does not stop the new
                    // channels being created.
                    nm.deleteNotificationChannel("gubu_sovereign_bg_service_v1");
                    nm.deleteNotificationChannel("gubu_bg_shield_channel_v2");
                    nm.deleteNotificationChannel("gubu_messages_channel_v3");
                    nm.deleteNotificationChannel("gubu_calls_channel_v2");
                } catch (Exception ignored) {}

                // Minimum importance plus secret lockscreen visibility keep the persistent
                // foreground notification out of the status bar and off the lock screen, with no
                // sound, vibration or badge.
                NotificationChannel shieldChannel = new NotificationChannel(
                        SHIELD_CHANNEL_ID,
                        "GUBU Kesintisiz İletişim Koruması",
                        NotificationManager.IMPORTANCE_MIN
                );
                shieldChannel.setDescription("Uçtan uca şifreli mesaj ve aramaların arka planda anında ulaşmasını sağlar");
                shieldChannel.setShowBadge(false);
                shieldChannel.enableVibration(false);
                shieldChannel.setSound(null, null);
                shieldChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                nm.createNotificationChannel(shieldChannel);

                // High importance lets message alerts appear as heads-up notifications with
                // vibration, shown in full on the lock screen.
                NotificationChannel msgChannel = new NotificationChannel(
                        NOTIFICATION_CHANNEL_ID,
                        "GUBU Şifreli Mesaj Bildirimleri",
                        NotificationManager.IMPORTANCE_HIGH
                );
                msgChannel.setShowBadge(false);
                msgChannel.enableVibration(true);
                msgChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                nm.createNotificationChannel(msgChannel);

                // Kept separate from messages so the user can adjust call alerts on their own; it
                // uses the same high importance and lockscreen visibility.
                NotificationChannel callChannel = new NotificationChannel(
                        CALL_CHANNEL_ID,
                        "GUBU Şifreli Sesli Aramalar",
                        NotificationManager.IMPORTANCE_HIGH
                );
                callChannel.setShowBadge(false);
                callChannel.enableVibration(true);
                callChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                nm.createNotificationChannel(callChannel);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Builds the notification that startForeground needs. Tapping it brings MainActivity to the
     * front, with CLEAR_TOP plus SINGLE_TOP reusing an existing instance. FLAG_IMMUTABLE is always
     * set, as apps targeting API 31 or later must declare mutability.
     */
    private Notification buildMinimalShieldNotification() {
        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        flags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = PendingIntent.getActivity(this, 0, openIntent, flags);

        return new NotificationCompat.Builder(this, SHIELD_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("GUBU Aktif")
                .setContentText("Şifreli P2P iletişim bağlantısı korunuyor")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
                .setNumber(0)
                .setSilent(true)
                .setOngoing(true)
                .setShowWhen(false)
                .setContentIntent(pi)
                .build();
    }

    /**
     * Reads bgExecutionAllowed, which is true when unset. When enabled, the service is promoted to
     * foreground. When disabled, it is demoted and its notification removed, but the service and
     * its polling loop keep running.
     */
    private void applyForegroundModeFromPrefs() {
        try {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            boolean enabled = prefs.getBoolean("bgExecutionAllowed", true);

            if (enabled) {
                Notification notification = buildMinimalShieldNotification();

                // API 34 requires a declared type, and here special-use is combined with data
                // sync. API 29–33 pass data sync only, and older versions take no type argument.
                if (Build.VERSION.SDK_INT >= 34) {
                    startForeground(
                            FOREGROUND_SHIELD_NOTIFICATION_ID,
                            notification,
                            android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                                    | android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                    );
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(
                            FOREGROUND_SHIELD_NOTIFICATION_ID,
                            notification,
                            android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                    );
                } else {
                    startForeground(FOREGROUND_SHIELD_NOTIFICATION_ID, notification);
                }
            } else {
                // Any exception, such as a foreground start the system refuses, is swallowed, and
                // the service carries on in whatever state it was in.
                stopForeground(STOP_FOREGROUND_REMOVE);
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) nm.cancel(FOREGROUND_SHIELD_NOTIFICATION_ID);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Keeps the CPU awake for at most 2.5 s, so an immediate poll can start before the device
     * sleeps again. If the lock is already held, its timeout is not extended.
     */
    private void acquireShortPulseWakeLock() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                if (pulseWakeLock == null) {
                    pulseWakeLock = pm.newWakeLock(
                            PowerManager.PARTIAL_WAKE_LOCK,
                            "GubuSovereign::SwarmPulseLock"
                    );
                    pulseWakeLock.setReferenceCounted(false);
                }
                if (!pulseWakeLock.isHeld()) {
                    pulseWakeLock.acquire(2500L);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Uses two separate try blocks, so a failure registering the screen receiver does not stop the
     * network callback being registered. Both are guarded by null, so repeated calls register each
     * only once.
     */
    private void registerScreenAndNetworkWakeTriggers() {
        try {
            if (screenAndNetworkReceiver == null) {
                screenAndNetworkReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Screen-on or unlock starts a new background stretch, so the adaptive
                        // interval drops back to 4.5 s for the next 90 s.
                        backgroundEnteredAt = System.currentTimeMillis();
                        lastPollExecutedAt = 0L;
                        acquireShortPulseWakeLock();
                        triggerImmediateSwarmPoll();
                        
                        // A visible activity is told to do its own wake work. The queued service
                        // poll then returns early, because pollSwarmFromService skips while the
                        // activity is in the foreground.
                        MainActivity active = MainActivity.getActiveInstance();
                        if (active != null && MainActivity.isActivityInForeground()) {
                            active.onExternalWakeupPulse();
                        }
                    }
                };

                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_USER_PRESENT);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // From API 33 a dynamically registered receiver must state whether it is
                    // exported. These system screen broadcasts still reach a non-exported
                    // receiver.
                    registerReceiver(screenAndNetworkReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(screenAndNetworkReceiver, filter);
                }
            }
        } catch (Exception ignored) {}

        try {
            if (networkCallback == null) {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    networkCallback = new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            // Unlike the screen receiver, this does not reset backgroundEnteredAt,
                            // so a network change forces one poll without shortening the later
                            // interval.
                            lastPollExecutedAt = 0L;
                            acquireShortPulseWakeLock();
                            triggerImmediateSwarmPoll();
                            
                            MainActivity active = MainActivity.getActiveInstance();
                            if (active != null && MainActivity.isActivityInForeground()) {
                                active.onExternalWakeupPulse();
                            }
                        }
                    };
                    // Tracks the default network. onAvailable fires right after registration if a
                    // network is up, and again whenever the device switches to a new default
                    // network, such as from mobile data to Wi-Fi.
                    cm.registerDefaultNetworkCallback(networkCallback);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Runs the adaptive check 4 s after start, then 5 s after each run ends. Because the delay is
     * fixed, a slow poll pushes the next tick back instead of stacking runs. Returns early if a
     * live executor exists, so repeated starts keep a single loop.
     */
    private void startServicePollingLoop() {
        try {
            if (servicePollExecutor != null && !servicePollExecutor.isShutdown()) return;
            servicePollExecutor = Executors.newSingleThreadScheduledExecutor();
            servicePollExecutor.scheduleWithFixedDelay(
                    this::pollSwarmFromServiceAdaptive,
                    4,
                    5,
                    TimeUnit.SECONDS
            );
        } catch (Exception ignored) {}
    }

    /**
     * Queues a direct poll on the loop's thread, skipping the adaptive interval check. If a tick
     * is running, it waits behind that tick. Does nothing once the executor has been shut down.
     */
    private void triggerImmediateSwarmPoll() {
        try {
            if (servicePollExecutor != null && !servicePollExecutor.isShutdown()) {
                lastPollExecutedAt = 0L;
                servicePollExecutor.execute(this::pollSwarmFromService);
            }
        } catch (Exception ignored) {}
    }

    private void scheduleDozeWatchdogAlarm() {
        scheduleDozeWatchdogAlarmStatic(this);
    }

    /**
     * Builds an explicit service PendingIntent. The intent and request code never change, so every
     * call yields the same PendingIntent identity, and FLAG_UPDATE_CURRENT only refreshes it.
     */
    private static PendingIntent watchdogAlarmIntent(Context ctx) {
        Intent intent = new Intent(ctx, GubuForegroundService.class);
        intent.setAction(ACTION_IMMEDIATE_PULSE);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        flags |= PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getService(ctx, WATCHDOG_ALARM_REQUEST_CODE, intent, flags);
    }

    /**
     * Cancels the pending watchdog alarm by matching that same PendingIntent.
     */
    public static void cancelDozeWatchdogAlarmStatic(Context ctx) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am != null) am.cancel(watchdogAlarmIntent(ctx));
        } catch (Exception ignored) {}
    }

    // Re-delivers an immediate pulse to this service after 3 minutes, even in Doze.
    public static void scheduleDozeWatchdogAlarmStatic(Context ctx) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            PendingIntent pi = watchdogAlarmIntent(ctx);
            // Example: if elapsedRealtime is 1,000,000 ms, triggerAt is 1,180,000 ms. This clock
            // keeps counting during sleep, and the wakeup type wakes the device. Each delivery
            // runs onStartCommand, which schedules the next alarm, so the alarm renews itself
            // roughly every 3 minutes.
            long triggerAt = SystemClock.elapsedRealtime() + (3 * 60 * 1000L);
            // setAndAllowWhileIdle may fire late, and the system limits how often such alarms fire
            // in Doze. Each call replaces any earlier alarm for the same PendingIntent.
            am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi);
        } catch (Exception ignored) {}
    }

    /**
     * Periodic tick. While the activity is visible, it skips polling and keeps moving
     * backgroundEnteredAt forward, so the 90 s background count starts only once the app leaves
     * the foreground.
     */
    private void pollSwarmFromServiceAdaptive() {
        if (MainActivity.isActivityInForeground()) {
            backgroundEnteredAt = System.currentTimeMillis();
            return;
        }
        long now = System.currentTimeMillis();
        // If the power manager is missing, the screen counts as interactive, which picks the
        // shorter interval.
        boolean isScreenInteractive = true;
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                isScreenInteractive = pm.isInteractive();
            }
        } catch (Exception ignored) {}
        
        // Slightly longer interval once the screen is off and the app has been in the background for a while.
        long minIntervalMs = (!isScreenInteractive && (now - backgroundEnteredAt > 90000L)) ? 5000L : 4500L;
        if (now - lastPollExecutedAt < minIntervalMs) return;
        pollSwarmFromService();
    }

    /**
     * Runs one relay round trip: it reads the settings, posts a JSON request and, on a 2xx reply,
     * either triggers the account reset or passes new items to handleIncomingShardsInService. The
     * compareAndSet allows one poll at a time across all callers; a second caller simply returns.
     */
    private void pollSwarmFromService() {
        if (MainActivity.isActivityInForeground()) return;
        if (!isPollingInFlight.compareAndSet(false, true)) return;

        // Stamped before the request, so the adaptive check measures from when a poll started, not
        // when it finished.
        lastPollExecutedAt = System.currentTimeMillis();
        HttpURLConnection conn = null;
        try {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String tagsJson = prefs.getString("watchedTagsJsonArray", "[]");
            String localDid = prefs.getString("watchedLocalDid", "");
            String localAlias = prefs.getString("watchedLocalAlias", "");
            String baseUrl = prefs.getString("watchedRelayUrl", "https://relay-host.example");
            boolean publishAlias = prefs.getBoolean("publishAlias", true);
            boolean ghostMode = prefs.getBoolean("ghostMode", false);
            String blindWakeToken = prefs.getString("blindWakeToken", "");

            // With no watched tags and no local id there is nothing to ask for, so no request is
            // made. A tags string shorter than 4 characters counts as empty.
            if ((tagsJson == null || tagsJson.length() < 4 || "[]".equals(tagsJson)) && (localDid == null || localDid.isEmpty())) {
                return;
            }

            // Cuts the stored URL back to the server root. A value ending in /api/orbit/ plus
            // anything after it loses that whole suffix, and trailing slashes are stripped, before
            // /api/orbit/telemetry-sync is appended.
            if (baseUrl == null || baseUrl.isEmpty()) baseUrl = "https://relay-host.example";
            String cleanUrl = baseUrl.trim();
            cleanUrl = cleanUrl.replaceAll("/api/orbit/.*$", "");
            cleanUrl = cleanUrl.replaceAll("/+$", "");
            if (cleanUrl.isEmpty()) cleanUrl = "https://relay-host.example";
            String fetchUrl = cleanUrl + "/api/orbit/telemetry-sync";

            URL url = new URL(fetchUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14; GUBU) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36");
            // Both 4 s timeouts stop a stalled relay from holding the single poll thread and the
            // in-flight flag for long.
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(4000);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setDoOutput(true);

            // The body is built by hand. Strings are escaped with JSONObject.quote, but tagsJson
            // is inserted exactly as stored, so it must already be valid JSON array text.
            StringBuilder payloadBuilder = new StringBuilder();
            payloadBuilder.append("{\"appMaskId\":\"YOUR_APP_MASK_ID\",\"eventType\":\"native_service_bg_poll\"");

            // The presence object is sent only when the local id is not blank. publishAlias is
            // sent as false whenever ghost mode is on, whatever the stored publishAlias value.
            if (localDid != null && !localDid.trim().isEmpty()) {
                String cleanDid = localDid.trim();
                payloadBuilder.append(",\"callerDid\":").append(JSONObject.quote(cleanDid));
                payloadBuilder.append(",\"peerPresence\":{\"did\":").append(JSONObject.quote(cleanDid));
                payloadBuilder.append(",\"alias\":").append(JSONObject.quote(localAlias != null ? localAlias.trim() : ""));
                payloadBuilder.append(",\"transport\":\"P2P Swarm\"");
                payloadBuilder.append(",\"publishAlias\":").append(ghostMode || !publishAlias ? "false" : "true");
                payloadBuilder.append(",\"ghostMode\":").append(ghostMode ? "true" : "false");
                payloadBuilder.append("}");
            }

            // Example: "[]" (2 characters) is left out, while an array such as ["a1"] (6
            // characters) is sent.
            if (tagsJson != null && tagsJson.length() >= 4) {
                payloadBuilder.append(",\"queryRendezvousTags\":").append(tagsJson);
            }
            // An empty token is left out; onNewBlindWakeTokenStatic only ever stores a trimmed,
            // non-empty one.
            if (!blindWakeToken.isEmpty()) {
                payloadBuilder.append(",\"blindWakeToken\":").append(JSONObject.quote(blindWakeToken));
            }
            payloadBuilder.append("}");

            // Writing the body sends the request; getResponseCode then waits for the reply.
            try (OutputStream os = conn.getOutputStream()) {
                byte[] input = payloadBuilder.toString().getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
                os.flush();
            }

            int status = conn.getResponseCode();
            // Non-2xx replies are dropped without reading the body; the next poll simply asks
            // again.
            if (status >= 200 && status < 300) {
                StringBuilder sb = new StringBuilder();
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    // readLine drops the line breaks, which JSON parsing does not need.
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                }
                String responseStr = sb.toString();

                // Plain text matching, so it only recognises the compact form with no space after
                // the colon. Either flag clears the stored alias and, if an activity instance
                // exists, asks it to reset; shards in the same reply are not processed.
                if (responseStr.contains("\"accountDeleted\":true") || responseStr.contains("\"resetIdentityRequired\":true")) {
                    try {
                        prefs.edit().putString("watchedLocalAlias", "").apply();
                        MainActivity active = MainActivity.getActiveInstance();
                        if (active != null) {
                            active.triggerAccountDeletedResetFromService();
                        }
                    } catch (Exception ignored) {}
                } else if (responseStr.contains("\"shardDataHex\"")) {
                    // A cheap text check: replies with no shardDataHex key are never parsed as
                    // JSON.
                    handleIncomingShardsInService(responseStr, localDid != null ? localDid : "");
                }
            }
        } catch (Exception ignored) {
        } finally {
            // The connection is released and the in-flight flag cleared in finally, so an early
            // return, a timeout or a parse error never leaves either held for the rest of the
            // service's life.
            if (conn != null) conn.disconnect();
            isPollingInFlight.set(false);
        }
    }

    /**
     * Parses the reply, queues it for the activity, then walks assignedBlindShards once. Each
     * tagId is handled at most once across polls, because it is marked seen before any
     * notification is posted.
     */
    private void handleIncomingShardsInService(String responseStr, String localDid) {
        try {
            JSONObject resByRelayObj = new JSONObject(responseStr);
            JSONArray shardsArr = resByRelayObj.optJSONArray("assignedBlindShards");

            if (shardsArr == null || shardsArr.length() == 0) return;
            // The whole raw reply is queued before any filtering, so the activity receives it even
            // when every shard turns out to be already seen or sent by this device.
            MainActivity.enqueuePendingNativeShards(this, responseStr);

            // Both ids are compared lower-cased, with the did:gubu: prefix removed and whitespace
            // trimmed.
            String normMyDid = localDid.toLowerCase(Locale.ROOT).replace("did:gubu:", "").trim();
            boolean hasNewActionableShard = false;

            for (int i = 0; i < shardsArr.length(); i++) {
                JSONObject shard = shardsArr.optJSONObject(i);
                if (shard == null) continue;

                String tagId = shard.optString("tagId", "");
                // Shards without a tagId are skipped and never marked seen.
                if (tagId.isEmpty() || MainActivity.isTagAlreadySeen(this, tagId)) continue;

                String senderDid = shard.optString("senderDid", "").toLowerCase(Locale.ROOT).replace("did:gubu:", "").trim();

                // Own shards echoed back by the relay are only marked as seen.
                if (!normMyDid.isEmpty() && normMyDid.equals(senderDid)) {
                    MainActivity.markTagSeenPersisted(this, tagId);
                    continue;
                }

                // Because the tag is marked before the notification is posted, a failure while
                // posting still leaves it seen, so it is not alerted again on the next poll.
                MainActivity.markTagSeenPersisted(this, tagId);
                hasNewActionableShard = true;

                String packetType = shard.optString("packetType", "MESSAGE");
                String senderAlias = shard.optString("senderAlias", "");
                String callId = shard.optString("callId", "");
                // A missing createdAt reads as 0, which the call-offer check treats as fresh.
                long createdAt = shard.optLong("createdAt", 0L);

                // Builds a short fallback name from the id. Example: a 20-character senderDid
                // "abcdef0123456789wxyz" gives "Düğüm abcdef...wxyz". Ids of 10 characters or
                // fewer leave the alias empty.
                if (senderAlias.isEmpty() && !senderDid.isEmpty() && senderDid.length() > 10) {
                    senderAlias = "Düğüm " + senderDid.substring(0, 6) + "..." + senderDid.substring(senderDid.length() - 4);
                }

                if ("CALL_OFFER".equals(packetType)) {
                    // Offers older than 45 s are shown only as missed calls instead of ringing.
                    // Example: a createdAt 50 s in the past gives a missed-call notification.
                    if (createdAt > 0L && (System.currentTimeMillis() - createdAt > 45000L)) {
                        postMissedCallNotificationFromService(this, senderAlias);
                    } else {
                        wakeAndTriggerIncomingCallFromService(this, senderAlias, senderDid, callId);
                    }
                } else if ("CALL_END".equals(packetType)) {
                    // A call end always shows as a missed call, and posting it also cancels the
                    // ringing notification.
                    postMissedCallNotificationFromService(this, senderAlias);
                } else if ("MESSAGE".equals(packetType)) {
                    // Message content is never shown, only a fixed body. Other packet types are
                    // still marked seen and counted, but post nothing.
                    postMessageNotificationFromService(senderAlias.isEmpty() ? "GUBU Şifreli Mesaj" : senderAlias, "Yeni bir uçtan uca şifreli mesaj aldınız.");
                }
            }

            // The reply goes to a live activity instance only when at least one unseen shard from
            // another sender was found.
            if (hasNewActionableShard) {
                MainActivity active = MainActivity.getActiveInstance();
                if (active != null) {
                    active.ingestShardsFromService(responseStr);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * With a live activity instance, the activity's bridge shows the call screen and nothing else
     * is done. Otherwise the method wakes the screen, tries to start MainActivity, and posts an
     * ongoing call notification with a full-screen intent, which can show the call screen when the
     * direct start is blocked.
     */
    private static void wakeAndTriggerIncomingCallFromService(Context ctx, String callerAlias, String callerDid, String callId) {
        try {
            MainActivity active = MainActivity.getActiveInstance();
            if (active != null) {
                MainActivity.GubuNativeBridge bridge = active.new GubuNativeBridge();
                bridge.triggerIncomingCallScreen(callerAlias, callerDid, callId);
                return;
            }

            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                int wakeFlags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE;
                // This lock turns the screen on when acquired and releases itself after 35 s. A
                // new lock is created on every call, and none is reference counted.
                PowerManager.WakeLock callWake = pm.newWakeLock(wakeFlags, "GubuSovereign::ServiceCallWake");
                callWake.setReferenceCounted(false);
                callWake.acquire(35000L);
            }

            Intent bringToFrontIntent = new Intent(ctx, MainActivity.class);
            bringToFrontIntent.setAction(Intent.ACTION_MAIN);
            bringToFrontIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // NEW_TASK is needed because ctx may be a service rather than an activity. The other
            // flags raise and reuse an existing MainActivity instead of stacking a new one.
            bringToFrontIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            
            try {
                ctx.startActivity(bringToFrontIntent);
            } catch (Exception ignored) {}

            NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                flags |= PendingIntent.FLAG_IMMUTABLE;
                // The same intent backs both the full-screen intent and the tap action, with the
                // call id as request code.
                PendingIntent fullScreenPi = PendingIntent.getActivity(ctx, NOTIFICATION_CALL_ID, bringToFrontIntent, flags);

                String displayCaller = (callerAlias != null && !callerAlias.isEmpty()) ? callerAlias : "GUBU Düğümü";

                NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CALL_CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("📞 Gelen Şifreli Sesli Arama: " + displayCaller)
                        .setContentText("Arama ekranına dönmek için dokunun")
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
                        .setNumber(0)
                        .setOngoing(true)
                        .setAutoCancel(false)
                        .setFullScreenIntent(fullScreenPi, true)
                        .setContentIntent(fullScreenPi);
                
                // Posted under the fixed call id, so a second offer replaces the first
                // notification instead of adding another.
                manager.notify(NOTIFICATION_CALL_ID, builder.build());
            }
        } catch (Exception ignored) {}
    }

    /**
     * Cancels the ringing notification first, then posts an auto-cancelling missed-call notice
     * whose id depends on the caller name.
     */
    private static void postMissedCallNotificationFromService(Context ctx, String callerAlias) {
        try {
            NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) return;
            manager.cancel(NOTIFICATION_CALL_ID);

            Intent intent = new Intent(ctx, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            flags |= PendingIntent.FLAG_IMMUTABLE;
            // The id falls between 7800 and 8799: the hash is taken mod 1000, made non-negative,
            // then offset. Each caller name keeps its own notification, and a repeat from the same
            // name replaces it; a null name uses a fixed string.
            int missedId = Math.abs(((callerAlias != null ? callerAlias : "missed").hashCode() % 1000)) + 7800;
            PendingIntent pendingIntent = PendingIntent.getActivity(ctx, missedId, intent, flags);

            String displayCaller = (callerAlias != null && !callerAlias.isEmpty()) ? callerAlias : "GUBU Düğümü";

            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CALL_CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("📞 Cevapsız Sesli Arama")
                    .setContentText(displayCaller + " sizi aradı.")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory("missed_call")
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
                    .setNumber(0)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);
            manager.notify(missedId, builder.build());
        } catch (Exception ignored) {}
    }

    /**
     * Posts one auto-cancelling, high-priority message notification; DEFAULT_ALL adds the default
     * sound, vibration and lights.
     */
    private void postMessageNotificationFromService(String senderTitle, String messageBody) {
        try {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) return;

            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            flags |= PendingIntent.FLAG_IMMUTABLE;
            // Request code 0 and an intent equal to the shield notification's mean both resolve to
            // the same PendingIntent, which FLAG_UPDATE_CURRENT refreshes.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, flags);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(senderTitle != null && !senderTitle.isEmpty() ? senderTitle : "GUBU Yeni Şifreli Mesaj")
                    .setContentText(messageBody != null && !messageBody.isEmpty() ? messageBody : "Yeni bir şifreli iletiniz var.")
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
                    .setNumber(0)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);
            
            // The id falls between 5000 and 8999, taken from the title hash, so messages from one
            // sender replace each other while different senders stack. Example: a title whose hash
            // mod 4000 is -12 gets id 5012.
            int notifId = Math.abs((senderTitle != null ? senderTitle : "gubu").hashCode() % 4000) + 5000;
            manager.notify(notifId, builder.build());
        } catch (Exception ignored) {}
    }

    // === STATIC ENTRY POINTS FOR THE PUSH, BOOT AND JOB HANDLERS ===
    public static boolean isBgExecutionAllowedStatic(Context ctx) {
        // Uses the same default (true) as applyForegroundModeFromPrefs, so callers and the service
        // agree when the key was never written.
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("bgExecutionAllowed", true);
    }

    /**
     * A value of 0 means there has been no poll yet or a wake trigger has just reset it.
     */
    public static long getLastPollExecutedAt() {
        return lastPollExecutedAt;
    }

    /**
     * True only while a pollSwarmFromService run is between its compareAndSet and its finally
     * block.
     */
    public static boolean isPollInFlightStatic() {
        return isPollingInFlight.get();
    }

    // Starts or keeps this service running: a foreground start while background execution is
    // allowed, a plain start otherwise.
    public static void ensureStaticBackgroundEngineRunning(Context ctx) {
        startServiceWithAction(ctx, ACTION_UPDATE_BG_MODE);
    }

    /**
     * startForegroundService is used only when the service will post its foreground notification,
     * which it then does in applyForegroundModeFromPrefs. Otherwise the service gets a plain
     * start, which newer systems may refuse from the background; that error is swallowed.
     */
    private static void startServiceWithAction(Context ctx, String action) {
        try {
            Intent serviceIntent = new Intent(ctx, GubuForegroundService.class);
            serviceIntent.setAction(action);
            if (isBgExecutionAllowedStatic(ctx) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextUtils.startForegroundService(ctx, serviceIntent);
            } else {
                ctx.startService(serviceIntent);
            }
        } catch (Exception ignored) {}
    }

    // One immediate poll of the relay, through the service's ACTION_IMMEDIATE_PULSE path.
    public static void executeSingleBackgroundSyncPulse(Context ctx, int attempt, boolean fromBackground, boolean urgent) {
        // The attempt, fromBackground and urgent arguments do not change what is sent.
        startServiceWithAction(ctx, ACTION_IMMEDIATE_PULSE);
    }

    // The push token lets the relay ring this device; each poll carries it (see pollSwarmFromService).
    public static void onNewBlindWakeTokenStatic(Context ctx, String token) {
        // A null or blank token is ignored and any stored token is kept.
        if (token == null || token.trim().isEmpty()) return;
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString("blindWakeToken", token.trim()).apply();
    }

    public static boolean isBlindDoorbellActiveStatic(Context ctx) {
        // True once a non-empty token has been stored; nothing in this class clears it.
        return !ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("blindWakeToken", "").isEmpty();
    }

    // A doorbell push carries no content: whatever its kind, a pulse is one background sync of the relay.
    public static void handleBlindDoorbellPulseStatic(Context ctx, String kind, boolean fromPush) {
        // kind and fromPush do not affect the pulse.
        executeSingleBackgroundSyncPulse(ctx, 0, true, false);
    }

    /**
     * The caller and tag details are not used; the same pulse runs.
     */
    public static void handleBlindDoorbellPulseWithMetaStatic(Context ctx, String kind, boolean fromPush, String callerAlias, String callerDid, String callId, String tagId) {
        handleBlindDoorbellPulseStatic(ctx, kind, fromPush);
    }

    /**
     * Likewise drops the rendezvous tag and forwards to the meta variant.
     */
    public static void handleBlindDoorbellPulseWithRvzStatic(Context ctx, String kind, boolean fromPush, String senderAlias, String senderDid, String callId, String tagId, String rendezvousTag) {
        handleBlindDoorbellPulseWithMetaStatic(ctx, kind, fromPush, senderAlias, senderDid, callId, tagId);
    }

    /**
     * Rings at once from the pushed details, without waiting for a poll.
     */
    public static void handleFcmImmediateIncomingCallStatic(Context ctx, String callerAlias, String callerDid, String callId) {
        wakeAndTriggerIncomingCallFromService(ctx, callerAlias, callerDid, callId);
    }

    /**
     * Shown as a missed call, which also cancels any ringing call notification.
     */
    public static void handleFcmImmediateCallEndStatic(Context ctx, String callerAlias, String callerDid, String callId) {
        postMissedCallNotificationFromService(ctx, callerAlias);
    }

    /**
     * Runs the same doorbell pulse with kind "tx"; the other two arguments are not used.
     */
    public static void handleFcmWalletTxReturnStatic(Context ctx, String tok, String h) {
        handleBlindDoorbellPulseStatic(ctx, "tx", true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, including a START_STICKY restart with a null intent; the null check
        // below means such a restart only does the setup.
        clearLegacyNotification();
        applyForegroundModeFromPrefs();
        startServicePollingLoop();
        scheduleDozeWatchdogAlarm();
        
        if (intent != null && ACTION_IMMEDIATE_PULSE.equals(intent.getAction())) {
            acquireShortPulseWakeLock();
            triggerImmediateSwarmPoll();
        }
        // Asks the system to recreate the service after it is killed, delivering a null intent.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Re-arms the watchdog when the app's task is removed, so a pulse still arrives about 3
        // minutes later if the process is then killed.
        scheduleDozeWatchdogAlarm();
    }

    @Override
    public void onDestroy() {
        try {
            // shutdownNow interrupts a running poll. The watchdog alarm is not cancelled, so it
            // can start the service again later.
            if (servicePollExecutor != null) servicePollExecutor.shutdownNow();
        } catch (Exception ignored) {}
        try {
            if (screenAndNetworkReceiver != null) {
                unregisterReceiver(screenAndNetworkReceiver);
                // Setting the field to null lets a later registration call register the receiver
                // again.
                screenAndNetworkReceiver = null;
            }
        } catch (Exception ignored) {}
        try {
            if (networkCallback != null) {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    cm.unregisterNetworkCallback(networkCallback);
                }
                networkCallback = null;
            }
        } catch (Exception ignored) {}
        try {
            // Releases the lock now instead of waiting for its 2.5 s timeout.
            if (pulseWakeLock != null && pulseWakeLock.isHeld()) {
                pulseWakeLock.release();
            }
        } catch (Exception ignored) {}
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null because the service is only ever started, never bound.
        return null;
    }
}
