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
            String kind = "m";
            // All fields start empty, so the handlers never receive null.
            String callId = "";
            String callerAlias = "";
            String callerDid = "";
            String tagId = "";
            String senderAlias = "";
            String rendezvousTag = "";
            String tok = "";
            String h = "";
            Map<String, String> data = remoteMessage.getData();
            if (data != null) {
                if (data.get("k") != null && !data.get("k").isEmpty()) {
                    kind = data.get("k").trim();
                }
                if (data.get("cid") != null) callId = data.get("cid").trim();
                if (data.get("ca") != null) callerAlias = data.get("ca").trim();
                if (data.get("cd") != null) callerDid = data.get("cd").trim();
                // "sd" is used only when "cd" is absent or blank after trimming.
                if (callerDid.isEmpty() && data.get("sd") != null) callerDid = data.get("sd").trim();
                if (data.get("tid") != null) tagId = data.get("tid").trim();
                if (data.get("sa") != null) senderAlias = data.get("sa").trim();
                if (data.get("rt") != null) rendezvousTag = data.get("rt").trim();
                if (data.get("tok") != null) tok = data.get("tok").trim();
                if (data.get("h") != null) h = data.get("h").trim();
            }
            if ("tx".equals(kind)) {
                GubuForegroundService.handleFcmWalletTxReturnStatic(ctx, tok, h);
            } else if ("ice_sync".equals(kind)) {
                MainActivity ma = MainActivity.getActiveInstance();
                // ICE sync is delivered only to a live activity during an active voice call or an
                // open incoming-call wake window; otherwise it is dropped.
                if (ma != null && (MainActivity.isVoiceCallActiveStatic() || MainActivity.isIncomingCallWakeWindowActive())) {
                    ma.onBlindIceSyncPulse(callId, callerDid);
                    ma.onExternalWakeupPulse();
                }
            } else if ("d".equals(kind)) {
                if (MainActivity.isActivityInForeground()) {
                    MainActivity ma = MainActivity.getActiveInstance();
                    if (ma != null) {
                        ma.onExternalWakeupPulse();
                    }
                }
            } else if ("c".equals(kind)) {
                // Call start runs the immediate incoming-call handler first, then a doorbell pulse
                // tagged "c".
                GubuForegroundService.handleFcmImmediateIncomingCallStatic(ctx, callerAlias, callerDid, callId);
                GubuForegroundService.handleBlindDoorbellPulseWithMetaStatic(ctx, "c", true, callerAlias, callerDid, callId, tagId);
            } else if ("e".equals(kind)) {
                GubuForegroundService.handleFcmImmediateCallEndStatic(ctx, callerAlias, callerDid, callId);
                GubuForegroundService.handleBlindDoorbellPulseWithMetaStatic(ctx, "e", true, callerAlias, callerDid, callId, tagId);
            } else {
                // Any other kind, including the default "m", prefers "sa" over "ca" when "sa" is
                // non-empty, and also passes "rt".
                GubuForegroundService.handleBlindDoorbellPulseWithRvzStatic(ctx, kind, true,
                        senderAlias.isEmpty() ? callerAlias : senderAlias, callerDid, callId, tagId, rendezvousTag);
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
