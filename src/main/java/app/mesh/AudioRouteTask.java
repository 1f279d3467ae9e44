/*
 * Runnable that carries out one bridge request for the main activity. The kind picks the branch,
 * and the enabled flag is its only argument. Kinds 0 and 4 re-route audio during an active voice
 * call. Kind 1 plays a short test tone through the speaker or earpiece and posts whether it
 * played. Kind 2 swaps the launcher alias, kind 3 toggles secure window mode, and kind 5 and the
 * default push route and proximity changes into the WebView as JavaScript. Almost every branch
 * swallows its exceptions, so failures are silent.
 */
package app.mesh;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.syravia.sovereign.MainActivity;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public final class AudioRouteTask implements Runnable {
    /**
     * Values 0 to 5 have their own cases, and any other value runs the proximity branch.
     */
    public final int kind;

    public AudioRouteTask(MainActivity.GubuNativeBridge gubuNativeBridge, boolean z, int i) {
        this.kind = i;
        this.bridge = gubuNativeBridge;
        this.enabled = z;
    }

    /**
     * Read differently per kind: speaker on or off, the third argument to applyAudioRoute, the
     * alias choice, the secure flag, the route-change argument, or whether proximity is near.
     */
    public final boolean enabled;
    public final MainActivity.GubuNativeBridge bridge;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                boolean z = this.enabled;
                MainActivity.GubuNativeBridge gubuNativeBridge = this.bridge;
                MainActivity mainActivity = gubuNativeBridge.activity;
                try {
                    // Acts only while a voice call is active. It applies the route first, then
                    // refreshes the route list, then notifies the new speaker state.
                    if (MainActivity.isVoiceCallActive(mainActivity)) {
                        AudioManager audioManager = (AudioManager) mainActivity.getSystemService("audio");
                        if (audioManager != null) {
                            gubuNativeBridge.applyAudioRoute(audioManager, z, true);
                            gubuNativeBridge.refreshAudioRoutes();
                            gubuNativeBridge.notifySpeakerChanged(z);
                            return;
                        }
                        return;
                    }
                    return;
                } catch (Exception unused) {
                    return;
                }
            case 1:
                MainActivity.GubuNativeBridge gubuNativeBridge2 = this.bridge;
                MainActivity mainActivity2 = gubuNativeBridge2.activity;
                AudioManager audioManager2 = (AudioManager) mainActivity2.getSystemService("audio");
                boolean z2 = this.enabled;
                // Declared outside the try so that the cleanup below can release the track and
                // abandon focus even if a step throws partway. j and z3 end up as the frame count
                // and result that get posted.
                AudioFocusRequest audioFocusRequest = null;
                AudioTrack audioTrack = null;
                long j = 0;
                boolean z3 = false;
                try {
                    if (audioManager2 != null) {
                        int i = Build.VERSION.SDK_INT;
                        // On API 26 and up, focus is requested with voice-communication usage and
                        // speech content. The same request object is kept so it can be abandoned
                        // later.
                        if (i >= 26) {
                            AudioAttributes attributes = new AudioAttributes.Builder().setUsage(2).setContentType(1).build();
                            AudioFocusCalls.prepare();
                            audioFocusRequest = AudioFocusCalls.configure(FocusRequestFactory.newBuilder().setAudioAttributes(attributes)).build();
                            AudioFocusCalls.requestFocus(audioManager2, audioFocusRequest);
                        }
                        // Switches to MODE_IN_COMMUNICATION before the output device is chosen.
                        audioManager2.setMode(3);
                        // On API 31 and up, the first communication device of type 2 (built-in
                        // speaker) is used when enabled, otherwise type 1 (built-in earpiece). If
                        // none matches, the route is left as is. Older versions use the
                        // speakerphone switch instead.
                        if (i >= 31) {
                            List<AudioDeviceInfo> availableCommunicationDevices = audioManager2.getAvailableCommunicationDevices();
                            if (availableCommunicationDevices != null) {
                                int i2 = z2 ? 2 : 1;
                                Iterator<AudioDeviceInfo> it = availableCommunicationDevices.iterator();
                                while (true) {
                                    if (!it.hasNext()) {
                                        break;
                                    }
                                    AudioDeviceInfo next = it.next();
                                    if (next.getType() == i2) {
                                        CommunicationDeviceCalls.setCommunicationDevice(audioManager2, next);
                                        break;
                                    }
                                }
                            }
                        } else {
                            audioManager2.setSpeakerphoneOn(z2);
                        }
                    }
                    // Play a short two-note stereo tone on the chosen route and check that frames were actually played.
                    int minBufferSize = AudioTrack.getMinBufferSize(48000, 12, 2);
                    AudioAttributes build = new AudioAttributes.Builder().setUsage(2).setContentType(1).build();
                    AudioFormat build2 = new AudioFormat.Builder().setSampleRate(48000).setChannelMask(12).setEncoding(2).build();
                    // The buffer is at least 130560 bytes so the whole tone fits: 32640 frames × 2
                    // channels × 2 bytes. Mode 0 is MODE_STATIC, so all data must be written
                    // before play().
                    audioTrack = new AudioTrack(build, build2, Math.max(minBufferSize * 2, 130560), 0, 0);
                    byte[] bArr = new byte[130560];
                    // 32640 frames at 48000 Hz last 0.68 s. The first 16320 frames use 523.25 Hz
                    // and the rest use 659.25 Hz.
                    for (int i3 = 0; i3 < 32640; i3++) {
                        double d = i3;
                        double d2 = d / 48000.0d;
                        double d3 = i3 < 16320 ? 523.25d : 659.25d;
                        // The gain ramps up over 600 frames and down over the last 1200, so the
                        // tone has no hard start or end. At frame 300 the gain is 0.5, at frame
                        // 32040 it is 600/1200 = 0.5, and in between it is 1.
                        double min = Math.min(1.0d, Math.min(d / 600.0d, (32640 - i3) / 1200.0d));
                        // A peak of 14500 stays inside the signed 16-bit range.
                        short sin = (short) (Math.sin(d3 * 6.283185307179586d * d2) * 14500.0d * min);
                        // Each frame takes 4 bytes: the sample is written low byte then high byte,
                        // twice, once per stereo channel. For example, frame 10 fills bytes 40 to
                        // 43.
                        int i4 = i3 * 4;
                        byte b = (byte) (sin & 255);
                        byte b2 = (byte) ((sin >> 8) & 255);
                        bArr[i4] = b;
                        bArr[i4 + 1] = b2;
                        bArr[i4 + 2] = b;
                        bArr[i4 + 3] = b2;
                    }
                    audioTrack.write(bArr, 0, 130560);
                    audioTrack.play();
                    // Waiting 760 ms outlasts the 680 ms tone before the played position is read.
                    Thread.sleep(760L);
                    j = audioTrack.getPlaybackHeadPosition();
                    // If the head position reads 0, an AudioTimestamp kept by the activity
                    // supplies the frame position when it is available.
                    if (j <= 0 && audioTrack.getTimestamp(MainActivity.getAudioTimestamp(mainActivity2))) {
                        j = MainActivity.getAudioTimestamp(mainActivity2).framePosition;
                    }
                    // The probe counts as a success if frames advanced or the track is in
                    // STATE_INITIALIZED. Any Throwable during the probe marks it as failed.
                    z3 = j > 0 || audioTrack.getState() == 1;
                } catch (Throwable th) {
                    z3 = false;
                }
                // The track is always stopped and released, whatever the outcome, and errors
                // during that step are ignored.
                if (audioTrack != null) {
                    try {
                        audioTrack.stop();
                        audioTrack.release();
                    } catch (Exception unused2) {
                    }
                }
                // Audio mode and focus are restored only when no voice call is active, so a probe
                // run during a call leaves the call's routing alone.
                if (audioManager2 != null && !MainActivity.isVoiceCallActive(mainActivity2)) {
                    try {
                        gubuNativeBridge2.resetAudioMode(audioManager2);
                        if (Build.VERSION.SDK_INT >= 26 && audioFocusRequest != null) {
                            AudioFocusCalls.abandonFocus(audioManager2, audioFocusRequest);
                        }
                    } catch (Exception unused3) {
                    }
                }
                // The shared probe flag is cleared on this worker before the result is posted to
                // the main handler.
                MainActivity.getRouteProbeRunning(mainActivity2).set(false);
                String str = z2 ? "SPEAKER" : "EARPIECE";
                // The route name is JSON-quoted, so the callback receives "SPEAKER" or "EARPIECE"
                // with the quotes included.
                MainActivity.getMainHandler(mainActivity2).post(new RouteProbeCallback(gubuNativeBridge2, z3, j, JSONObject.quote(str)));
                return;
            case 2:
                Context context = this.bridge.activity;
                try {
                    SharedPreferences sharedPreferences = context.getSharedPreferences("gubu_native_bg_prefs", 0);
                    boolean contains = sharedPreferences.contains("white_label_no_name");
                    boolean z4 = sharedPreferences.getBoolean("white_label_no_name", false);
                    boolean z5 = this.enabled;
                    // Nothing changes when the preference exists and already equals the request. A
                    // missing key always proceeds, even when the request is false.
                    if (contains && z4 == z5) {
                        return;
                    }
                    sharedPreferences.edit().putBoolean("white_label_no_name", z5).apply();
                    PackageManager packageManager = context.getPackageManager();
                    ComponentName componentName = new ComponentName(context, "com.syravia.sovereign.MainActivityDefaultAlias");
                    ComponentName componentName2 = new ComponentName(context, "com.syravia.sovereign.WhiteLabelAlias");
                    // The wanted alias is enabled before the other one is disabled, so both are
                    // never off at the same time. Flag 1 is DONT_KILL_APP, so the process keeps
                    // running.
                    if (z5) {
                        packageManager.setComponentEnabledSetting(componentName2, 1, 1);
                        packageManager.setComponentEnabledSetting(componentName, 2, 1);
                        return;
                    }
                    packageManager.setComponentEnabledSetting(componentName, 1, 1);
                    packageManager.setComponentEnabledSetting(componentName2, 2, 1);
                    return;
                } catch (Exception unused8) {
                    return;
                }
            case 3:
                Activity activity = this.bridge.activity;
                if (this.enabled) {
                    try {
                        // 8192 is FLAG_SECURE, which keeps the window's content out of screenshots
                        // and non-secure displays.
                        activity.getWindow().addFlags(8192);
                        return;
                    } catch (Exception unused9) {
                        return;
                    }
                }
                try {
                    activity.getWindow().clearFlags(8192);
                    return;
                } catch (Exception unused10) {
                    return;
                }
            case 4:
                boolean z6 = this.enabled;
                MainActivity.GubuNativeBridge gubuNativeBridge3 = this.bridge;
                MainActivity mainActivity3 = gubuNativeBridge3.activity;
                // Applies only during a call: the current speaker choice is re-applied with
                // enabled as the third argument. Then the page's keep-alive hook is called if the
                // page defines one.
                if (MainActivity.isVoiceCallActive(mainActivity3)) {
                    try {
                        AudioManager audioManager3 = (AudioManager) mainActivity3.getSystemService("audio");
                        if (audioManager3 != null) {
                            gubuNativeBridge3.applyAudioRoute(audioManager3, MainActivity.isSpeakerRoute(mainActivity3), z6);
                        }
                        // If the bridge or its WebView is null, the script step is skipped.
                        if (mainActivity3.getBridge() != null && mainActivity3.getBridge().getWebView() != null) {
                            mainActivity3.getBridge().getWebView().evaluateJavascript("if(typeof window.__gubuEnsureCallAudioAlive === 'function'){ window.__gubuEnsureCallAudioAlive(); }", null);
                            return;
                        }
                        return;
                    } catch (Exception unused11) {
                        return;
                    }
                }
                return;
            case 5:
                BridgeActivity bridgeActivity = this.bridge.activity;
                try {
                    // Returns quietly when there is no WebView. Otherwise the page hook runs only
                    // if it is defined, while the route-update event is dispatched either way.
                    if (bridgeActivity.getBridge() == null || bridgeActivity.getBridge().getWebView() == null) {
                        return;
                    }
                    WebView webView = bridgeActivity.getBridge().getWebView();
                    StringBuilder sb = new StringBuilder("if (typeof window.__gubuOnNativeAudioRouteChanged === 'function') { window.__gubuOnNativeAudioRouteChanged(");
                    sb.append(this.enabled ? "true" : "false");
                    sb.append("); } window.dispatchEvent(new CustomEvent('gubu:audio-routes-updated'));");
                    webView.evaluateJavascript(sb.toString(), null);
                    return;
                } catch (Exception unused12) {
                    return;
                }
            default:
                BridgeActivity bridgeActivity2 = this.bridge.activity;
                try {
                    if (bridgeActivity2.getBridge() == null || bridgeActivity2.getBridge().getWebView() == null) {
                        return;
                    }
                    WebView webView2 = bridgeActivity2.getBridge().getWebView();
                    String str2 = this.enabled ? "true" : "false";
                    // The proximity state is stored on window and also sent in the event's
                    // detail.near, so pages can either read it or listen for it.
                    webView2.evaluateJavascript("window.__gubuProximityNear = " + str2 + "; window.dispatchEvent(new CustomEvent('gubu:proximity-changed', { detail: { near: " + str2 + " } }));", null);
                    return;
                } catch (Exception unused13) {
                    return;
                }
        }
    }
}
