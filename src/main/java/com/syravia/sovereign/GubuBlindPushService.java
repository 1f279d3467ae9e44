/*
 * Receives Firebase Cloud Messaging tokens and data messages and passes them on as static calls
 * into GubuForegroundService and MainActivity. New tokens arrive through onNewToken. A token can
 * also be fetched on demand with refreshTokenAsync, and its finished Task goes through
 * storeRefreshedToken. Both paths end in onNewBlindWakeTokenStatic. onMessageReceived reads a kind
 * key "k" and its fields, then dispatches on the kind. Every entry point swallows all Throwables,
 * so a failing handler never escapes the service.
 */
package com.syravia.sovereign;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import app.mesh.TokenRefreshListener;

/**
 * FCM background bridge: wallet TX returns, blind call start/end pulses, other doorbell pulses,
 * ICE sync and wake pulses when MainActivity is live.
 */
public class GubuBlindPushService extends FirebaseMessagingService {

    public static void onRefreshTokenComplete(Context context, Task task) {
        storeRefreshedToken(context, task);
    }

    private static void storeRefreshedToken(Context context, Task task) {
        try {
            if (task == null) return;
            if (!task.isSuccessful()) return;
            String tok = (String) task.getResult();
            // Failed, null and blank results are dropped; a token such as " abc " is stored as
            // "abc".
            if (tok == null || tok.trim().isEmpty()) return;
            GubuForegroundService.onNewBlindWakeTokenStatic(context, tok.trim());
        } catch (Throwable ignored) {
        }
    }

    public static void refreshTokenAsync(Context context) {
        if (context == null) return;
        // Keeps the application context, so the listener never holds on to a shorter-lived
        // context.
        final Context appContext = context.getApplicationContext();
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new TokenRefreshListener(1, appContext));
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        try {
            Context ctx = getApplicationContext();
            // Defaults to "m" when "k" is missing or empty, which falls through to the last
            // branch. A value made only of whitespace passes the isEmpty check, trims to "" and
            // also takes that branch.
            String k = "m";
            // All fields start empty, so the handlers never receive null.
            String cid = "";
            String ca = "";
            String cd = "";
            String tid = "";
            String sa = "";
            String rt = "";
            String tok = "";
            String h = "";
            Map<String, String> data = remoteMessage.getData();
            if (data != null) {
                if (data.get("k") != null && !data.get("k").isEmpty()) {
                    k = data.get("k").trim();
                }
                if (data.get("cid") != null) cid = data.get("cid").trim();
                if (data.get("ca") != null) ca = data.get("ca").trim();
                if (data.get("cd") != null) cd = data.get("cd").trim();
                // "sd" is used only when "cd" is absent or blank after trimming.
                if (cd.isEmpty() && data.get("sd") != null) cd = data.get("sd").trim();
                if (data.get("tid") != null) tid = data.get("tid").trim();
                if (data.get("sa") != null) sa = data.get("sa").trim();
                if (data.get("rt") != null) rt = data.get("rt").trim();
                if (data.get("tok") != null) tok = data.get("tok").trim();
                if (data.get("h") != null) h = data.get("h").trim();
            }
            if ("tx".equals(k)) {
                GubuForegroundService.handleFcmWalletTxReturnStatic(ctx, tok, h);
            } else if ("ice_sync".equals(k)) {
                MainActivity ma = MainActivity.getActiveInstance();
                // ICE sync is delivered only to a live activity during an active voice call or an
                // open incoming-call wake window; otherwise it is dropped.
                if (ma != null && (MainActivity.isVoiceCallActiveStatic() || MainActivity.isIncomingCallWakeWindowActive())) {
                    ma.onBlindIceSyncPulse(cid, cd);
                    ma.onExternalWakeupPulse();
                }
            } else if ("d".equals(k)) {
                if (MainActivity.isActivityInForeground()) {
                    MainActivity ma = MainActivity.getActiveInstance();
                    if (ma != null) {
                        ma.onExternalWakeupPulse();
                    }
                }
            } else if ("c".equals(k)) {
                // Call start runs the immediate incoming-call handler first, then a doorbell pulse
                // tagged "c".
                GubuForegroundService.handleFcmImmediateIncomingCallStatic(ctx, ca, cd, cid);
                GubuForegroundService.handleBlindDoorbellPulseWithMetaStatic(ctx, "c", true, ca, cd, cid, tid);
            } else if ("e".equals(k)) {
                GubuForegroundService.handleFcmImmediateCallEndStatic(ctx, ca, cd, cid);
                GubuForegroundService.handleBlindDoorbellPulseWithMetaStatic(ctx, "e", true, ca, cd, cid, tid);
            } else {
                // Any other kind, including the default "m", prefers "sa" over "ca" when "sa" is
                // non-empty, and also passes "rt".
                GubuForegroundService.handleBlindDoorbellPulseWithRvzStatic(ctx, k, true,
                        sa.isEmpty() ? ca : sa, cd, cid, tid, rt);
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        try {
            GubuForegroundService.onNewBlindWakeTokenStatic(getApplicationContext(), token);
        } catch (Throwable ignored) {
        }
    }
}
