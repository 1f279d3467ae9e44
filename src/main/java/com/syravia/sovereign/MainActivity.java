/*
 * Hosts the web app in a Capacitor bridge activity and links it to native Android features through
 * a JavaScript interface object, covering watch-config sync, notifications, call audio and wake
 * locks, device-credential prompts, vault snapshot storage, and web-bundle and APK updates. Native
 * code talks back to the page by running evaluateJavascript on the UI thread, which dispatches
 * 'gubu:*' CustomEvents on window. State is shared through the 'gubu_native_bg_prefs' preferences
 * file and through static fields (a weak reference to the active instance, a foreground flag and
 * an in-memory seen-tag set) exposed by public static methods. The update routine reads version
 * metadata from a base URL taken from the watched relay URL. It then either unpacks a newer web
 * bundle and repoints the bridge at it, or announces a newer APK. Lifecycle callbacks keep the
 * foreground flags and the WebView's paused state in step, but an active voice call keeps the
 * WebView running.
 */
package com.syravia.sovereign;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.webkit.WebView;

import androidx.core.app.NotificationCompat;

import com.getcapacitor.BridgeActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    /**
     * Notification channel IDs carry a version suffix; createNotificationChannels deletes the v1
     * to v3 IDs of both families and creates these v4 channels.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "gubu_messages_channel_v4";
    private static final String CALL_CHANNEL_ID = "gubu_calls_channel_v4";
    /**
     * One fixed value serves as the ongoing incoming-call notification ID and as the request code
     * of its full-screen PendingIntent. clearAlertNotificationsKeepShield skips this ID, so a
     * ringing call survives the cleanup done on every resume.
     */
    private static final int NOTIFICATION_CALL_ID = 7701;
    /**
     * Tags the startup runtime-permission request made in onCreate.
     */
    private static final int REQUEST_MEDIA_PERMISSIONS_CODE = 1001;
    /**
     * Matched in onActivityResult to route the device-credential screen's result back to the page
     * as a 'gubu:biometric-result' event.
     */
    private static final int REQUEST_BIOMETRIC_AUTH_CODE = 2002;
    /**
     * Floor for the applied web-bundle number. The stored value is raised to at least this, so a
     * remote bundle is downloaded only when its number is strictly greater. For example, with
     * nothing stored, 4402 is used and a remote 4402 counts as up to date.
     */
    private static final int BUILT_IN_OTA_BUNDLE_VERSION = 4402;
    /**
     * Re-entrancy guard for checkAndApplyOtaUpdateInJava. It is tested and set under the instance
     * lock and cleared in that method's finally block, so an early return or an exception still
     * frees it.
     */
    private volatile boolean isOtaSyncRunning = false;

    /**
     * Held weakly so a finished activity can still be garbage-collected. It is replaced in
     * onCreate and onResume, and it starts out pointing at null, so getActiveInstance returns null
     * before any activity has been created.
     */
    private static WeakReference<MainActivity> activeInstanceRef = new WeakReference<>(null);
    /**
     * Written by the bridge's setVoiceCallActive on the JavaScript thread and read by lifecycle
     * callbacks and ingestShardsFromService on other threads; volatile makes the write visible
     * across threads without locking.
     */
    private volatile boolean isVoiceCallActive = false;

    /**
     * Returns null when no activity has registered or the last one has been collected, so static
     * callers must null-check the result.
     */
    public static MainActivity getActiveInstance() {
        return activeInstanceRef != null ? activeInstanceRef.get() : null;
    }

    /**
     * Static view of the call flag for code that holds no activity reference; it reads false
     * whenever no live instance exists.
     */
    public static boolean isVoiceCallActiveStatic() {
        MainActivity active = getActiveInstance();
        return active != null && active.isVoiceCallActive;
    }

    // Gelen arama ekranı uyandırma penceresi: triggerIncomingCallScreen'in 35 sn'lik WakeLock'u tutuluyor
    public static boolean isIncomingCallWakeWindowActive() {
        // True only between acquisition in triggerIncomingCallScreen and either the lock's timeout
        // or an explicit release in clearCallNotification, which ends the window early.
        MainActivity active = getActiveInstance();
        return active != null && active.screenWakeLock != null && active.screenWakeLock.isHeld();
    }

    /**
     * Call locks are created lazily by setVoiceCallActive(true) and released by
     * setVoiceCallActive(false), onDestroy and exitApp. Each is non-reference-counted, so one
     * release frees it however many times it was acquired.
     */
    private PowerManager.WakeLock callCpuWakeLock;
    private WifiManager.WifiLock callWifiLock;
    /**
     * Replaced with a new lock on every incoming-call trigger, so the field always refers to the
     * most recent one.
     */
    private PowerManager.WakeLock screenWakeLock;

    /**
     * Main-looper handler used for the delayed repeats of page events (700 ms for shards, 800 ms
     * for account reset, 400 ms for the update-screen event), which all run on the UI thread where
     * WebView calls must happen.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Ön plan / arka plan durumunu takip et
    private volatile boolean isAppInForeground = true;

    /**
     * Static copy of the foreground state for callers without an instance. onCreate sets it to
     * true, and onResume, onPause and onStop keep it equal to the per-instance isAppInForeground.
     */
    private static volatile boolean staticActivityInForeground = false;
    public static boolean isActivityInForeground() {
        return staticActivityInForeground;
    }

    // Tekil CALL_OFFER ve Shard Paket Deduplication (Çifte Alma İptali)
    private static final Set<String> nativeSeenTagIds = Collections.synchronizedSet(new HashSet<>());

    /**
     * Answers from memory first, then falls back to a text search of the persisted JSON array. A
     * hit found on disk is cached in the in-memory set so later checks skip preferences. Any read
     * or lookup error yields false, so an unreadable store counts the tag as new.
     */
    public static boolean isTagAlreadySeen(Context ctx, String tagId) {
        // A null or empty ID is reported as already seen, which makes callers drop the item
        // instead of processing it.
        if (tagId == null || tagId.isEmpty()) return true;
        if (nativeSeenTagIds.contains(tagId)) return true;
        try {
            SharedPreferences prefs = ctx.getSharedPreferences("gubu_native_bg_prefs", Context.MODE_PRIVATE);
            String rawSeen = prefs.getString("seenTagIdsJson", "[]");
            // Searching for the quoted ID avoids parsing the array, and the surrounding quotes
            // prevent partial matches. For example, "ab" is not found in ["abc"], because the text
            // "ab" followed by a quote does not occur there.
            if (rawSeen != null && rawSeen.contains("\"" + tagId + "\"")) {
                nativeSeenTagIds.add(tagId);
                return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * The static lock serializes this read-modify-write of the persisted array between threads in
     * the process. The ID enters the memory set even when it is already on disk, and a duplicate
     * returns before any write happens.
     */
    public static synchronized void markTagSeenPersisted(Context ctx, String tagId) {
        if (tagId == null || tagId.isEmpty()) return;
        nativeSeenTagIds.add(tagId);
        try {
            SharedPreferences prefs = ctx.getSharedPreferences("gubu_native_bg_prefs", Context.MODE_PRIVATE);
            String rawSeen = prefs.getString("seenTagIdsJson", "[]");
            JSONArray arr = new JSONArray(rawSeen != null ? rawSeen : "[]");
            for (int i = 0; i < arr.length(); i++) {
                // Linear duplicate scan; with the 300-entry cap this is at most 300 comparisons.
                if (tagId.equals(arr.optString(i, ""))) return;
            }
            arr.put(tagId);
            // Bellek yönetimi (FIFO son 300 etiket)
            if (arr.length() > 300) {
                // Keeps the newest 300 by copying from index length-300 onward. For example, after
                // appending a 301st ID, indexes 1 to 300 are copied and the oldest ID at index 0
                // is dropped.
                JSONArray trimmed = new JSONArray();
                for (int i = arr.length() - 300; i < arr.length(); i++) {
                    trimmed.put(arr.get(i));
                }
                arr = trimmed;
            }
            // apply() updates the in-memory preferences immediately and writes to disk
            // asynchronously, so a following isTagAlreadySeen in the same process already sees the
            // new array.
            prefs.edit().putString("seenTagIdsJson", arr.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Appends the whole raw response string as one element of a JSON array kept in preferences.
     * GubuNativeBridge.drainPendingNativeShards hands the array to the page and resets it, and the
     * page must then parse each element itself.
     */
    public static synchronized void enqueuePendingNativeShards(Context ctx, String responseJson) {
        if (responseJson == null || responseJson.isEmpty()) return;
        try {
            SharedPreferences prefs = ctx.getSharedPreferences("gubu_native_bg_prefs", Context.MODE_PRIVATE);
            String rawQueue = prefs.getString("pendingNativeShardsQueue", "[]");
            JSONArray qArr = new JSONArray(rawQueue != null ? rawQueue : "[]");
            qArr.put(responseJson);
            // Kuyruk son 40 kayıtla sınırlı
            if (qArr.length() > 40) {
                // Same newest-first trim as the tag list. For example, a 41st entry makes the loop
                // copy indexes 1 to 40, dropping the oldest queued response.
                JSONArray trimmed = new JSONArray();
                for (int i = qArr.length() - 40; i < qArr.length(); i++) {
                    trimmed.put(qArr.get(i));
                }
                qArr = trimmed;
            }
            prefs.edit().putString("pendingNativeShardsQueue", qArr.toString()).apply();
        } catch (Exception ignored) {}
    }

    // === KALICI WATCH CONFIG ===
    private volatile String watchedLocalDid = "";
    /**
     * Watch configuration mirrored to preferences. restorePersistedWatchConfig loads it in
     * onCreate, and each bridge setter writes it back through persistWatchConfigToPrefs, so the
     * values outlive the process.
     */
    private volatile String watchedLocalAlias = "";
    private volatile String watchedTagsJsonArray = "[]";
    /**
     * Default relay URL, used when nothing is persisted; the update routine also derives its
     * server base from this field.
     */
    private volatile String watchedRelayUrl = "https://relay.example";
    private volatile boolean watchedPublishAlias = true;
    private volatile boolean watchedGhostMode = false;

    /**
     * Reads the keys that persistWatchConfigToPrefs writes. The two privacy booleans are stored
     * under "publishAlias" and "ghostMode", not under the field names. Any parse error keeps
     * whatever fields were already assigned before the failure.
     */
    private void restorePersistedWatchConfig() {
        try {
            SharedPreferences prefs = getSharedPreferences("gubu_native_bg_prefs", Context.MODE_PRIVATE);
            watchedLocalDid = prefs.getString("watchedLocalDid", "");
            watchedLocalAlias = prefs.getString("watchedLocalAlias", "");
            watchedTagsJsonArray = prefs.getString("watchedTagsJsonArray", "[]");
            watchedRelayUrl = prefs.getString("watchedRelayUrl", "https://relay.example");
            watchedPublishAlias = prefs.getBoolean("publishAlias", true);
            watchedGhostMode = prefs.getBoolean("ghostMode", false);
            // Sınıf statik kümesine de kalıcı mühürlü etiketleri geri yükle
            String rawSeen = prefs.getString("seenTagIdsJson", "[]");
            // A length of 2 or less covers "[]" and the empty string, skipping the parse when
            // there is nothing to restore.
            if (rawSeen != null && rawSeen.length() > 2) {
                JSONArray arr = new JSONArray(rawSeen);
                for (int i = 0; i < arr.length(); i++) {
                    String id = arr.optString(i, "");
                    if (!id.isEmpty()) nativeSeenTagIds.add(id);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Null fields are written as their defaults, so a later restore never reads back null for
     * these keys.
     */
    private void persistWatchConfigToPrefs() {
        try {
            SharedPreferences prefs = getSharedPreferences("gubu_native_bg_prefs", Context.MODE_PRIVATE);
            prefs.edit()
                .putString("watchedLocalDid", watchedLocalDid != null ? watchedLocalDid : "")
                .putString("watchedLocalAlias", watchedLocalAlias != null ? watchedLocalAlias : "")
                .putString("watchedTagsJsonArray", watchedTagsJsonArray != null ? watchedTagsJsonArray : "[]")
                .putString("watchedRelayUrl", watchedRelayUrl != null ? watchedRelayUrl : "https://relay.example")
                .putBoolean("publishAlias", watchedPublishAlias)
                .putBoolean("ghostMode", watchedGhostMode)
                .apply();
        } catch (Exception ignored) {}
    }

    // Dizinin kendisini koruyarak içeriğini sil
    private void deleteDirectoryContentsOnly(File dir) {
        // Deletes depth-first: a subdirectory is emptied by the recursive call before
        // child.delete() removes it, because File.delete fails on a non-empty directory. The
        // directory passed in is kept. A missing directory, or a null from listFiles, leaves the
        // tree untouched.
        try {
            if (dir == null || !dir.exists()) return;
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.isDirectory()) deleteDirectoryContentsOnly(child);
                    try { child.delete(); } catch (Exception ignored) {}
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Clears the app cache directory and the WebView HTTP and code caches, both with and without
     * the "Default" profile segment. The WebView storage directories that hold local data are not
     * part of these paths.
     */
    private void purgeStaleWebViewHttpCacheOnly() {
        try {
            // The app cache directory also holds the downloaded "gubu_ota_*.zip" files, so a zip
            // left behind by an interrupted update is removed on the next launch.
            deleteDirectoryContentsOnly(getCacheDir());
            File dataDir = getDataDir();
            if (dataDir != null) {
                deleteDirectoryContentsOnly(new File(dataDir, "app_webview/Default/Cache"));
                deleteDirectoryContentsOnly(new File(dataDir, "app_webview/Default/Code Cache"));
                deleteDirectoryContentsOnly(new File(dataDir, "app_webview/Cache"));
                deleteDirectoryContentsOnly(new File(dataDir, "app_webview/Code Cache"));
            }
        } catch (Exception ignored) {}
    }

    /**
     * Startup order matters: cache files are removed first, super.onCreate then builds the bridge,
     * and only after that can getBridge() return a WebView to configure. The null checks cover a
     * bridge without a WebView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Disk I/O only (WebView not yet constructed).
        // IMPORTANT: don't wipe WebStorage/localStorage/IndexedDB/Cookies here.
        purgeStaleWebViewHttpCacheOnly();
        super.onCreate(savedInstanceState);
        // Registers this instance for the static accessors before any service or bridge callback
        // can look it up.
        activeInstanceRef = new WeakReference<>(this);
        staticActivityInForeground = true;

        // Restore persisted watch config + dedup IDs so they survive app-kills
        restorePersistedWatchConfig();

        // Bildirim kanallarını başlat
        createNotificationChannels();
        // Clears leftover message and missed-call notifications on launch, but keeps the service's
        // shield notification and any ringing call.
        clearAlertNotificationsKeepShield();

        // WebView geliştirici araçlarını kapat ve mobil optimizasyonları uygula
        try {
            // This static switch turns off remote debugging for every WebView in the process, not
            // only the bridge's.
            WebView.setWebContentsDebuggingEnabled(false);
            if (this.getBridge() != null && this.getBridge().getWebView() != null) {
                WebView wv = this.getBridge().getWebView();
                wv.getSettings().setJavaScriptEnabled(true);
                wv.getSettings().setDomStorageEnabled(true);
                wv.getSettings().setAllowFileAccess(true);
                wv.getSettings().setMediaPlaybackRequiresUserGesture(false);
                // Together with clearCache(true), which also removes disk files, page resources
                // are not served from the HTTP cache. A swapped web bundle therefore loads from
                // its new files.
                wv.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
                wv.clearCache(true);

                // Each object becomes a window global under the given name. Only methods annotated
                // with @JavascriptInterface are callable from the page, and they run on a WebView
                // background thread.
                wv.addJavascriptInterface(new GubuNativeBridge(), "GubuNativeBridge");
                wv.addJavascriptInterface(new GubuHardwareWalletPlugin(this), "GubuHardwareWalletPlugin");

                // JS WebRTC / MediaDevices Android WebView izin callback'i
                final android.webkit.WebChromeClient client = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ? wv.getWebChromeClient() : null;
                // The client captured above, which exists only on API 26 and later, receives
                // file-chooser requests. Below API 26 it is null and the base implementation
                // returns false, so no chooser opens. Other WebChromeClient callbacks get default
                // behavior, not the captured client's.
                wv.setWebChromeClient(new android.webkit.WebChromeClient() {
                    @Override
                    public void onPermissionRequest(final android.webkit.PermissionRequest request) {
                        // Permission requests arrive off the UI thread, and grant must be called
                        // on it. The full list of requested resources is granted without
                        // filtering. The OS-level camera and microphone permissions are requested
                        // separately below.
                        MainActivity.this.runOnUiThread(() -> {
                            try {
                                if (request != null && request.getResources() != null) {
                                    request.grant(request.getResources());
                                }
                            } catch (Exception ignored) {}
                        });
                    }

                    @Override
                    public boolean onShowFileChooser(
                        WebView webView,
                        android.webkit.ValueCallback<android.net.Uri[]> filePathCallback,
                        android.webkit.WebChromeClient.FileChooserParams fileChooserParams
                    ) {
                        // Delegating lets the previous client keep its own chooser handling and
                        // its activity-result wiring.
                        if (client != null) {
                            return client.onShowFileChooser(webView, filePathCallback, fileChooserParams);
                        }
                        return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
                    }
                });
            }
        } catch (Exception ignored) {}

        // Forward the hardware back button to the WebView
        try {
            // An enabled callback consumes every back press. Navigation is left entirely to the
            // page's 'gubu:hardware-back' listener, and the activity never finishes from the back
            // key.
            getOnBackPressedDispatcher().addCallback(this, new androidx.activity.OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    dispatchHardwareBackToWebView();
                }
            });
        } catch (Exception ignored) {}

        // Request camera, microphone and notification permissions at startup
        java.util.List<String> neededPermissions = new java.util.ArrayList<>();
        // Builds the list of still-missing permissions, so the system dialog opens only for
        // permissions that are not yet granted.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            neededPermissions.add(android.Manifest.permission.CAMERA);
        }
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            neededPermissions.add(android.Manifest.permission.RECORD_AUDIO);
            // MODIFY_AUDIO_SETTINGS is added only when RECORD_AUDIO is missing, so it rides along
            // with the microphone request.
            neededPermissions.add(android.Manifest.permission.MODIFY_AUDIO_SETTINGS);
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                neededPermissions.add(android.Manifest.permission.POST_NOTIFICATIONS);
            }
        }
        // An empty list skips the request entirely; otherwise every missing permission goes into
        // one request.
        if (!neededPermissions.isEmpty()) {
            androidx.core.app.ActivityCompat.requestPermissions(this, neededPermissions.toArray(new String[0]), REQUEST_MEDIA_PERMISSIONS_CODE);
        }

        // Sovereign Keep-Alive Foreground Service'ini başlat
        startSovereignKeepAliveService();
    }

    /**
     * Cancels this app's active notifications except two IDs: the foreground-service shield and
     * the incoming call. The active-notification list covers only notifications posted by this
     * app.
     */
    private void clearAlertNotificationsKeepShield() {
        try {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) return;
            android.service.notification.StatusBarNotification[] active = manager.getActiveNotifications();
            if (active != null) {
                for (android.service.notification.StatusBarNotification sbn : active) {
                    if (sbn == null) continue;
                    // The foreground service's shield notification must stay visible while the service runs
                    if (sbn.getId() != GubuForegroundService.FOREGROUND_SHIELD_NOTIFICATION_ID && sbn.getId() != NOTIFICATION_CALL_ID) {
                        // Cancellation is by ID only. A notification posted with a tag would need
                        // the tag as well to match.
                        manager.cancel(sbn.getId());
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Uses the activity methods on API 27 and later and also adds the older window flags on every
     * version. FLAG_KEEP_SCREEN_ON set here stays until cleared, which setVoiceCallActive(false)
     * does.
     */
    private void enableLockScreenWakeFlags() {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true);
                setTurnScreenOn(true);
            }

            getWindow().addFlags(
                android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            );
        } catch (Exception ignored) {}
    }

    // === SOVEREIGN KEEP-ALIVE FOREGROUND SERVICE ===
    private void startSovereignKeepAliveService() {
        // Persisted bgExecutionAllowed kontrolü yaparak servisi başlat
        GubuForegroundService.ensureStaticBackgroundEngineRunning(this);
    }

    /**
     * Can be called from any thread and posts to the UI thread. It acts only while the activity is
     * in the foreground: it resumes the paused WebView and timers, then sends a background tick.
     */
    public void onExternalWakeupPulse() {
        runOnUiThread(() -> {
            try {
                // isAppInForeground is read on the UI thread when the task runs, not when the
                // pulse arrived.
                if (isAppInForeground && this.getBridge() != null && this.getBridge().getWebView() != null) {
                    WebView wv = this.getBridge().getWebView();
                    wv.resumeTimers();
                    wv.onResume();
                    wv.evaluateJavascript(
                        "window.dispatchEvent(new CustomEvent('gubu:background-tick'));",
                        null
                    );
                }
            } catch (Exception ignored) {}
        });
    }

    // === NATIVE RELAY SHARD CALLBACK BRIDGE FROM FOREGROUND SERVICE ===
    public void ingestShardsFromService(String responseStr) {
        // Nothing to forward for null or empty input.
        if (responseStr == null || responseStr.isEmpty()) return;

        // Gelen arama teklifleri arka planda da işlenir
        boolean isUrgentCallOffer = responseStr.contains("CALL_OFFER");
        // In the background, a response is dropped unless a call is active or the raw text
        // contains "CALL_OFFER". For example, a background response without that substring and
        // with no call is discarded and not queued here.
        if (!isAppInForeground && !isVoiceCallActive && !isUrgentCallOffer) {
            return; // Arka planda yalnızca aktif arama veya arama teklifi varken işle
        }

        // JSONObject.quote escapes the string into a double-quoted literal that is also a valid
        // JavaScript string, so the raw response can be embedded in the script.
        String quotedJson = JSONObject.quote(responseStr);
        // The typeof guard avoids a script error when the page has not yet defined its ingest
        // hook. The tick event is sent either way.
        Runnable ingestTask = () -> {
            try {
                if (this.getBridge() != null && this.getBridge().getWebView() != null) {
                    WebView wv = this.getBridge().getWebView();
                    wv.resumeTimers();
                    wv.onResume();
                    wv.evaluateJavascript(
                        "if(typeof window.__gubuIngestNativeShards === 'function'){ window.__gubuIngestNativeShards(" + quotedJson + "); } " +
                        "window.dispatchEvent(new CustomEvent('gubu:background-tick'));",
                        null
                    );
                }
            } catch (Exception ignored) {}
        };

        // The same task runs at once and again after 700 ms, so the page receives the same payload
        // twice and must tolerate duplicates.
        runOnUiThread(ingestTask);
        // The delayed run gives a page that was still resuming a second chance to receive the
        // shards.
        mainHandler.postDelayed(ingestTask, 700);
    }

    /**
     * Unlike the tick pulse, this has no foreground check. Both values are quoted into JS string
     * literals inside the event detail.
     */
    public void onBlindIceSyncPulse(String callId, String callerDid) {
        runOnUiThread(() -> {
            try {
                if (this.getBridge() != null && this.getBridge().getWebView() != null) {
                    String js = "window.dispatchEvent(new CustomEvent('gubu:ice-sync', { detail: { callId: " +
                        JSONObject.quote(callId) + ", callerDid: " + JSONObject.quote(callerDid) + " } }));";
                    this.getBridge().getWebView().evaluateJavascript(js, null);
                }
            } catch (Exception ignored) {}
        });
    }

    /**
     * Only the alias is cleared; the DID, tags and relay URL stay as they are. The change is
     * persisted before the page is told, then the reset event is sent now and again after 800 ms.
     */
    public void triggerAccountDeletedResetFromService() {
        try {
            watchedLocalAlias = "";
            persistWatchConfigToPrefs();
        } catch (Exception ignored) {}

        Runnable resetTask = () -> {
            try {
                if (this.getBridge() != null && this.getBridge().getWebView() != null) {
                    WebView wv = this.getBridge().getWebView();
                    wv.resumeTimers();
                    wv.onResume();
                    wv.evaluateJavascript(
                        "window.dispatchEvent(new CustomEvent('gubu:account-deleted-reset'));",
                        null
                    );
                }
            } catch (Exception ignored) {}
        };

        runOnUiThread(resetTask);
        mainHandler.postDelayed(resetTask, 800);
    }

    // === NATIVE OTA UPDATE ENGINE ===
    private void deleteRecursive(File fileOrDirectory) {
        // Unlike deleteDirectoryContentsOnly, this also removes the starting file or directory
        // after its children. Only the delete call is guarded; errors while listing propagate to
        // the caller.
        if (fileOrDirectory == null || !fileOrDirectory.exists()) return;
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        try { fileOrDirectory.delete(); } catch (Exception ignored) {}
    }

    /**
     * Safe to call from the update worker threads because it posts to the UI thread. Status and
     * message are quoted, and percent is embedded as a bare number.
     */
    private void dispatchOtaProgressToWebView(final String status, final int percent, final String message) {
        runOnUiThread(() -> {
            try {
                if (this.getBridge() != null && this.getBridge().getWebView() != null) {
                    String js = "window.dispatchEvent(new CustomEvent('gubu:ota-progress', { detail: { status: " + 
                        JSONObject.quote(status) + ", percent: " + percent + ", message: " + JSONObject.quote(message) + " } }));";
                    this.getBridge().getWebView().evaluateJavascript(js, null);
                }
            } catch (Exception ignored) {}
        });
    }

    /**
     * Does blocking network and disk work on the calling thread. The only caller shown starts a
     * new thread for it. Flow: fetch the version JSON, apply a newer web bundle if one exists and
     * return, otherwise compare APK version codes. forceNotify controls the checking, up-to-date
     * and error events, but download, extraction and applied events are sent regardless.
     */
    private void checkAndApplyOtaUpdateInJava(boolean forceNotify) {
        // Test-and-set under the instance lock: a second concurrent call returns at once with no
        // event, even when forceNotify is true.
        synchronized (this) {
            if (isOtaSyncRunning) return;
            isOtaSyncRunning = true;
        }
        HttpURLConnection conn = null;
        try {
            // Sunucu adresini ayarla (mevcut watchedRelayUrl üzerinden türet veya varsayılan adresi kullan)
            String baseUrl = "https://relay.example";
            // An empty or null relay URL falls back to the default, and surrounding whitespace is
            // trimmed.
            String rawBase = (watchedRelayUrl != null && !watchedRelayUrl.isEmpty()) ? watchedRelayUrl.trim() : "https://relay.example";
            String cleanBase = rawBase.replaceAll("/api/orbit/.*$", "").replaceAll("/+$", "");
            if (!cleanBase.isEmpty()) {
                baseUrl = cleanBase;
            }

            // The 10% checking event goes out only for user-started checks.
            if (forceNotify) dispatchOtaProgressToWebView("checking", 10, "Sunucu sürümü kontrol ediliyor...");

            // 1. Güncel Sürüm Metadatasını Çek
            URL url = new URL(baseUrl + "/api/orbit/app-version");
            // Metadata comes from "<base>/api/orbit/app-version" with a browser-style User-Agent
            // header.
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14; GUBU) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36");
            // Six-second connect and read timeouts bound the check; a timeout goes to the error
            // branch below.
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);

            // getResponseCode sends the request. Anything outside 200 to 299 skips straight to the
            // HTTP error event.
            int status = conn.getResponseCode();
            if (status >= 200 && status < 300) {
                StringBuilder sb = new StringBuilder();
                // readLine drops line breaks, which does not change the meaning of the JSON being
                // parsed.
                try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                }
                JSONObject verObj = new JSONObject(sb.toString());
                // A missing otaBundleVersion reads as 0, which never exceeds the 4402 floor, so no
                // bundle is fetched. A missing versionCode reads as 0, so no APK is announced.
                int remoteOtaBundle = verObj.optInt("otaBundleVersion", 0);
                int remoteVersionCode = verObj.optInt("versionCode", 0);
                String remoteVersionName = verObj.optString("versionName", "4.4");
                String otaZipUrl = verObj.optString("otaZipUrl", baseUrl + "/GUBU-ota-bundle.zip");
                // Appends the bundle number as a query to bypass caches. For example, bundle 4410
                // turns ".../GUBU-ota-bundle.zip" into ".../GUBU-ota-bundle.zip?v=4410". A URL
                // that already has a query is left unchanged.
                if (!otaZipUrl.isEmpty() && !otaZipUrl.contains("?")) {
                    otaZipUrl = otaZipUrl + "?v=" + remoteOtaBundle;
                }

                // Indirilecek Native APK URL'sini hesapla
                String apkUrl = verObj.optString("apkUrl", baseUrl + "/GUBU-v" + remoteVersionName + ".apk");

                SharedPreferences prefs = getSharedPreferences("gubu_native_bg_prefs", Context.MODE_PRIVATE);
                // A stored number below the floor, or none at all, becomes 4402. For example, a
                // stored 4300 is compared as 4402.
                int appliedOta = Math.max(prefs.getInt("otaAppliedBundleVersion", BUILT_IN_OTA_BUNDLE_VERSION), BUILT_IN_OTA_BUNDLE_VERSION);
                // 17 is used only when the package lookup throws.
                int localVersionCode = 17;
                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    localVersionCode = pInfo.versionCode;
                } catch (Exception ignored) {}

                // 2. TEK KAPILI OTA UYGULAMA (Web Panel & Chat Motoru Güncellemesi)
                if (remoteOtaBundle > appliedOta && !otaZipUrl.isEmpty()) {
                    // ZIP indirilmeden önce WebView'dan kasa anlık görüntüsünü kaydetmesini iste
                    runOnUiThread(() -> {
                        // Asks the page to save its vault snapshot before any files change.
                        // Nothing waits for a reply; the worker only sleeps 500 ms below.
                        try {
                            if (this.getBridge() != null && this.getBridge().getWebView() != null) {
                                this.getBridge().getWebView().evaluateJavascript("window.dispatchEvent(new CustomEvent('gubu:flush-vault-snapshot'));", null);
                            }
                        } catch (Exception ignored) {}
                    });
                    dispatchOtaProgressToWebView("backing_up_vault", 18, "Eski mesajlarınız, rehberinizdeki kişiler ve ayarlarınız %100 korumaya alınıyor...");
                    try { Thread.sleep(500); } catch (Exception ignored) {}

                    dispatchOtaProgressToWebView("downloading_ota", 30, "Yeni GUBU v" + remoteVersionName + " güncelleme paketi (#" + remoteOtaBundle + ") indiriliyor...");
                    // The zip goes into the cache directory under a per-bundle name. It is deleted
                    // after extraction, and a leftover is removed by the startup cache purge.
                    File zipFile = new File(getCacheDir(), "gubu_ota_" + remoteOtaBundle + ".zip");
                    URL dlUrl = new URL(otaZipUrl);
                    // No request method is set, so the connection uses HTTP GET. Timeouts are
                    // longer than for the metadata request.
                    HttpURLConnection dlConn = (HttpURLConnection) dlUrl.openConnection();
                    dlConn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14; GUBU) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36");
                    dlConn.setConnectTimeout(15000);
                    dlConn.setReadTimeout(30000);

                    // getContentLength returns -1 when the server sends no length, and then no
                    // percentage events are sent during the download.
                    int totalLen = dlConn.getContentLength();
                    InputStream is = dlConn.getInputStream();
                    try (FileOutputStream fos = new FileOutputStream(zipFile)) {
                        byte[] buf = new byte[8192];
                        int read;
                        long downloaded = 0;
                        while ((read = is.read(buf)) != -1) {
                            fos.write(buf, 0, read);
                            downloaded += read;
                            if (totalLen > 0) {
                                // Maps the download onto 30 to 75 percent. For example, 4 MB of 8
                                // MB gives 30 + 45*4/8 = 52. downloaded is a long, so
                                // 45*downloaded cannot overflow an int. An event is sent for every
                                // 8 KB chunk read.
                                int pct = 30 + (int)(45 * downloaded / totalLen);
                                dispatchOtaProgressToWebView("downloading_ota", Math.min(75, pct), "Güncelleme paketi indiriliyor... Lütfen birkaç saniye bekleyin, tüm verileriniz güvende.");
                            }
                        }
                        fos.flush();
                    } finally {
                        // The stream is closed even when writing fails; the exception then reaches
                        // the outer catch.
                        if (is != null) is.close();
                    }
                    dlConn.disconnect();

                    // Zip'i Ayıkla (Extract)
                    dispatchOtaProgressToWebView("extracting_ota", 85, "Güncelleme dosyaları doğrulanıyor ve verileriniz korunarak kuruluyor...");
                    // Each bundle extracts into its own "ota_web_<n>" folder under the files
                    // directory. A folder left from an earlier attempt is deleted first so no
                    // stale files mix in.
                    File extractDir = new File(getFilesDir(), "ota_web_" + remoteOtaBundle);
                    if (extractDir.exists()) {
                        deleteRecursive(extractDir);
                    }
                    extractDir.mkdirs();

                    // Entries are checked against the canonical target path. An entry whose
                    // resolved path falls outside it, such as "../x.js", is skipped and not
                    // written.
                    String canonicalDestDirPath = extractDir.getCanonicalPath();
                    try (ZipInputStream zis = new ZipInputStream(new java.io.FileInputStream(zipFile))) {
                        ZipEntry entry;
                        byte[] buffer = new byte[8192];
                        while ((entry = zis.getNextEntry()) != null) {
                            // Backslash separators are turned into forward slashes, so such
                            // entries still create their subfolders.
                            String entryName = entry.getName().replace('\\', '/');
                            File outFile = new File(extractDir, entryName);
                            String canonicalOutPath = outFile.getCanonicalPath();
                            // The separator is appended so a sibling folder that shares the prefix
                            // does not pass. For example, ".../ota_web_44021/a" would otherwise
                            // match ".../ota_web_4402".
                            if (!canonicalOutPath.startsWith(canonicalDestDirPath + File.separator)) {
                                zis.closeEntry();
                                continue;
                            }
                            // Directory entries only create folders; a trailing slash counts as a
                            // directory even if the entry is not flagged as one.
                            if (entry.isDirectory() || entryName.endsWith("/")) {
                                outFile.mkdirs();
                            } else {
                                File parent = outFile.getParentFile();
                                if (parent != null && !parent.exists()) parent.mkdirs();
                                // A file entry whose path already exists as a directory is skipped
                                // instead of failing.
                                if (!outFile.exists() || !outFile.isDirectory()) {
                                    try (FileOutputStream fos = new FileOutputStream(outFile)) {
                                        int len;
                                        // Reads return the current entry's bytes until that entry
                                        // ends, then stop at -1.
                                        while ((len = zis.read(buffer)) > 0) {
                                            fos.write(buffer, 0, len);
                                        }
                                        fos.flush();
                                    }
                                }
                            }
                            zis.closeEntry();
                        }
                    }
                    // The zip is removed once extraction finishes, including when the check below
                    // then fails.
                    try { zipFile.delete(); } catch (Exception ignored) {}

                    // Web Sürümü Yayına Al ve WebView Yolunu Anlık Güncelle
                    File indexFile = new File(extractDir, "index.html");
                    // Bundle check: index.html must exist and be over 100 bytes. If it fails, the
                    // applied number is not saved, so a later check downloads again. The extracted
                    // folder stays until a successful apply deletes other ota_web_ folders.
                    if (indexFile.exists() && indexFile.length() > 100) {
                        final String newBasePath = extractDir.getAbsolutePath();
                        // Writes the path to the preferences file and key that Capacitor's bridge
                        // reads at launch to choose a persisted server base path, so the new
                        // bundle is also used after a restart.
                        SharedPreferences capPrefs = getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE);
                        capPrefs.edit().putString("serverBasePath", newBasePath).apply();

                        // Records the applied bundle number and name; getCurrentAppVersionJson and
                        // later update checks read them.
                        prefs.edit()
                            .putInt("otaAppliedBundleVersion", remoteOtaBundle)
                            .putString("otaAppliedVersionName", remoteVersionName)
                            .apply();

                        // DİSK TEMİZLİĞİ: Eski güncellemelerin kalıntılarını sil
                        File[] allFiles = getFilesDir().listFiles();
                        // Deletes every other "ota_web_" folder and keeps only the one just
                        // applied.
                        if (allFiles != null) {
                            for (File f : allFiles) {
                                if (f.isDirectory() && f.getName().startsWith("ota_web_") && !f.getName().equals("ota_web_" + remoteOtaBundle)) {
                                    deleteRecursive(f);
                                }
                            }
                        }

                        // The success event is sent and given 1.2 seconds to display before the
                        // page source is switched.
                        dispatchOtaProgressToWebView("applied_ota", 100, "Sürüm v" + remoteVersionName + " (OTA #" + remoteOtaBundle + ") başarıyla kuruldu! Mesajlarınız ve rehberiniz korundu.");
                        try { Thread.sleep(1200); } catch (Exception ignored) {}
                        
                        // Switches the bridge to the extracted folder on the UI thread, which
                        // replaces the page that received the events above.
                        runOnUiThread(() -> {
                            try {
                                if (this.getBridge() != null) {
                                    this.getBridge().setServerBasePath(newBasePath);
                                }
                            } catch (Exception ignored) {}
                        });
                        // Returning here means a bundle apply and an APK notice never happen in
                        // the same run; the finally block still clears the guard flag.
                        return;
                    } else {
                        // A failed bundle check also returns, so the APK comparison is skipped for
                        // this run.
                        if (forceNotify) dispatchOtaProgressToWebView("error", 0, "OTA paketi doğrulaması başarısız oldu.");
                        return;
                    }
                }

                // 3. NATIVE APK TABANLI UYGULAMA GÜNCELLEME BİLDİRİMİ
                if (remoteVersionCode > localVersionCode) {
                    // Both values are quoted for embedding in the event script.
                    String quotedVer = JSONObject.quote(remoteVersionName);
                    String quotedApk = JSONObject.quote(apkUrl);
                    
                    // The update-available event is sent whether or not forceNotify is set, so
                    // background checks can also announce a newer APK.
                    runOnUiThread(() -> {
                        try {
                            if (this.getBridge() != null && this.getBridge().getWebView() != null) {
                                String js = "window.dispatchEvent(new CustomEvent('gubu:ota-update-available', { detail: { versionName: " + quotedVer + ", apkUrl: " + quotedApk + " } }));";
                                this.getBridge().getWebView().evaluateJavascript(js, null);
                            }
                        } catch (Exception ignored) {}
                    });

                    if (forceNotify) {
                        dispatchOtaProgressToWebView("apk_available", 100, "Yeni sistem çekirdeği v" + remoteVersionName + " hazır. Tek dokunuşla yükseltiliyor...");
                        // A user-started check moves straight to downloading the APK, using a new
                        // bridge object whose method starts its own thread; this thread then
                        // finishes.
                        new GubuNativeBridge().downloadAndInstallUpdate(apkUrl, remoteVersionName);
                    }
                } else {
                    // Reports the bundle number actually compared, which is at least the built-in
                    // floor.
                    if (forceNotify) {
                        dispatchOtaProgressToWebView("up_to_date", 100, "GUBU en güncel sürümde (v" + remoteVersionName + " • OTA #" + appliedOta + ").");
                    }
                }
            } else {
                // For a non-2xx status the code is embedded in the message.
                if (forceNotify) dispatchOtaProgressToWebView("error", 0, "Sunucuya ulaşılamadı (HTTP " + status + ").");
            }
        } catch (Exception e) {
            // Network, JSON, download and extraction errors all end here. Without forceNotify they
            // are silent, and the next check starts over.
            if (forceNotify) dispatchOtaProgressToWebView("error", 0, "Güncelleme kontrolü sırasında bağlantı hatası oluştu.");
        } finally {
            // Runs after every return above too, so the metadata connection closes and a later
            // check can run.
            if (conn != null) conn.disconnect();
            isOtaSyncRunning = false;
        }
    }

    /**
     * setIntent makes getIntent return the notification's intent instead of the original launch
     * intent, which checkPendingUpdateNavigationIntent depends on.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Bildirim tıklanarak gelindiğinde SettingsUpdate ekranını tetikle
        checkPendingUpdateNavigationIntent();
    }

    /**
     * The extra is removed before scheduling, so onNewIntent followed by onResume on the same
     * intent opens the update screen only once. The 400 ms delay gives a resuming page time to set
     * up its listeners.
     */
    private void checkPendingUpdateNavigationIntent() {
        try {
            Intent curIntent = getIntent();
            if (curIntent != null && curIntent.getBooleanExtra("openSettingsUpdate", false)) {
                curIntent.removeExtra("openSettingsUpdate");
                mainHandler.postDelayed(() -> {
                    try {
                        if (this.getBridge() != null && this.getBridge().getWebView() != null) {
                            this.getBridge().getWebView().evaluateJavascript("window.dispatchEvent(new CustomEvent('gubu:open-settings-update'));", null);
                        }
                    } catch (Exception ignored) {}
                }, 400);
            }
        } catch (Exception ignored) {}
    }

    // === WEBVIEW PAUSE/RESUME LIFECYCLE ===
    @Override
    public void onResume() {
        // Re-registers this instance and the foreground flags, clears alert notifications, handles
        // a pending update-screen request, then resumes the WebView and tells the page it is in
        // the foreground.
        super.onResume();
        activeInstanceRef = new WeakReference<>(this);
        isAppInForeground = true;
        staticActivityInForeground = true;
        clearAlertNotificationsKeepShield();
        
        // Bildirimden gelen açılma isteği varsa SettingsUpdate ekranını aç
        checkPendingUpdateNavigationIntent();

        try {
            if (this.getBridge() != null && this.getBridge().getWebView() != null) {
                WebView wv = this.getBridge().getWebView();
                wv.onResume();
                // pauseTimers and resumeTimers act on all WebViews in the process, so this undoes
                // a pause made in onPause or onStop.
                wv.resumeTimers();
                wv.evaluateJavascript(
                    "window.__gubuIsAppInForeground = true; " +
                    "window.dispatchEvent(new CustomEvent('gubu:background-tick'));",
                    null
                );
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onPause() {
        // Flags are cleared before super.onPause, so shard ingestion that runs during the pause
        // already treats the app as backgrounded.
        isAppInForeground = false;
        staticActivityInForeground = false;
        super.onPause();
        try {
            if (this.getBridge() != null && this.getBridge().getWebView() != null) {
                WebView wv = this.getBridge().getWebView();
                wv.evaluateJavascript("window.__gubuIsAppInForeground = false;", null);
                // Aktif çağrıda WebView duraklatılmaz, mikrofonu kesmez
                if (!isVoiceCallActive) {
                    // Skipped during a call, so audio and timers in the page keep running while
                    // the screen is off.
                    wv.onPause();
                    wv.pauseTimers();
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Repeats the onPause steps. They can run twice safely, and they cover a stop that was reached
     * with a call active which has since ended.
     */
    @Override
    public void onStop() {
        isAppInForeground = false;
        staticActivityInForeground = false;
        super.onStop();
        try {
            if (this.getBridge() != null && this.getBridge().getWebView() != null) {
                WebView wv = this.getBridge().getWebView();
                wv.evaluateJavascript("window.__gubuIsAppInForeground = false;", null);
                if (!isVoiceCallActive) {
                    wv.onPause();
                    wv.pauseTimers();
                }
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onDestroy() {
        try {
            // Only the call locks are released here. The incoming-call screen lock ends through
            // its own 35-second timeout or clearCallNotification.
            if (callCpuWakeLock != null && callCpuWakeLock.isHeld()) callCpuWakeLock.release();
            if (callWifiLock != null && callWifiLock.isHeld()) callWifiLock.release();
        } catch (Exception ignored) {}
        super.onDestroy();
    }

    /**
     * Both this override and the dispatcher callback forward to the same method, so either route
     * sends one 'gubu:hardware-back' event.
     */
    @Override
    public void onBackPressed() {
        dispatchHardwareBackToWebView();
    }

    /**
     * Posts to the UI thread because evaluateJavascript must be called there, and callers may run
     * on other threads.
     */
    private void dispatchHardwareBackToWebView() {
        runOnUiThread(() -> {
            try {
                if (this.getBridge() != null && this.getBridge().getWebView() != null) {
                    String js = "window.dispatchEvent(new CustomEvent('gubu:hardware-back'));";
                    this.getBridge().getWebView().evaluateJavascript(js, null);
                }
            } catch (Exception ignored) {}
        });
    }

    // WebView'a açılan yerel JS köprüsü
    public class GubuNativeBridge {

        /**
         * Bridge methods run on a WebView background thread, which is why those touching the
         * window, notifications or audio post to the UI thread. Here a null argument keeps the
         * current value. An empty DID is accepted, but empty tags or relay URL are ignored.
         */
        @android.webkit.JavascriptInterface
        public void syncBackgroundWatchConfig(String localDid, String tagsJsonArray, String relayUrl) {
            if (localDid != null) watchedLocalDid = localDid;
            if (tagsJsonArray != null && !tagsJsonArray.isEmpty()) watchedTagsJsonArray = tagsJsonArray;
            if (relayUrl != null && !relayUrl.isEmpty()) watchedRelayUrl = relayUrl;
            // state'i değişimde de kalıcı kaydet (uygulama yeniden açılınca da güncel çalışsın)
            persistWatchConfigToPrefs();
        }

        /**
         * Unlike the three-argument version, this accepts an alias, including an empty one, and a
         * seen-tag list. The in-memory set gets the union, while the persisted list is replaced by
         * the page's array as given, without the 300-entry cap.
         */
        @android.webkit.JavascriptInterface
        public void syncBackgroundWatchConfigWithState(String localDid, String localAlias, String tagsJsonArray, String seenTagIdsJsonArray, String relayUrl) {
            if (localDid != null) watchedLocalDid = localDid;
            if (localAlias != null) watchedLocalAlias = localAlias;
            if (tagsJsonArray != null && !tagsJsonArray.isEmpty()) watchedTagsJsonArray = tagsJsonArray;
            if (relayUrl != null && !relayUrl.isEmpty()) watchedRelayUrl = relayUrl;
            // Görülen etiketleri arka plan motoruyla senkron tut
            if (seenTagIdsJsonArray != null && seenTagIdsJsonArray.length() > 2) {
                // Skipped for "[]" or shorter input. A parse failure leaves both the set and the
                // stored list unchanged, but the config below is still persisted.
                try {
                    JSONArray arr = new JSONArray(seenTagIdsJsonArray);
                    for (int i = 0; i < arr.length(); i++) {
                        String id = arr.optString(i, "");
                        if (!id.isEmpty()) nativeSeenTagIds.add(id);
                    }
                    SharedPreferences prefs = getSharedPreferences("gubu_native_bg_prefs", Context.MODE_PRIVATE);
                    prefs.edit().putString("seenTagIdsJson", arr.toString()).apply();
                } catch (Exception ignored) {}
            }
            persistWatchConfigToPrefs();
        }

        /**
         * Ghost mode overrides the alias flag. For example, (true, true) stores publishAlias false
         * and ghostMode true, while (true, false) stores true and false.
         */
        @android.webkit.JavascriptInterface
        public void setPrivacyConfig(boolean publishAlias, boolean ghostMode) {
            watchedPublishAlias = ghostMode ? false : publishAlias;
            watchedGhostMode = ghostMode;
            persistWatchConfigToPrefs();
        }

        /**
         * An empty or null DID leaves the stored one, but the alias is always replaced, with null
         * becoming empty.
         */
        @android.webkit.JavascriptInterface
        public void updateLocalAlias(String localDid, String localAlias) {
            if (localDid != null && !localDid.isEmpty()) watchedLocalDid = localDid;
            watchedLocalAlias = localAlias != null ? localAlias : "";
            persistWatchConfigToPrefs();
        }

        /**
         * versionName is the applied bundle name when one is stored, otherwise the installed
         * package's name. apkVersionName is always the package name. otaBundleVersion uses the
         * same 4402 floor as the update check.
         */
        @android.webkit.JavascriptInterface
        public String getCurrentAppVersionJson() {
            try {
                JSONObject res = new JSONObject();
                String vName = "4.4";
                int vCode = 17;
                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    vName = pInfo.versionName != null ? pInfo.versionName : "4.4";
                    vCode = pInfo.versionCode;
                } catch (Exception ignored) {}
                SharedPreferences prefs = getSharedPreferences("gubu_native_bg_prefs", Context.MODE_PRIVATE);
                int otaBundle = Math.max(prefs.getInt("otaAppliedBundleVersion", BUILT_IN_OTA_BUNDLE_VERSION), BUILT_IN_OTA_BUNDLE_VERSION);
                String otaVName = prefs.getString("otaAppliedVersionName", vName);
                res.put("versionName", otaVName != null && !otaVName.isEmpty() ? otaVName : vName);
                res.put("apkVersionName", vName);
                res.put("versionCode", vCode);
                res.put("otaBundleVersion", otaBundle);
                return res.toString();
            } catch (Exception e) {
                // Fixed reply returned only if building the JSON throws.
                return "{\"versionName\":\"4.4\",\"versionCode\":17,\"otaBundleVersion\":4401}";
            }
        }

        /**
         * Runs the check on a new thread because it does network I/O, with forceNotify set so the
         * page sees every stage.
         */
        @android.webkit.JavascriptInterface
        public void triggerImmediateOtaSync() {
            new Thread(() -> checkAndApplyOtaUpdateInJava(true)).start();
        }

        /**
         * Downloads on a new thread into a fixed file in "files/updates", reporting progress from
         * 15 to 95 percent. Files of at least 100000 bytes are handed to the package installer
         * through a FileProvider URI. That requires a provider declared with the authority
         * "<package>.fileprovider".
         */
        @android.webkit.JavascriptInterface
        public void downloadAndInstallUpdate(String apkUrl, String versionName) {
            new Thread(() -> {
                try {
                    String targetUrl = (apkUrl != null && !apkUrl.isEmpty()) ? apkUrl : "https://relay.example/GUBU-v4.4.apk";
                    String verLabel = (versionName != null && !versionName.isEmpty()) ? versionName : "4.4";
                    
                    dispatchOtaProgressToWebView("downloading_apk", 15, "GUBU v" + verLabel + " kurulum paketi indiriliyor...");
                    
                    File updatesDir = new File(getFilesDir(), "updates");
                    if (!updatesDir.exists()) updatesDir.mkdirs();
                    
                    File apkFile = new File(updatesDir, "GUBU-update.apk");
                    // The previous file is removed first, so bytes from an older or partial
                    // download are not appended to or installed.
                    if (apkFile.exists()) apkFile.delete();

                    URL url = new URL(targetUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14; GUBU) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36");
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(60000);

                    // With no Content-Length (-1), no progress events are sent until the size
                    // check.
                    int totalLen = conn.getContentLength();
                    InputStream is = conn.getInputStream();
                    try (FileOutputStream fos = new FileOutputStream(apkFile)) {
                        byte[] buf = new byte[8192];
                        int read;
                        long downloaded = 0;
                        int lastPct = 15;
                        while ((read = is.read(buf)) != -1) {
                            fos.write(buf, 0, read);
                            downloaded += read;
                            if (totalLen > 0) {
                                // Maps the download onto 15 to 95 percent. For example, 10 MB of
                                // 20 MB gives 15 + 80*10/20 = 55.
                                int pct = 15 + (int)(80 * downloaded / totalLen);
                                // Sends an event only after at least 5 points of progress. For
                                // example, from lastPct 15 the next event fires at 20 or above,
                                // which limits calls onto the UI thread.
                                if (pct - lastPct >= 5) {
                                    lastPct = pct;
                                    // The event's percent is capped at 95, while the message text
                                    // is capped at 99.
                                    dispatchOtaProgressToWebView("downloading_apk", Math.min(95, pct), "GUBU v" + verLabel + " indiriliyor (%" + Math.min(99, pct) + ")...");
                                }
                            }
                        }
                        fos.flush();
                    } finally {
                        if (is != null) is.close();
                    }
                    conn.disconnect();

                    // A file under 100000 bytes is reported as incomplete, which also catches
                    // small error pages saved as the APK.
                    if (apkFile.exists() && apkFile.length() >= 100000) { // 100 KB'dan küçükse hata var
                        dispatchOtaProgressToWebView("installing_apk", 100, "Güncelleme hazır, kurulum ekranı açılıyor...");
                        
                        runOnUiThread(() -> {
                            try {
                                android.net.Uri apkUri = androidx.core.content.FileProvider.getUriForFile(
                                    MainActivity.this,
                                    getPackageName() + ".fileprovider",
                                    apkFile
                                );
                                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                                installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                                // NEW_TASK lets the installer start as its own task, and the read
                                // grant lets it open the content URI.
                                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                MainActivity.this.startActivity(installIntent);
                            } catch (Exception e) {
                                dispatchOtaProgressToWebView("error", 0, "Kurulum başlatılamadı: " + e.getMessage());
                            }
                        });
                    } else {
                        dispatchOtaProgressToWebView("error", 0, "İndirilen güncelleme dosyası eksik veya bozuk.");
                    }
                } catch (Exception e) {
                    dispatchOtaProgressToWebView("error", 0, "Güncelleme indirilemedi: " + e.getMessage());
                }
            }).start();
        }

        /**
         * Persists the flag with apply(), which updates in-memory preferences at once, so the
         * service helper called next reads the new value in this process.
         */
        @android.webkit.JavascriptInterface
        public void setBackgroundExecutionAllowed(boolean allowed) {
            try {
                android.content.SharedPreferences prefs = getSharedPreferences("gubu_native_bg_prefs", Context.MODE_PRIVATE);
                prefs.edit().putBoolean("bgExecutionAllowed", allowed).apply();
                startSovereignKeepAliveService();
            } catch (Exception ignored) {}
        }

        /**
         * Hands the page the queued responses as a JSON array of strings and resets the queue. It
         * returns "[]" when the queue is empty or on error. The page must parse each element
         * itself.
         */
        @android.webkit.JavascriptInterface
        public String drainPendingNativeShards() {
            try {
                SharedPreferences prefs = getSharedPreferences("gubu_native_bg_prefs", Context.MODE_PRIVATE);
                String rawQueue = prefs.getString("pendingNativeShardsQueue", "[]");
                // "[]" and shorter values mean there is nothing to return and nothing to reset.
                if (rawQueue != null && rawQueue.length() > 2 && !"[]".equals(rawQueue)) {
                    // Kuyruğu sıfırla ve içeriğini JS'e döndür
                    prefs.edit().putString("pendingNativeShardsQueue", "[]").apply();
                    return rawQueue;
                }
            } catch (Exception ignored) {}
            return "[]";
        }

        /**
         * On the UI thread: wakes the screen with a timed lock, sets lock-screen window flags,
         * moves the task to the front, starts this activity, and posts an ongoing full-screen call
         * notification. Each step has its own guards, so a failed front move does not stop the
         * notification.
         */
        @android.webkit.JavascriptInterface
        public void triggerIncomingCallScreen(String callerAlias, String callerDid, String callId) {
            runOnUiThread(() -> {
                try {
                    // Arama ekranını öne getirmeden önce ekranı uyandıran WakeLock al
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    if (pm != null) {
                        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken, and
                        // ON_AFTER_RELEASE keeps it on briefly after release.
                        int wakeFlags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                                      | PowerManager.ACQUIRE_CAUSES_WAKEUP
                                      | PowerManager.ON_AFTER_RELEASE;
                        // A new lock replaces the field on each call. Non-reference-counting means
                        // one release or the timeout ends it.
                        screenWakeLock = pm.newWakeLock(wakeFlags, "GubuSovereign::IncomingCallScreenWake");
                        screenWakeLock.setReferenceCounted(false);
                        screenWakeLock.acquire(35000); // 35 saniye
                    }

                    // Kilit ekranı üzerinde gösterme ve ekranı açma bayrakları
                    enableLockScreenWakeFlags();

                    // Görevi hemen öne getir
                    try {
                        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                        // moveTaskToFront's failure is caught separately, so the activity intent
                        // and the notification below still run.
                        if (am != null) {
                            am.moveTaskToFront(MainActivity.this.getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);
                        }
                    } catch (Exception ignored) {}

                    // Activity'yi öne getiren intent
                    Intent fullScreenIntent = new Intent(MainActivity.this, MainActivity.class);
                    fullScreenIntent.setAction(Intent.ACTION_MAIN);
                    fullScreenIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    // With SINGLE_TOP and CLEAR_TOP, an existing instance gets the intent through
                    // onNewIntent instead of a new activity being created.
                    fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    
                    try {
                        MainActivity.this.startActivity(fullScreenIntent);
                    } catch (Exception ignored) {}

                    // Tam ekran bildirim için PendingIntent
                    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    if (manager != null) {
                        // FLAG_IMMUTABLE exists from API 23 and is added there. From API 31 a
                        // PendingIntent must declare its mutability.
                        int flags = PendingIntent.FLAG_UPDATE_CURRENT | 
                                    (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ? 
                                     PendingIntent.FLAG_IMMUTABLE : 0);
                        PendingIntent fullScreenPi = PendingIntent.getActivity(
                            MainActivity.this, 
                            NOTIFICATION_CALL_ID, 
                            fullScreenIntent, 
                            flags
                        );

                        // High priority, the call category and an ongoing, non-auto-cancel setup
                        // keep the notification until clearCallNotification or
                        // showMissedCallNotification cancels it. The full-screen intent can open
                        // the activity over the lock screen.
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(MainActivity.this, CALL_CHANNEL_ID)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle("📞 Gelen Şifreli Sesli Arama: " + (callerAlias != null && !callerAlias.isEmpty() ? callerAlias : "GUBU Düğümü"))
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

                        // The fixed ID makes a new incoming call replace the previous call
                        // notification instead of stacking.
                        manager.notify(NOTIFICATION_CALL_ID, builder.build());
                    }
                } catch (Exception ignored) {}
            });
        }

        /**
         * Ending the call alert also releases the screen lock early, so
         * isIncomingCallWakeWindowActive becomes false without waiting 35 seconds.
         */
        @android.webkit.JavascriptInterface
        public void clearCallNotification() {
            runOnUiThread(() -> {
                try {
                    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    if (manager != null) {
                        manager.cancel(NOTIFICATION_CALL_ID);
                    }
                    if (screenWakeLock != null && screenWakeLock.isHeld()) {
                        screenWakeLock.release();
                    }
                } catch (Exception ignored) {}
            });
        }

        @android.webkit.JavascriptInterface
        public void setScreenshotProtection(boolean enabled) {
            runOnUiThread(() -> {
                try {
                    if (enabled) {
                        // FLAG_SECURE blocks screenshots and hides the window content in the
                        // recent-apps preview while set.
                        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
                    } else {
                        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
                    }
                } catch (Exception ignored) {}
            });
        }

        /**
         * Replaces the ringing notification with an auto-cancelling missed-call notice that
         * reopens this activity.
         */
        @android.webkit.JavascriptInterface
        public void showMissedCallNotification(String callerAlias) {
            runOnUiThread(() -> {
                try {
                    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    if (manager == null) return;

                    // Çalan aramayı temizle
                    manager.cancel(NOTIFICATION_CALL_ID);

                    // Uygulamaya geri dönmek için intent
                    Intent intent = new Intent(MainActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    int flags = PendingIntent.FLAG_UPDATE_CURRENT | 
                                (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
                    
                    // Unique request code 
                    int missedId = Math.abs((callerAlias != null ? callerAlias : "missed").hashCode() % 1000) + 7800;
                    // The ID comes from the caller alias: Math.abs of hash % 1000 is 0 to 999,
                    // giving 7800 to 8799. The same alias always maps to the same ID, so repeated
                    // missed calls from one caller replace each other.
                    PendingIntent pendingIntent = PendingIntent.getActivity(MainActivity.this, missedId, intent, flags);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(MainActivity.this, CALL_CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("📞 Cevapsız Sesli Arama")
                        .setContentText((callerAlias != null && !callerAlias.isEmpty() ? callerAlias : "GUBU Düğümü") + " sizi aradı.")
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
                        .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
                        .setNumber(0)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);

                    manager.notify(missedId, builder.build());
                } catch (Exception ignored) {}
            });
        }

        @android.webkit.JavascriptInterface
        public void setVoiceCallActive(boolean active, boolean speakerOn) {
            // The flag is set at once on the bridge thread, before the audio and lock work posted
            // below, so a pause arriving in between already sees the call state.
            isVoiceCallActive = active;
            runOnUiThread(() -> {
                try {
                    AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    if (active) {
                        // 1. İletişim ses modu ve mikrofonu açık tut
                        if (am != null) {
                            // Communication mode routes audio for voice, and the microphone is
                            // explicitly unmuted in case an earlier state left it muted.
                            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                            am.setMicrophoneMute(false);
                            am.setSpeakerphoneOn(speakerOn);
                            
                            // VOICE_CALL ses seviyesi sıfırsa %70'e çek
                            try {
                                int maxVol = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                                int curVol = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                                if (curVol == 0 && maxVol > 0) {
                                    // Raises a muted call stream to 70 percent of max, but to at
                                    // least 1. For example, max 5 gives (int)3.5 = 3, and max 1
                                    // gives 0, which is raised to 1.
                                    am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, Math.max(1, (int)(maxVol * 0.7f)), 0);
                                }
                            } catch (Exception ignored) {}
                        }

                        // 2. EKRANI AÇIK TUTMA BAYRAĞI
                        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        // 3. ACTIVE CALL CPU WAKE LOCK
                        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                        // A new CPU lock is created only when none is held, so repeated
                        // activations do not stack. The one-hour timeout releases it even if the
                        // call never ends cleanly.
                        if (pm != null && (callCpuWakeLock == null || !callCpuWakeLock.isHeld())) {
                            callCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GubuSovereign::ActiveVoiceCallLock");
                            callCpuWakeLock.setReferenceCounted(false);
                            // 60 dakikalık üst sınır
                            callCpuWakeLock.acquire(60 * 60 * 1000L);
                        }

                        // 4. ACTIVE CALL WI-FI WAKE LOCK
                        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        if (wm != null && (callWifiLock == null || !callWifiLock.isHeld())) {
                            // Low-latency Wi-Fi mode is used from API 29, and high-performance
                            // mode on older versions.
                            int wifiMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
                            callWifiLock = wm.createWifiLock(wifiMode, "GubuSovereign::ActiveVoiceCallWifi");
                            callWifiLock.setReferenceCounted(false);
                            // The Wi-Fi lock has no timeout. It stays until
                            // setVoiceCallActive(false), onDestroy or exitApp releases it.
                            callWifiLock.acquire();
                        }
                    } else {
                        // 1. HOPARLÖRÜ KAPAT VE NORMAL MODA DÖNDÜR
                        if (am != null) {
                            // Speaker off comes before the mode returns to normal, undoing the
                            // activation steps in reverse.
                            am.setSpeakerphoneOn(false);
                            am.setMode(AudioManager.MODE_NORMAL);
                        }

                        // 2. EKRAN AÇIK TUTMA BAYRAĞINI TEMİZLE
                        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        // 3. ACTIVE CALL CPU WAKE LOCK'U KALDIR
                        if (callCpuWakeLock != null && callCpuWakeLock.isHeld()) {
                            callCpuWakeLock.release();
                        }

                        // 4. ACTIVE CALL WI-FI WAKE LOCK'U KALDIR
                        if (callWifiLock != null && callWifiLock.isHeld()) {
                            callWifiLock.release();
                        }
                    }
                } catch (Exception ignored) {}
            });
        }

        @android.webkit.JavascriptInterface
        public void setSpeakerphoneOn(boolean enabled) {
            runOnUiThread(() -> {
                try {
                    AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    if (am != null) {
                        // This also switches to communication mode and unmutes the microphone,
                        // even when no call is active.
                        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        am.setMicrophoneMute(false);
                        am.setSpeakerphoneOn(enabled);
                    }
                } catch (Exception ignored) {}
            });
        }

        @android.webkit.JavascriptInterface
        public boolean isBiometricAvailable() {
            try {
                KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                // Reports whether the device has a secure lock screen (PIN, pattern, password or
                // enrolled biometrics). It is not a biometric-only check.
                return km != null && km.isKeyguardSecure();
            } catch (Exception ignored) {}
            return false;
        }

        /**
         * Opens the system credential confirmation screen when a secure lock exists; its result
         * reaches the page through onActivityResult. With no secure lock, or on an exception, the
         * page gets success true with reason "NO_DEVICE_LOCK_ENROLLED" or "FALLBACK_OK".
         */
        @android.webkit.JavascriptInterface
        public void authenticateBiometric(String title, String description) {
            runOnUiThread(() -> {
                try {
                    KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                    if (km != null && km.isKeyguardSecure()) {
                        // Null title or description is replaced with the built-in Turkish text.
                        Intent authIntent = km.createConfirmDeviceCredentialIntent(
                            title != null ? title : "GUBU Biyometrik Kilit",
                            description != null ? description : "Devam etmek için Parmak İzi, Yüz Tanıma veya Cihaz Kilidinizi doğrulayın."
                        );
                        if (authIntent != null) {
                            // The request code is what onActivityResult matches to send the
                            // 'VERIFIED' or 'CANCELLED' result.
                            MainActivity.this.startActivityForResult(authIntent, REQUEST_BIOMETRIC_AUTH_CODE);
                            return;
                        }
                    }
                    // Cihazda kilidi veya biyometriği yoksa doğrudan izin ver (Fallback)
                    dispatchBiometricEventToWebView(true, "NO_DEVICE_LOCK_ENROLLED");
                } catch (Exception e) {
                    dispatchBiometricEventToWebView(true, "FALLBACK_OK");
                }
            });
        }

        @android.webkit.JavascriptInterface
        public void showMessageNotification(String senderTitle, String messageBody) {
            runOnUiThread(() -> {
                try {
                    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    if (manager == null) return;

                    // Bildirime tıklandığında uygulamayı öne çıkartan PendingIntent
                    Intent intent = new Intent(MainActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    
                    // Eğer güncelleme bildirimiyse, Ayarlar -> Güncelleme ekranını açacak özel parametreyi ekle!
                    String combinedLower = (senderTitle != null ? senderTitle : "") + " " + (messageBody != null ? messageBody : "");
                    // A title or body containing either Turkish keyword ("update" or "version")
                    // adds the extra that makes a tap open the update screen through
                    // checkPendingUpdateNavigationIntent.
                    if (combinedLower.toLowerCase().contains("güncelleme") || combinedLower.toLowerCase().contains("sürüm")) {
                        intent.putExtra("openSettingsUpdate", true);
                    }

                    int flags = PendingIntent.FLAG_UPDATE_CURRENT | 
                                (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
                    // Güncelleme bildirimi kendi istek koduyla ayrı bir PendingIntent alır, ekstralar ezilmez
                    int requestCode = intent.hasExtra("openSettingsUpdate") ? 1 : 0;
                    // Without separate request codes, FLAG_UPDATE_CURRENT would let the latest
                    // notification's extras overwrite the other PendingIntent's.
                    PendingIntent pendingIntent = PendingIntent.getActivity(MainActivity.this, requestCode, intent, flags);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(MainActivity.this, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(senderTitle != null && !senderTitle.isEmpty() ? senderTitle : "GUBU Yeni Şifreli Mesaj")
                        .setContentText(messageBody != null && !messageBody.isEmpty() ? messageBody : "Yeni bir şifreli iletiniz var.")
                        .setPriority(NotificationCompat.PRIORITY_MAX) // Üst şeritte pop-up atmasını ve ses/titreşim verilmesini sağlar
                        .setDefaults(NotificationCompat.DEFAULT_ALL)  // Ses, Titreşim ve Işık seçeneklerini zorla
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE) // Ana ekranda kısayol rozetleri kapansın
                        .setNumber(0)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);

                    // The ID comes from the sender title and falls in 5000 to 8999. For example,
                    // two messages from the same title share an ID, so the newer one replaces the
                    // older.
                    int notifId = Math.abs((senderTitle != null ? senderTitle : "gubu").hashCode() % 4000) + 5000;
                    manager.notify(notifId, builder.build());
                } catch (Exception ignored) {}
            });
        }

        @android.webkit.JavascriptInterface
        public void cancelAllNotifications() {
            runOnUiThread(() -> {
                try {
                    // Bildirimleri yalnızca uygulama ön plandayken temizle
                    if (!isAppInForeground) return;
                    // Keeps the shield and call notifications, like the cleanup on launch and
                    // resume.
                    clearAlertNotificationsKeepShield();
                } catch (Exception ignored) {}
            });
        }

        // APK bütünlük öz denetimi
        @android.webkit.JavascriptInterface
        public String getApkIntegrityStatus() {
            // Builds a JSON status from two checks: whether the running package name equals the
            // expected one, and whether any listed class can be loaded. A loaded class overwrites
            // the package-mismatch reason and details, but tampered stays true. Any other failure
            // returns the fixed not-tampered reply.
            try {
                JSONObject res = new JSONObject();
                String pkg = getPackageName();
                res.put("packageName", pkg);
                boolean tampered = false;
                String reason = "OK";
                String details = "Sovereign APK Integrity Verified";
                
                // 1. Package name farklıysa (clone/mod) şüpheli işaretle
                if (!"com.syravia.sovereign".equals(pkg)) {
                    tampered = true;
                    reason = "PACKAGE_NAME_MISMATCH";
                    details = "Repackaged APK detected: " + pkg;
                }
                
                // 2. Runtime Hook (Xposed / Substrate) Detection
                String[] suspiciousClasses = {
                    "de.robv.android.xposed.XposedBridge",
                    "de.robv.android.xposed.XposedHelpers",
                    "com.saurik.substrate.MS"
                };
                for (String clsName : suspiciousClasses) {
                    try {
                        // Only ClassNotFoundException is caught per class. Other loader errors
                        // reach the outer catch and produce the fallback reply.
                        Class.forName(clsName);
                        tampered = true;
                        reason = "RUNTIME_HOOK_FRAMEWORK_DETECTED";
                        details = "Hook class loaded: " + clsName;
                        break;
                    } catch (ClassNotFoundException ignored) {}
                }
                
                // For example, the expected package with no listed classes present gives tampered
                // false and reason "OK".
                res.put("tampered", tampered);
                res.put("reason", reason);
                res.put("details", details);
                return res.toString();
            } catch (Exception e) {
                return "{\"tampered\":false,\"reason\":\"OK\"}";
            }
        }

        // Kasa anlık görüntüsünü kaydet; farklı anahtarlı boş bir görüntünün dolu kasayı ezmesini engelle
        @android.webkit.JavascriptInterface
        public void saveVaultSnapshot(String snapshotJson) {
            // Inputs shorter than two characters are ignored, and the stored snapshot stays
            // unchanged.
            if (snapshotJson == null || snapshotJson.length() < 2) return;
            try {
                SharedPreferences vaultPrefs = getSharedPreferences("gubu_sovereign_vault_backup", Context.MODE_PRIVATE);
                String existingRaw = vaultPrefs.getString("vaultSnapshotJson", "{}");

                // The existing and incoming snapshots are compared only when the stored text is
                // longer than 10 characters; otherwise the incoming text is written without
                // validation. If either side fails to parse, the incoming text is written only
                // when it parses on its own, so a corrupt stored snapshot can be replaced by a
                // valid one.
                if (existingRaw != null && existingRaw.length() > 10) {
                    try {
                        org.json.JSONObject existingObj = new org.json.JSONObject(existingRaw);
                        org.json.JSONObject incomingObj = new org.json.JSONObject(snapshotJson);

                        // optString turns a JSON boolean true into the string "true", so the
                        // marker works whether sent as a boolean or a string.
                        boolean forceReset = "true".equals(incomingObj.optString("__forceVaultReset", ""));

                        String existingKey = existingObj.optString("gubu_vault_enc_key_v3", "");
                        String incomingKey = incomingObj.optString("gubu_vault_enc_key_v3", "");
                        String incomingMode = incomingObj.optString("gubu_wallet_mode", "stealth_vault");

                        // A snapshot has data when it has an alias, contacts or messages, or the
                        // active flag equals "true".
                        boolean existingHasData = !existingObj.optString("gubu_my_primary_alias", "").isEmpty() ||
                                !existingObj.optString("gubu_p2p_contacts", "").isEmpty() ||
                                !existingObj.optString("gubu_p2p_messages", "").isEmpty() ||
                                "true".equals(existingObj.optString("gubu_vip_is_active_v1", ""));

                        boolean incomingHasData = !incomingObj.optString("gubu_my_primary_alias", "").isEmpty() ||
                                !incomingObj.optString("gubu_p2p_contacts", "").isEmpty() ||
                                !incomingObj.optString("gubu_p2p_messages", "").isEmpty() ||
                                "true".equals(incomingObj.optString("gubu_vip_is_active_v1", ""));

                        // The write is refused only when all of these hold: no reset marker, a
                        // stored key that is not empty and differs from the incoming one, incoming
                        // mode "stealth_vault", stored data, and no incoming data. For example, an
                        // empty snapshot with a new key cannot replace a filled vault.
                        if (!forceReset && !existingKey.isEmpty() && !existingKey.equals(incomingKey) &&
                            "stealth_vault".equals(incomingMode) && existingHasData && !incomingHasData) {
                            return;
                        }

                        // The reset marker is stripped so it is not saved and does not bypass the
                        // check on a later save.
                        if (forceReset) {
                            incomingObj.remove("__forceVaultReset");
                            snapshotJson = incomingObj.toString();
                        }
                    } catch (Exception ignored) {
                        // Bozuk (JSON olmayan) bir görüntü kayıtlı kasanın yerine yazılmaz
                        try { new org.json.JSONObject(snapshotJson); } catch (Exception malformed) { return; }
                    }
                }

                // The timestamp is stored alongside the snapshot on every accepted save.
                vaultPrefs.edit()
                   .putString("vaultSnapshotJson", snapshotJson)
                   .putLong("vaultSnapshotUpdatedAt", System.currentTimeMillis())
                   .apply();
            } catch (Exception ignored) {}
        }

        @android.webkit.JavascriptInterface
        public String restoreVaultSnapshot() {
            try {
                SharedPreferences vaultPrefs = getSharedPreferences("gubu_sovereign_vault_backup", Context.MODE_PRIVATE);
                // Returns the stored text as is, or "{}" when nothing has been saved.
                return vaultPrefs.getString("vaultSnapshotJson", "{}");
            } catch (Exception ignored) {
                return "{}";
            }
        }

        // Uygulamayı arka plan servisiyle birlikte kapat
        @android.webkit.JavascriptInterface
        public void exitApp() {
            // Stops the keep-alive service, releases the call locks, moves the task to the back
            // and finishes every activity in its affinity.
            runOnUiThread(() -> {
                try {
                    // Sovereign Keep-Alive servisini durdur
                    Intent serviceIntent = new Intent(MainActivity.this, GubuForegroundService.class);
                    MainActivity.this.stopService(serviceIntent);

                    // Uygulama kapanırken WakeLock'ları bırak
                    if (callCpuWakeLock != null && callCpuWakeLock.isHeld()) callCpuWakeLock.release();
                    if (callWifiLock != null && callWifiLock.isHeld()) callWifiLock.release();

                    // Uygulamayı ekrandan gizle ve kapat
                    MainActivity.this.moveTaskToBack(true);
                    MainActivity.this.finishAffinity();
                } catch (Exception ignored) {}
            });
        }
    }

    // === CALLBACK BRIDGE: ACTIVITY RESULT CONTROLLER ===
    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the credential-screen request code is handled. RESULT_OK maps to success with
        // "VERIFIED", and any other result maps to failure with "CANCELLED".
        if (requestCode == REQUEST_BIOMETRIC_AUTH_CODE) {
            boolean isOk = (resultCode == RESULT_OK);
            dispatchBiometricEventToWebView(isOk, isOk ? "VERIFIED" : "CANCELLED");
        }
    }
    
    private void dispatchBiometricEventToWebView(boolean success, String reason) {
        runOnUiThread(() -> {
            try {
                if (this.getBridge() != null && this.getBridge().getWebView() != null) {
                    // The reason goes inside single quotes without escaping. Every caller in this
                    // class passes a fixed uppercase constant.
                    String js = "window.dispatchEvent(new CustomEvent('gubu:biometric-result', { detail: { success: " + (success ? "true" : "false") + ", reason: '" + reason + "' } }));";
                    this.getBridge().getWebView().evaluateJavascript(js, null);
                }
            } catch (Exception ignored) {}
        });
    }

    /**
     * Channels exist from API 26. Recreating an existing channel ID cannot change its importance
     * or vibration, which the system keeps, so new settings need new IDs such as these v4
     * channels. The older IDs are deleted.
     */
    private void createNotificationChannels() {
        try {
            // Yalnızca Android 8.0 ve üzeri (API 26+)'de kanalları başlat
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager == null) return;

                // Eski shield bildirimini ve eski kanalları temizle
                try {
                    // Removes the notification that the service class exposes as its legacy ID,
                    // along with the retired channels. Failures here do not stop channel creation.
                    manager.cancel(GubuForegroundService.LEGACY_NOTIFICATION_ID);
                    manager.deleteNotificationChannel("gubu_sovereign_bg_service_v1");
                    manager.deleteNotificationChannel("gubu_bg_shield_channel_v1");
                    manager.deleteNotificationChannel("gubu_bg_shield_channel_v2");
                    manager.deleteNotificationChannel("gubu_messages_channel_v1");
                    manager.deleteNotificationChannel("gubu_messages_channel_v2");
                    manager.deleteNotificationChannel("gubu_messages_channel_v3");
                    manager.deleteNotificationChannel("gubu_calls_channel_v1");
                    manager.deleteNotificationChannel("gubu_calls_channel_v2");
                    manager.deleteNotificationChannel("gubu_calls_channel_v3");
                } catch (Exception ignored) {}

                // 1. Normal Mesaj Kanalı
                android.app.NotificationChannel msgChannel = new android.app.NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    "GUBU Şifreli Mesaj Bildirimleri",
                    NotificationManager.IMPORTANCE_HIGH
                );
                msgChannel.setDescription("GUBU ağından gelen uçtan uca şifreli mesaj bildirimleri");
                msgChannel.enableVibration(true);
                // Badges are turned off on both channels, matching the BADGE_ICON_NONE and zero
                // count set on each notification.
                msgChannel.setShowBadge(false);
                msgChannel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
                manager.createNotificationChannel(msgChannel);

                // 2. Arama Kanalı
                android.app.NotificationChannel callChannel = new android.app.NotificationChannel(
                    CALL_CHANNEL_ID,
                    "GUBU Şifreli Sesli Aramalar",
                    NotificationManager.IMPORTANCE_HIGH
                );
                callChannel.setDescription("GUBU gelen şifreli sesli arama ve cevapsız arama bildirimleri");
                callChannel.enableVibration(true);
                callChannel.setShowBadge(false);
                callChannel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
                // The call channel also carries the missed-call notices, so both share its high
                // importance and vibration.
                manager.createNotificationChannel(callChannel);
            }
        } catch (Exception ignored) {}
    }
}
