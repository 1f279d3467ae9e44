/*
 * Carries one native request from the web layer to Android as a Runnable. The constructor fixes an
 * action code, a bridge whose activity serves as the context, and a string payload, and run()
 * dispatches on the code to one private handler. Each handler reads the payload its own way: a
 * URL, a permission scope, notification JSON, a vault snapshot, plain text or script. Failures are
 * swallowed, so a bad payload ends the task silently. Only the vault snapshot handler shares
 * state: it runs under a lock taken from MainActivity and writes preference files and watch
 * settings through MainActivity statics.
 */
package app.mesh;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.syravia.sovereign.GubuBlindPushService;
import com.syravia.sovereign.GubuForegroundService;
import com.syravia.sovereign.MainActivity;
import com.syravia.sovereign.R;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

// =========================================================================
//  NativeActionTask — Tüm fire-and-forget metotlar tek Runnable'da.
// =========================================================================
public final class NativeActionTask implements Runnable {

    /**
     * Action codes matched in run(). Any value outside 0 to 8 falls to the default branch, which
     * runs the payload as JavaScript.
     */
    private static final int OPEN_EXTERNAL_URL = 0;
    private static final int REQUEST_ALL_PERMISSIONS = 1;
    private static final int SHOW_NOTIFICATION = 2;
    private static final int REPORT_ALIAS_DID = 3;
    private static final int COPY_TO_CLIPBOARD = 4;
    private static final int OPEN_PERMISSION_SETTINGS = 5;
    private static final int SHOW_MISSED_CALL_NOTIFICATION = 6;
    private static final int OPEN_EXTERNAL_BROWSER = 7;
    private static final int OTA_APPLIED_SUCCESS = 8;

    /**
     * All three fields are final, so a task always performs the same action with the same payload
     * each time run() is called.
     */
    public final int action;
    public final MainActivity.GubuNativeBridge bridge;
    public final String payload;

    /**
     * The argument order differs from the field order: the action code comes last.
     */
    public NativeActionTask(MainActivity.GubuNativeBridge bridge, String payload, int action) {
        this.action = action;
        this.bridge = bridge;
        this.payload = payload;
    }

    @Override
    public void run() {
        // Each handler catches its own exceptions except the OTA handler, which has no try, so its
        // failures propagate out of run().
        switch (action) {
            case OPEN_EXTERNAL_URL:     runOpenExternalUrl(); break;
            case REQUEST_ALL_PERMISSIONS: runRequestAllPermissions(); break;
            case SHOW_NOTIFICATION:     runShowNotification(); break;
            case REPORT_ALIAS_DID:      runReportAliasDid(); break;
            case COPY_TO_CLIPBOARD:     runCopyToClipboard(); break;
            case OPEN_PERMISSION_SETTINGS: runOpenPermissionSettings(); break;
            case SHOW_MISSED_CALL_NOTIFICATION: runShowMissedCallNotification(); break;
            case OPEN_EXTERNAL_BROWSER: runOpenExternalBrowser(); break;
            case OTA_APPLIED_SUCCESS:   runOtaAppliedSuccess(); break;
            // Unknown codes are not rejected; they reach the script handler.
            default:                    runEvaluateJavascript(); break;
        }
    }

    /**
     * Opens an http or https link in the most specific app available. Any other scheme does
     * nothing, and so does a null or unparsable payload, because the outer catch swallows the
     * failure.
     */
    private void runOpenExternalUrl() {
        Context ctx = bridge.activity;
        try {
            Uri uri = Uri.parse(payload.trim());
            String scheme = uri.getScheme();
            if ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) {
                // A URI without a host yields an empty string, so both host checks below are
                // false.
                String host = uri.getHost() != null ? uri.getHost().toLowerCase() : "";
                // contains() also matches subdomains of the video host, while the short host must
                // match exactly.
                if (host.contains("youtube.com") || host.equals("youtu.be")) {
                    try {
                        Intent ytIntent = new Intent(Intent.ACTION_VIEW, uri);
                        // Pinning the package makes startActivity throw when that app is absent;
                        // the catch then lets the generic paths below handle the link.
                        ytIntent.setPackage("com.google.android.youtube");
                        ytIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(ytIntent);
                        return;
                    } catch (Exception ignored) {}
                }
                // On API 30 and later, FLAG_ACTIVITY_REQUIRE_NON_BROWSER makes the launch fail
                // unless a non-browser app claims the URL. An app link therefore opens natively,
                // while plain web pages fall through to the browser intent below.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER);
                        ctx.startActivity(intent);
                        return;
                    } catch (Exception ignored) {}
                }
                // Last resort. Its exception is caught only by the outer handler, so a link
                // nothing can open is dropped.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            }
        } catch (Exception ignored) {}
    }

    /**
     * The payload selects the scope. Null, empty or ALL (case-insensitive) covers both audio and
     * notifications; AUDIO or NOTIFICATIONS covers one of them. Any other value leaves both flags
     * false, and the method does nothing.
     */
    private void runRequestAllPermissions() {
        MainActivity ctx = bridge.activity;
        try {
            java.util.ArrayList<String> perms = new java.util.ArrayList<>();
            boolean includeAudio = payload == null || payload.isEmpty()
                    || "ALL".equalsIgnoreCase(payload)
                    || "AUDIO".equalsIgnoreCase(payload);
            boolean includeNotify = payload == null || payload.isEmpty()
                    || "ALL".equalsIgnoreCase(payload)
                    || "NOTIFICATIONS".equalsIgnoreCase(payload);

            if (includeAudio) {
                // MODIFY_AUDIO_SETTINGS is only added alongside RECORD_AUDIO, so it is never
                // requested when recording is already granted.
                if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    perms.add(Manifest.permission.RECORD_AUDIO);
                    perms.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
                }
                // BLUETOOTH_CONNECT exists only from API 31, so it is checked by its literal name
                // and only on those versions.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
                        && ContextCompat.checkSelfPermission(ctx, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                    perms.add("android.permission.BLUETOOTH_CONNECT");
                }
            }
            // POST_NOTIFICATIONS is a runtime permission only from API 33; below that, nothing is
            // added for notifications.
            if (includeNotify && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    perms.add(Manifest.permission.POST_NOTIFICATIONS);
                }
            }

            // All missing permissions go out in one request with request code 1001.
            if (!perms.isEmpty()) {
                ActivityCompat.requestPermissions(ctx, perms.toArray(new String[0]), 1001);
            } else if (includeNotify) {
                NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    int sdkInt = Build.VERSION.SDK_INT;
                    boolean notificationsEnabled = nm.areNotificationsEnabled();
                    if (!notificationsEnabled) {
                        Intent intent = new Intent();
                        // The per-app notification settings action exists from API 26; older
                        // devices get the general app details page.
                        if (sdkInt >= Build.VERSION_CODES.O) {
                            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
                        } else {
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", ctx.getPackageName(), null));
                        }
                        ctx.startActivity(intent);
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * The payload names a settings target and is matched case-sensitively, unlike the permission
     * scopes. Unknown values, failed specific attempts, and FULL_SCREEN_INTENT below API 34 all
     * end at the app details page.
     */
    private void runOpenPermissionSettings() {
        String scope = payload;
        MainActivity ctx = bridge.activity;
        try {
            if ("BATTERY".equals(scope)) {
                MainActivity.requestBatteryOptimizationExemption(ctx);
                return;
            }
            // The action is given as a literal string and only tried on API 34 and later. If no
            // activity handles it, the catch falls through to the generic fallback.
            if ("FULL_SCREEN_INTENT".equals(scope) && android.os.Build.VERSION.SDK_INT >= 34) {
                try {
                    Intent intent = new Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT");
                    intent.setData(Uri.parse("package:" + ctx.getPackageName()));
                    ctx.startActivity(intent);
                    return;
                } catch (Exception ignored) {}
            }
            if ("NOTIFICATIONS".equals(scope)) {
                Intent intent = new Intent();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
                } else {
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", ctx.getPackageName(), null));
                }
                ctx.startActivity(intent);
                return;
            }
            // Both scopes open the same screen, chosen by the family string from
            // detectOemFamily(). A family not listed leaves the candidate list empty.
            if ("OEM_AUTOSTART".equals(scope) || "XIAOMI_LOCKSCREEN".equals(scope)) {
                String fam = MainActivity.GubuNativeBridge.detectOemFamily();
                java.util.ArrayList<Intent> candidates = new java.util.ArrayList<>();
                if ("XIAOMI".equals(fam)) {
                    // The first candidate names an explicit component; the second keeps only the
                    // action and extra, so the system resolves whatever handles that action.
                    Intent primary = new Intent("miui.intent.action.APP_PERM_EDITOR");
                    primary.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                    primary.putExtra("extra_pkgname", ctx.getPackageName());
                    candidates.add(primary);
                    Intent secondary = new Intent("miui.intent.action.APP_PERM_EDITOR");
                    secondary.putExtra("extra_pkgname", ctx.getPackageName());
                    candidates.add(secondary);
                } else if ("HUAWEI".equals(fam)) {
                    Intent primary = new Intent();
                    primary.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
                    candidates.add(primary);
                } else if ("HONOR".equals(fam)) {
                    Intent primary = new Intent();
                    primary.setClassName("com.hihonor.systemmanager", "com.hihonor.systemmanager.optimize.process.ProtectActivity");
                    candidates.add(primary);
                } else if ("OPPO_REALME_ONEPLUS".equals(fam)) {
                    Intent primary = new Intent();
                    primary.setClassName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity");
                    candidates.add(primary);
                    Intent secondary = new Intent();
                    secondary.setClassName("com.oplus.safecenter", "com.oplus.safecenter.permission.startup.StartupAppListActivity");
                    candidates.add(secondary);
                } else if ("VIVO".equals(fam)) {
                    Intent primary = new Intent();
                    primary.setClassName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity");
                    candidates.add(primary);
                }
                // Candidates are tried in list order, and the first successful start returns. Each
                // failure is swallowed so the next candidate runs, and if all fail, control
                // reaches the fallback.
                for (Intent candidate : candidates) {
                    try {
                        candidate.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(candidate);
                        return;
                    } catch (Exception ignored) {}
                }
            }
            // Reached for every scope not handled above and for every failed specific attempt.
            Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            fallback.setData(Uri.fromParts("package", ctx.getPackageName(), null));
            ctx.startActivity(fallback);
        } catch (Exception ignored) {}
    }

    /**
     * The payload is JSON with optional title, body and badge strings. Nothing is posted for a
     * null or empty payload, malformed JSON, or empty title and body together.
     */
    private void runShowNotification() {
        String raw = payload;
        Context ctx = bridge.activity;
        try {
            if (raw == null || raw.isEmpty()) return;
            org.json.JSONObject data = new org.json.JSONObject(raw);
            final String nativeTitle = data.optString("title", "");
            final String nativeBody = data.optString("body", "");
            final String subtitle = data.optString("badge", "");
            if (nativeTitle.isEmpty() && nativeBody.isEmpty()) return;
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of
            // stacking a new one.
            Intent launchIntent = new Intent(ctx, MainActivity.class);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The id depends only on title and body, so the same text posted again replaces the
            // earlier notification. hashCode() % 900 lies in -899..899; abs gives 0..899 and the
            // offset gives 8900..9799. Example: a hash of -1805 leaves remainder -5, abs 5, id
            // 8905.
            int nativeNotifId = Math.abs((nativeTitle + ":" + nativeBody).hashCode() % 900) + 8900;
            // The id doubles as the request code, so each distinct id gets its own PendingIntent.
            // FLAG_UPDATE_CURRENT refreshes one that already exists, and a mutability flag is
            // mandatory on API 31 and later.
            PendingIntent pi = PendingIntent.getActivity(ctx, nativeNotifId, launchIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // When the white-label check is true, a different drawable replaces the launcher icon.
            boolean ghost = GubuForegroundService.isWhiteLabelNoNameStatic(ctx);
            ForegroundNotificationBuilder b = new ForegroundNotificationBuilder(ctx, "gubu_messages_channel_v4");
            b.notification.icon = ghost ? R.drawable.ic_secure_mesh_launcher : R.mipmap.ic_launcher;
            b.color = 0xFFD4AF37;
            b.colorized = true;
            // Every user-visible string passes through sanitizeText before it is set on the
            // builder.
            b.contentTitle = ForegroundNotificationBuilder.sanitizeText(nativeTitle);
            b.contentText = ForegroundNotificationBuilder.sanitizeText(nativeBody);
            ExpandedTextStyle style = new ExpandedTextStyle();
            style.bigText = ForegroundNotificationBuilder.sanitizeText(nativeBody);
            style.bigContentTitle = ForegroundNotificationBuilder.sanitizeText(nativeTitle);
            b.setStyle(style);
            b.priority = Notification.PRIORITY_HIGH;
            b.visibility = Notification.VISIBILITY_PUBLIC;
            b.category = Notification.CATEGORY_PROMO;
            b.number = 0;
            b.setFlag(Notification.FLAG_AUTO_CANCEL, true);
            b.contentIntent = pi;
            // The badge becomes the sub-text only when it is non-empty.
            if (!subtitle.isEmpty()) {
                b.subText = ForegroundNotificationBuilder.sanitizeText(subtitle);
            }
            nm.notify(nativeNotifId, b.build());
        } catch (Exception ignored) {}
    }

    /**
     * Saves a vault snapshot sent by the web layer. It loads the current snapshot, applies guard
     * rules to the proposed JSON, then encrypts and stores it. It then mirrors privacy lists,
     * owned addresses and the watched identity into background settings. The whole sequence holds
     * the vault preference lock, so calls to this method never interleave their reads and writes.
     */
    private void runReportAliasDid() {
        MainActivity activity = bridge.activity;
        String encJson = payload;
        synchronized (MainActivity.getVaultPrefsLock()) {
            try {
                String prefsName = "gubu_sovereign_vault_backup";
                String prefsKey = "vaultSnapshotJson";
                String prefsTs = "vaultSnapshotUpdatedAt";
                SharedPreferences prefs = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                String existing = null;
                // The in-memory decrypted copy is used when it is longer than the two characters
                // of an empty object. Otherwise the stored ciphertext, defaulting to "{}", is
                // decrypted.
                if (MainActivity.getCachedDecryptedVaultJson() != null && MainActivity.getCachedDecryptedVaultJson().length() > 2) {
                    existing = MainActivity.getCachedDecryptedVaultJson();
                } else {
                    String existingEnc = prefs.getString(prefsKey, "{}");
                    existing = MainActivity.decryptVaultSnapshotStatic(existingEnc);
                }
                // Guard rules run only when the current snapshot is longer than 10 characters;
                // without real prior state, the proposal is saved as sent.
                if (existing != null && existing.length() > 10) {
                    try {
                        JSONObject existingJson = new JSONObject(existing);
                        JSONObject proposedJson = new JSONObject(encJson);
                        // The control flags count only when they read exactly "true"; a JSON
                        // boolean true also reads that way through optString.
                        boolean forceReset = "true".equals(proposedJson.optString("__forceVaultReset", ""));
                        boolean explicitDisconnect = "true".equals(proposedJson.optString("__explicitWalletDisconnect", ""));
                        String modeRegressed = existingJson.optString("gubu_wallet_mode", "");
                        String mmAddrLocked = existingJson.optString("gubu_metamask_paired_address", "").trim().toLowerCase();
                        String existingKey = existingJson.optString("gubu_vault_enc_key_v3", "");
                        String newKey = proposedJson.optString("gubu_vault_enc_key_v3", "");
                        String newMode = proposedJson.optString("gubu_wallet_mode", "stealth_vault");
                        // Keep a paired MetaMask wallet unless the reset/disconnect is explicit
                        boolean wasWalletMode = "metamask_deeplink".equals(modeRegressed);
                        // After trimming and lowercasing, the stored paired address must be 0x
                        // followed by 40 hex digits; anything else does not hold the wallet mode.
                        boolean hasStrongLock = mmAddrLocked.matches("^0x[a-f0-9]{40}$");
                        boolean regressedToStealth = !"metamask_deeplink".equals(newMode);
                        // Example: the stored mode is "metamask_deeplink" with a valid paired
                        // address, the proposal's mode is missing or "stealth_vault", and neither
                        // flag is set. The proposal is rewritten back to the paired mode, the
                        // address and the active-wallet fields.
                        if (!forceReset && !explicitDisconnect && wasWalletMode && hasStrongLock && regressedToStealth) {
                            proposedJson.put("gubu_metamask_paired_address", mmAddrLocked);
                            proposedJson.put("gubu_wallet_mode", "metamask_deeplink");
                            proposedJson.put("gubu_has_active_wallet_v1", "true");
                            proposedJson.put("gubu_active_wallet_addr_v1", mmAddrLocked);
                            // A valid stealth address also becomes the local DID, so the identity
                            // follows it while the wallet pairing is kept.
                            String stealthAddr = proposedJson.optString("gubu_stealth_address", "").trim().toLowerCase();
                            if (!stealthAddr.isEmpty() && stealthAddr.matches("^0x[a-f0-9]{40}$")) {
                                proposedJson.put("gubu_local_did", stealthAddr);
                            }
                            encJson = proposedJson.toString();
                        }
                        // The disconnect flag is stripped so it never persists; the reset flag is
                        // stripped later, only after the rotation check has used it.
                        if (explicitDisconnect) {
                            proposedJson.remove("__explicitWalletDisconnect");
                            encJson = proposedJson.toString();
                        }
                        // Meaningful state means a non-empty alias, contacts or messages string,
                        // or any one of three license markers.
                        boolean existingHasAlias = !existingJson.optString("gubu_my_primary_alias", "").isEmpty();
                        boolean existingHasContacts = !existingJson.optString("gubu_p2p_contacts", "").isEmpty();
                        boolean existingHasMessages = !existingJson.optString("gubu_p2p_messages", "").isEmpty();
                        boolean existingHasLicense = !existingJson.optString("gubu_active_license_info_v1", "").isEmpty() || !existingJson.optString("gubu_vip_license_key_v1", "").isEmpty() || "true".equals(existingJson.optString("gubu_vip_is_active_v1", ""));

                        boolean proposedHasAlias = !proposedJson.optString("gubu_my_primary_alias", "").isEmpty();
                        boolean proposedHasContacts = !proposedJson.optString("gubu_p2p_contacts", "").isEmpty();
                        boolean proposedHasMessages = !proposedJson.optString("gubu_p2p_messages", "").isEmpty();
                        boolean proposedHasLicense = !proposedJson.optString("gubu_active_license_info_v1", "").isEmpty() || !proposedJson.optString("gubu_vip_license_key_v1", "").isEmpty() || "true".equals(proposedJson.optString("gubu_vip_is_active_v1", ""));

                        // A new key with an empty stealth vault must not overwrite a snapshot that holds data
                        boolean rotatedKeyWithMeaningfulState =
                                !forceReset
                                && !existingKey.isEmpty() && !existingKey.equals(newKey)
                                && "stealth_vault".equals(newMode)
                                && (existingHasAlias || existingHasContacts || existingHasMessages || existingHasLicense)
                                && (!(proposedHasAlias || proposedHasContacts || proposedHasMessages || proposedHasLicense));

                        // Returning here leaves the stored snapshot and the in-memory cache
                        // unchanged and skips all background updates.
                        if (rotatedKeyWithMeaningfulState) {
                            return;
                        }
                        if (forceReset) {
                            proposedJson.remove("__forceVaultReset");
                            encJson = proposedJson.toString();
                        }
                    } catch (Exception ignored) {
                        // A proposal that is not JSON never replaces the stored snapshot.
                        try { new JSONObject(encJson); } catch (Exception malformed) { return; }
                    }
                }
                // Also reached after an error in the guard block when the proposal is JSON, in
                // which case encJson holds whatever rewrites were made before the error.
                String encrypted = MainActivity.encryptVaultSnapshotStatic(encJson);
                if (encrypted == null) return;
                // Only a result with one of the two listed prefixes is stored; null or any other
                // result leaves storage and cache untouched.
                if (!encrypted.startsWith("ENC_ENV_V2:") && !encrypted.startsWith("ENC_GCM_V1:")) return;
                long nowTs = System.currentTimeMillis();
                // The cache is set before the write so later reads in this process see the new
                // plaintext; apply() then writes asynchronously.
                MainActivity.setCachedDecryptedVaultJson(encJson);
                prefs.edit()
                        .putString(prefsKey, encrypted)
                        .putLong(prefsTs, nowTs)
                        .apply();
                try {
                    // This local shadows the payload field and holds the JSON just saved.
                    JSONObject payload = new JSONObject(encJson);
                    SharedPreferences bgPrefs = activity.getSharedPreferences("gubu_native_bg_prefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor bgPatch = bgPrefs.edit();
                    // Each list is copied only when its key is present, and its presence marks the
                    // privacy lists as authoritative. An absent key keeps the old background
                    // value.
                    if (payload.has("gubu_blocked_peers_v1")) {
                        bgPatch.putString("blockedPeersJson", payload.optString("gubu_blocked_peers_v1", "[]"));
                        bgPatch.putBoolean("privacyListsAuthoritativeV2", true);
                    }
                    if (payload.has("gubu_muted_peers_v1")) {
                        bgPatch.putString("mutedPeersJson", payload.optString("gubu_muted_peers_v1", "[]"));
                        bgPatch.putBoolean("privacyListsAuthoritativeV2", true);
                    }

                    String stealthAddr = payload.optString("gubu_stealth_address", "").trim().toLowerCase();
                    String localDid    = payload.optString("gubu_local_did",       "").trim().toLowerCase();
                    String mmAddr      = payload.optString("gubu_metamask_paired_address", "").trim().toLowerCase();
                    JSONArray owned    = new JSONArray();
                    HashSet<String> seen = new HashSet<>();
                    // Collects up to three distinct valid addresses in the order stealth, local
                    // DID, paired. Example: the same address as stealth and local DID plus a
                    // different paired one gives a two-element array.
                    for (String c : new String[] { stealthAddr, localDid, mmAddr }) {
                        if (c == null || !c.matches("^0x[a-f0-9]{40}$")) continue;
                        if (seen.add(c)) owned.put(c);
                    }
                    // The owned list is always rewritten and becomes "[]" when no address is
                    // valid.
                    bgPatch.putString("extraOwnedDidsJson", owned.toString());
                    bgPatch.putLong("vaultIdentitySyncedAt", nowTs);
                    // commit() writes synchronously, unlike the snapshot's apply() above.
                    bgPatch.commit();

                    // The watched identity prefers the stealth address, then the local DID; the
                    // paired address is never used here. With neither one valid, the watch config
                    // is left alone.
                    String newAddr = stealthAddr;
                    if (newAddr.isEmpty() || !newAddr.matches("^0x[a-f0-9]{40}$")) {
                        newAddr = (!localDid.isEmpty() && localDid.matches("^0x[a-f0-9]{40}$"))
                                ? localDid : "";
                    }
                    // The primary alias wins, and the other alias key is the fallback default.
                    String freshAlias = payload.optString("gubu_my_primary_alias",
                            payload.optString("gubu_user_alias_v1", "")).trim();
                    if (!newAddr.isEmpty()) {
                        String watchedAddr = MainActivity.getWatchedLocalDid(activity) != null ? MainActivity.getWatchedLocalDid(activity).trim().toLowerCase() : "";
                        String watchedAlias = MainActivity.getWatchedLocalAlias(activity) != null ? MainActivity.getWatchedLocalAlias(activity).trim() : "";
                        boolean addrChanged = !newAddr.equals(watchedAddr);
                        // An empty fresh alias never counts as a change and never clears the
                        // stored alias.
                        boolean aliasChanged = !freshAlias.isEmpty() && !freshAlias.equals(watchedAlias);
                        if (addrChanged || aliasChanged) {
                            MainActivity.setWatchedLocalDid(activity, newAddr);
                            if (!freshAlias.isEmpty()) {
                                MainActivity.setWatchedLocalAlias(activity, freshAlias);
                            }
                            MainActivity.persistWatchConfig(activity);
                            // Only an address change clears the server confirmation state, aborts
                            // the running background poll and refreshes the push token. An
                            // alias-only change just persists the watch config.
                            if (addrChanged) {
                                bgPrefs.edit()
                                    .putBoolean("blindWakeServerConfirmed", false)
                                    .putString("confirmedBlindTagsHash", "")
                                    .apply();
                                GubuForegroundService.abortActiveBackgroundPollStatic();
                                GubuBlindPushService.refreshTokenAsync(activity);
                            }
                        }
                    }
                } catch (Exception ignored) {}
            } catch (Throwable ignored) {}
        }
    }

    /**
     * With no ClipboardManager the copy is skipped; otherwise the payload is copied as given under
     * a fixed label.
     */
    private void runCopyToClipboard() {
        Context ctx = bridge.activity;
        try {
            android.content.ClipboardManager cm = (android.content.ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) {
                cm.setPrimaryClip(android.content.ClipData.newPlainText("GUBU", payload));
            }
        } catch (Exception ignored) {}
    }

    /**
     * The payload is the caller name shown in a missed-call notification.
     */
    private void runShowMissedCallNotification() {
        String rawCaller = payload;
        Context ctx = bridge.activity;
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Notification 7701 is cancelled first, whether or not it is showing.
            nm.cancel(7701);
            Intent intent = new Intent(ctx, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            String safeCaller = rawCaller != null ? rawCaller : "missed";
            // A null caller hashes as "missed". hashCode() % 1000 lies in -999..999, so ids span
            // 7800..8799; a hash of 2345 gives 345 and id 8145. One caller maps to one id, so
            // repeated misses from the same caller replace each other.
            int notifId = Math.abs(safeCaller.hashCode() % 1000) + 7800;
            PendingIntent pi = PendingIntent.getActivity(ctx, notifId, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // The display name falls back on both null and empty, while the id above falls back
            // only on null.
            String callerName = (rawCaller != null && !rawCaller.isEmpty()) ? rawCaller : "GUBU Düğümü";
            ForegroundNotificationBuilder b = new ForegroundNotificationBuilder(ctx, "gubu_calls_channel_v5");
            b.notification.icon = R.mipmap.ic_launcher;
            b.contentTitle = ForegroundNotificationBuilder.sanitizeText("📞 Cevapsız Sesli Arama");
            b.contentText = ForegroundNotificationBuilder.sanitizeText(callerName + " sizi aradı.");
            b.priority = Notification.PRIORITY_HIGH;
            b.category = Notification.CATEGORY_MISSED_CALL;
            b.number = 0;
            b.setFlag(Notification.FLAG_AUTO_CANCEL, true);
            b.contentIntent = pi;
            nm.notify(notifId, b.build());
        } catch (Exception ignored) {}
    }

    /**
     * Opens any URI, not only http or https. A null or blank payload falls back to the store
     * listing of this app's own package.
     */
    private void runOpenExternalBrowser() {
        String targetUrl = payload;
        Context ctx = bridge.activity;
        try {
            if (targetUrl == null || targetUrl.trim().isEmpty()) {
                targetUrl = "https://play.google.com/store/apps/details?id=" + ctx.getPackageName();
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl.trim()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (Exception ignored) {}
    }

    /**
     * Forwards the payload with progress fixed at 100 and the applied_ota tag.
     */
    private void runOtaAppliedSuccess() {
        String val = payload;
        MainActivity.dispatchOtaProgressStatic(100, bridge.activity, "applied_ota", val);
    }

    /**
     * Runs the payload as script only when both the bridge and its WebView exist. The result
     * callback is null, so the script's value is discarded.
     */
    private void runEvaluateJavascript() {
        BridgeActivity activity = bridge.activity;
        try {
            if (activity.getBridge() != null && activity.getBridge().getWebView() != null) {
                activity.getBridge().getWebView().evaluateJavascript(payload, null);
            }
        } catch (Exception ignored) {}
    }
}
