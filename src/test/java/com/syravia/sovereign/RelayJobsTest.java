/*
 * Robolectric tests that drive the app's native bridge and foreground service against a local
 * RelayStub HTTP server, which serves files from a fresh temp folder. setUp starts the relay and
 * MainActivity, then takes the object registered on the WebView as "GubuNativeBridge". Each test
 * calls the bridge, the service or MainActivity's static helpers. It then checks the outcome
 * through files, shared preferences, active notifications, started intents and the last JavaScript
 * the WebView evaluated. Results that arrive later are waited for with AppUnderTest.await
 * conditions, and tearDown stops the relay after every test.
 */
package com.syravia.sovereign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.service.notification.StatusBarNotification;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import relay.RelayStub;

@RunWith(RobolectricTestRunner.class)
public class RelayJobsTest {
    private Application app;
    private Path folder;
    private RelayStub relay;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MainActivity.GubuNativeBridge bridge;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        folder = Files.createTempDirectory("relay");
        // Port 0 lets the system pick a free port, so baseUrl() must be used to reach the relay
        // rather than a fixed address.
        relay = new RelayStub(0, folder).start();
        controller = AppUnderTest.startMainActivity();
        activity = controller.get();
        // Calls go to the same interface object the web page would reach through
        // window.GubuNativeBridge.
        bridge = (MainActivity.GubuNativeBridge) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("GubuNativeBridge");
    }

    @After
    public void tearDown() {
        relay.stop();
    }

    private SharedPreferences prefs() {
        // Reads the preference file named by the service's PREFS_NAME, where the bridge, service
        // and static helpers persist state that the assertions inspect.
        return app.getSharedPreferences(GubuForegroundService.PREFS_NAME, Context.MODE_PRIVATE);
    }

    private String lastJs() {
        // String.valueOf turns a null result (nothing evaluated yet) into "null", so contains()
        // checks inside await conditions don't throw.
        return String.valueOf(shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript());
    }

    /**
     * Sends a request to the stub's control endpoints and returns the body as UTF-8; a null body
     * sends no payload. HttpURLConnection throws from getInputStream on an error status, so a
     * failed call fails the test.
     */
    private static String http(String method, String url, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        if (body != null) {
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) { os.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Relative otaZipUrl and apkUrl are made absolute by the relay. The zip's second entry is
     * named "../escaped.txt", so extracting it naively would write outside the bundle folder; the
     * OTA test checks that this never happens.
     */
    private void writeRelayFolder(int otaBundle) throws Exception {
        Files.writeString(folder.resolve("app-version.json"), new JSONObject().put("versionCode", 17).put("versionName", "4.5")
                .put("otaBundleVersion", otaBundle).put("otaZipUrl", "ota.zip").put("apkUrl", "app.apk").toString());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(folder.resolve("ota.zip").toFile()))) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write(("<!DOCTYPE html><html><body>" + "GUBU OTA ".repeat(20) + "</body></html>").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("../escaped.txt"));
            zip.write("outside".getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void otaSyncAppliesANewerBundleThenReportsUpToDateOrError() throws Exception {
        writeRelayFolder(4500);
        bridge.syncBackgroundWatchConfig("did:gubu:me", "[\"tag-ota\"]", relay.baseUrl());
        bridge.triggerImmediateOtaSync();
        // The bundle is expected to be extracted to ota_web_<otaBundleVersion>, here ota_web_4500.
        File bundle = new File(app.getFilesDir(), "ota_web_4500");
        AppUnderTest.await("bundle served", () -> bundle.getAbsolutePath().equals(activity.getBridge().getServerBasePath()));
        assertTrue(new File(bundle, "index.html").isFile());
        // escaped.txt would land in filesDir, the parent of ota_web_4500, if the "../" entry were
        // followed.
        assertFalse(new File(app.getFilesDir(), "escaped.txt").exists());
        assertEquals(4500, prefs().getInt("otaAppliedBundleVersion", 0));
        // The new base path must also be persisted in Capacitor's CapWebViewSettings preferences.
        assertEquals(bundle.getAbsolutePath(), app.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE).getString("serverBasePath", ""));
        assertTrue(lastJs(), lastJs().contains("applied_ota"));

        // A second sync with bundle 4500 already recorded in otaAppliedBundleVersion is expected
        // to report up_to_date rather than download again.
        bridge.triggerImmediateOtaSync();
        AppUnderTest.await("up_to_date", () -> lastJs().contains("gubu:ota-progress") && lastJs().contains("up_to_date"));

        // Pointing the watch config at port 1 on loopback is expected to fail the connection, so
        // the next sync should report "error".
        bridge.syncBackgroundWatchConfig("did:gubu:me", "[\"tag-ota\"]", "http://127.0.0.1:1");
        bridge.triggerImmediateOtaSync();
        AppUnderTest.await("error", () -> lastJs().contains("\"error\""));
    }

    @Test
    public void apkDownloadOpensTheInstallerOrReportsATruncatedFile() throws Exception {
        // Two all-zero files: the 120,000-byte one is expected to install, while the 5,000-byte
        // one is expected to be rejected as too short.
        Files.write(folder.resolve("app.apk"), new byte[120_000]);
        Files.write(folder.resolve("small.apk"), new byte[5_000]);
        bridge.downloadAndInstallUpdate(relay.baseUrl() + "/app.apk", "4.5");
        // peek does not consume the intent, so getNextStartedActivity below still returns it.
        AppUnderTest.await("installer", () -> shadowOf(activity).peekNextStartedActivity() != null
                && Intent.ACTION_VIEW.equals(shadowOf(activity).peekNextStartedActivity().getAction()));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.syravia.sovereign.fileprovider", install.getData().getAuthority());
        assertEquals(120_000, new File(app.getFilesDir(), "updates/GUBU-update.apk").length());

        bridge.downloadAndInstallUpdate(relay.baseUrl() + "/small.apk", "4.5");
        AppUnderTest.await("error", () -> lastJs().contains("\"error\""));
    }

    /**
     * Returns the active notification with this id, or null when none is posted.
     */
    private StatusBarNotification notification(int id) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification sbn : nm.getActiveNotifications()) if (sbn.getId() == id) return sbn;
        return null;
    }

    /**
     * Posts one shard to the relay under the given rendezvous tag; callId is derived as "call-"
     * plus tagId, and the payload hex is fixed.
     */
    private void dropShard(String tag, String tagId, String type, String senderDid, String alias, long createdAt) throws Exception {
        http("POST", relay.baseUrl() + "/stub/shards/" + tag, new JSONObject().put("tagId", tagId).put("packetType", type)
                .put("senderDid", senderDid).put("senderAlias", alias).put("callId", "call-" + tagId)
                .put("createdAt", createdAt).put("shardDataHex", "00ff").toString());
    }

    @Test
    public void backgroundPollPostsPresenceAndTurnsShardsIntoNotifications() throws Exception {
        // The DID is mixed case, while the "Self" shard's sender is lowercase "did:gubu:me12". The
        // missing Self notification therefore shows that the app's own DID is matched without
        // regard to case. The relay keys /stub/peers by the DID exactly as sent.
        bridge.syncBackgroundWatchConfigWithState("DID:GUBU:Me12", "Me", "[\"tag-poll\"]", "[]", relay.baseUrl());
        GubuForegroundService.onNewBlindWakeTokenStatic(app, "push-token-1");
        // The shard with tagId "poll-seen" is marked as already seen, so it must produce neither a
        // notification nor a queued entry.
        MainActivity.markTagSeenPersisted(app, "poll-seen");
        long now = System.currentTimeMillis();
        dropShard("tag-poll", "poll-msg", "MESSAGE", "did:gubu:0123456789abcdef", "Dana", now);
        dropShard("tag-poll", "poll-call", "CALL_OFFER", "did:gubu:eve", "Eve", now);
        // This offer is created 60 s in the past. It is expected to be notified in the same id
        // range as the CALL_END shard, not at the fixed incoming-call id 7701.
        dropShard("tag-poll", "poll-old-call", "CALL_OFFER", "did:gubu:finn", "Finn", now - 60_000);
        dropShard("tag-poll", "poll-end", "CALL_END", "did:gubu:gus", "Gus", now);
        dropShard("tag-poll", "poll-own", "MESSAGE", "did:gubu:me12", "Self", now);
        dropShard("tag-poll", "poll-seen", "MESSAGE", "did:gubu:hal", "Seen", now);
        // Stops the activity so the pulse runs with the app in the background.
        controller.pause().stop();

        Intent pulse = new Intent(app, GubuForegroundService.class).setAction(GubuForegroundService.ACTION_IMMEDIATE_PULSE);
        GubuForegroundService service = Robolectric.buildService(GubuForegroundService.class, pulse).create().startCommand(0, 1).get();
        // Expected notification ids are built from the sender alias. Messages use 5000 + |hash %
        // 4000|, so an id falls between 5000 and 8999. A fresh call offer uses fixed id 7701. A
        // stale offer and a call end use 7800 + |hash % 1000|.
        AppUnderTest.await("message notification", () -> notification(Math.abs("Dana".hashCode() % 4000) + 5000) != null
                && notification(7701) != null);
        assertTrue(notification(7701).getNotification().extras.getString("android.title").contains("Eve"));
        assertNotNull(notification(Math.abs("Finn".hashCode() % 1000) + 7800));
        assertNotNull(notification(Math.abs("Gus".hashCode() % 1000) + 7800));
        assertNull(notification(Math.abs("Self".hashCode() % 4000) + 5000));
        assertNull(notification(Math.abs("Seen".hashCode() % 4000) + 5000));

        JSONObject peer = new JSONObject(http("GET", relay.baseUrl() + "/stub/peers", null)).getJSONObject("DID:GUBU:Me12");
        assertEquals("Me", peer.getJSONObject("peerPresence").getString("alias"));
        assertEquals("push-token-1", peer.getString("blindWakeToken"));

        // Only poll-msg is expected to be queued for the web layer, and draining empties the
        // queue, so a second drain returns "[]".
        JSONArray queued = new JSONArray(bridge.drainPendingNativeShards());
        assertEquals(1, queued.length());
        assertTrue(queued.getString(0).contains("poll-msg"));
        assertEquals("[]", bridge.drainPendingNativeShards());

        // After this, the relay answers the next telemetry-sync for this DID with accountDeleted
        // instead of shards.
        http("POST", relay.baseUrl() + "/stub/deleted/DID:GUBU:Me12", "");
        // Reruns the pulse on the same service instance with a new start id.
        service.onStartCommand(pulse, 0, 2);
        AppUnderTest.await("account reset", () -> lastJs().contains("gubu:account-deleted-reset"));
        // The reset clears the stored alias to an empty string rather than removing the key.
        assertEquals("", prefs().getString("watchedLocalAlias", null));
    }

    @Test
    public void seenTagsAndTheShardQueueKeepOnlyTheNewest() throws Exception {
        // 301 tags, cap-0 to cap-300, are marked seen. The list keeps only the newest 300, so
        // cap-0 is dropped and cap-300 ends at index 299.
        for (int i = 0; i <= 300; i++) MainActivity.markTagSeenPersisted(app, "cap-" + i);
        JSONArray seen = new JSONArray(prefs().getString("seenTagIdsJson", "[]"));
        assertEquals(300, seen.length());
        assertEquals("cap-300", seen.getString(299));
        assertFalse(seen.toString().contains("\"cap-0\""));
        assertTrue(MainActivity.isTagAlreadySeen(app, "cap-300"));
        // An empty tag id counts as already seen.
        assertTrue(MainActivity.isTagAlreadySeen(app, ""));
        assertFalse(MainActivity.isTagAlreadySeen(app, "never-seen"));

        // 41 entries are queued into a 40-entry cap that drops the oldest first, so {"n":0} is
        // gone and {"n":1} heads the queue.
        for (int i = 0; i <= 40; i++) MainActivity.enqueuePendingNativeShards(app, "{\"n\":" + i + "}");
        JSONArray queue = new JSONArray(prefs().getString("pendingNativeShardsQueue", "[]"));
        assertEquals(40, queue.length());
        assertEquals("{\"n\":1}", queue.getString(0));
    }
}
