/*
 * Calls MainActivity.GubuNativeBridge methods as page script would and checks their native
 * effects: values stored in gubu_native_bg_prefs, notifications, window flags, audio mode and wake
 * lock, biometric results sent back as JavaScript, vault snapshots and lifecycle. setUp starts a
 * fresh activity for each test. lastJs and notification idle the main looper first, so work the
 * bridge posted there has run before anything is read.
 */
package com.syravia.sovereign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.WindowManager;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class NativeBridgeJobsTest {
    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MainActivity.GubuNativeBridge bridge;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        controller = AppUnderTest.startMainActivity();
        activity = controller.get();
        bridge = bridgeOf(activity);
    }

    private static MainActivity.GubuNativeBridge bridgeOf(MainActivity activity) {
        // Uses the instance registered on the WebView, the one page calls reach.
        return (MainActivity.GubuNativeBridge) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("GubuNativeBridge");
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("gubu_native_bg_prefs", Context.MODE_PRIVATE);
    }

    private String lastJs() {
        shadowOf(Looper.getMainLooper()).idle();
        return String.valueOf(shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript());
    }

    private StatusBarNotification notification(int id) {
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification sbn : nm.getActiveNotifications()) if (sbn.getId() == id) return sbn;
        return null;
    }

    @Test
    public void watchConfigIsStoredAndSurvivesANewActivity() {
        // Stores the DID, alias, tags, seen-tag list and relay URL. The next two calls change the
        // privacy flags and then replace the DID with a2.
        bridge.syncBackgroundWatchConfigWithState("did:gubu:a1", "Ada", "[\"t1\"]", "[\"seen-1\",\"seen-2\"]", "http://127.0.0.1:9");
        bridge.setPrivacyConfig(true, true);
        bridge.updateLocalAlias("did:gubu:a2", "Neo");
        assertEquals("did:gubu:a2", prefs().getString("watchedLocalDid", ""));
        assertEquals("[\"t1\"]", prefs().getString("watchedTagsJsonArray", ""));
        assertFalse(prefs().getBoolean("publishAlias", true));
        // The seen list passed to sync is what isTagAlreadySeen checks.
        assertTrue(MainActivity.isTagAlreadySeen(app, "seen-2"));

        // A second activity's bridge passes a null DID. The stored a2 stays and only the alias
        // changes, because all of it lives in prefs and not in the activity.
        bridgeOf(AppUnderTest.startMainActivity().get()).updateLocalAlias(null, "Neo2");
        assertEquals("did:gubu:a2", prefs().getString("watchedLocalDid", ""));
        assertEquals("http://127.0.0.1:9", prefs().getString("watchedRelayUrl", ""));
        assertTrue(prefs().getBoolean("ghostMode", false));
        assertFalse(prefs().getBoolean("publishAlias", true));
        assertEquals("Neo2", prefs().getString("watchedLocalAlias", ""));

        // An empty alias and null tags leave the stored tag array as it was.
        bridge.syncBackgroundWatchConfig("did:gubu:a3", "", null);
        assertEquals("[\"t1\"]", prefs().getString("watchedTagsJsonArray", ""));
    }

    @Test
    public void versionAndBackgroundSetting() throws Exception {
        JSONObject version = new JSONObject(bridge.getCurrentAppVersionJson());
        assertEquals("4.4", version.getString("versionName"));
        assertEquals(17, version.getInt("versionCode"));
        assertEquals(4402, version.getInt("otaBundleVersion"));

        // Empties the start queue, which holds at least the service start from activity creation,
        // so the next start read is the one this call makes.
        while (shadowOf(app).getNextStartedService() != null) {}
        bridge.setBackgroundExecutionAllowed(false);
        assertFalse(prefs().getBoolean("bgExecutionAllowed", true));
        assertEquals(GubuForegroundService.ACTION_UPDATE_BG_MODE, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void callAndMessageNotifications() {
        bridge.triggerIncomingCallScreen("Ann", "did:gubu:ann", "c1");
        assertEquals("gubu_calls_channel_v4", notification(7701).getNotification().getChannelId());
        // Posting the incoming-call screen also opens the wake window, and clearCallNotification
        // closes it again.
        assertTrue(MainActivity.isIncomingCallWakeWindowActive());
        bridge.clearCallNotification();
        assertNull(notification(7701));
        assertFalse(MainActivity.isIncomingCallWakeWindowActive());

        bridge.showMissedCallNotification("Ann");
        // For "Ann" the hash is 65985, 65985 % 1000 = 985, so the id is 8785.
        assertNotNull(notification(Math.abs("Ann".hashCode() % 1000) + 7800));

        bridge.showMessageNotification("GUBU sürüm 4.5", "Yeni güncelleme hazır");
        // Message ids are abs(hash % 4000) + 5000, between 5000 and 8999, keyed by the title.
        StatusBarNotification update = notification(Math.abs("GUBU sürüm 4.5".hashCode() % 4000) + 5000);
        assertEquals("gubu_messages_channel_v4", update.getNotification().getChannelId());
        // This notification's tap intent carries openSettingsUpdate true, the same extra newIntent
        // sends below.
        assertTrue(shadowOf(update.getNotification().contentIntent).getSavedIntent().getBooleanExtra("openSettingsUpdate", false));

        bridge.cancelAllNotifications();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(Looper.getMainLooper()).idle();
        // Afterwards only ids 4402 and 7701 may remain. The loop also passes when nothing is left.
        for (StatusBarNotification sbn : nm.getActiveNotifications()) assertTrue(sbn.getId() == 4402 || sbn.getId() == 7701);

        controller.newIntent(new Intent(app, MainActivity.class).putExtra("openSettingsUpdate", true));
        // Runs posted work that is due within the next 500 ms, not just work due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(lastJs().contains("gubu:open-settings-update"));
    }

    @Test
    public void screenAndCallAudio() {
        bridge.setScreenshotProtection(true);
        shadowOf(Looper.getMainLooper()).idle();
        // Screenshot protection sets FLAG_SECURE on the activity window.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Starting a call with the speaker on switches to communication mode, turns on the speaker
        // and keep-screen-on, and takes a wake lock.
        bridge.setVoiceCallActive(true, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MainActivity.isVoiceCallActiveStatic());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        bridge.setSpeakerphoneOn(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(audio.isSpeakerphoneOn());

        // Ending the call undoes each of these: normal mode, wake lock released, keep-screen-on
        // cleared.
        bridge.setVoiceCallActive(false, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void biometricLockAndIntegrity() throws Exception {
        assertFalse(bridge.isBiometricAvailable());
        bridge.authenticateBiometric(null, null);
        // With no secure lock screen, authentication still reports success and names
        // NO_DEVICE_LOCK_ENROLLED.
        assertTrue(lastJs(), lastJs().contains("success: true") && lastJs().contains("NO_DEVICE_LOCK_ENROLLED"));

        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        assertTrue(bridge.isBiometricAvailable());
        bridge.authenticateBiometric("t", "d");
        shadowOf(Looper.getMainLooper()).idle();
        // With a secure device, authentication starts an activity for result. A cancelled result
        // comes back to the page as a failure with CANCELLED.
        Intent auth = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(auth, Activity.RESULT_CANCELED, null);
        assertTrue(lastJs(), lastJs().contains("success: false") && lastJs().contains("CANCELLED"));

        JSONObject integrity = new JSONObject(bridge.getApkIntegrityStatus());
        assertFalse(integrity.getBoolean("tampered"));
        // Under the test runner the integrity check reports not tampered, with reason OK.
        assertEquals("OK", integrity.getString("reason"));
    }

    @Test
    public void vaultSnapshotIsNotOverwrittenByAnEmptyOneWithAnotherKey() throws Exception {
        String full = new JSONObject().put("gubu_vault_enc_key_v3", "key-a").put("gubu_my_primary_alias", "Ada").toString();
        bridge.saveVaultSnapshot(full);
        // A snapshot that holds only a different key is ignored, and so is the malformed JSON on
        // the next save. Both times the first snapshot is still what restore returns.
        bridge.saveVaultSnapshot(new JSONObject().put("gubu_vault_enc_key_v3", "key-b").toString());
        assertEquals(full, bridge.restoreVaultSnapshot());
        bridge.saveVaultSnapshot("{\"gubu_vault_enc_key_v3\":\"key-b\",");
        assertEquals(full, bridge.restoreVaultSnapshot());

        // With the __forceVaultReset marker, the key-b snapshot replaces the old one, and the
        // marker is removed before it is stored.
        bridge.saveVaultSnapshot(new JSONObject().put("gubu_vault_enc_key_v3", "key-b").put("__forceVaultReset", "true").toString());
        JSONObject reset = new JSONObject(bridge.restoreVaultSnapshot());
        assertEquals("key-b", reset.getString("gubu_vault_enc_key_v3"));
        assertFalse(reset.has("__forceVaultReset"));
    }

    @Test
    public void lifecycleBackAndExit() {
        // A system back press goes to the page as gubu:hardware-back.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(lastJs().contains("gubu:hardware-back"));

        // Pause and resume flip the static foreground flag and pass the same calls on to the
        // WebView.
        controller.pause();
        assertFalse(MainActivity.isActivityInForeground());
        assertTrue(shadowOf(activity.getBridge().getWebView()).wasOnPauseCalled());
        controller.resume();
        assertTrue(MainActivity.isActivityInForeground());
        assertTrue(shadowOf(activity.getBridge().getWebView()).wasOnResumeCalled());

        bridge.exitApp();
        shadowOf(Looper.getMainLooper()).idle();
        // exitApp stops GubuForegroundService and finishes the activity.
        assertEquals(GubuForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
