/*
 * Carries one request from the bridge and, when run, performs it on whichever thread executes it:
 * opening a wallet deep link, downloading and verifying a self-update APK, saving a backup or a
 * downloaded file, or storing notification settings and tone files. The kind code picks the
 * operation, and primary, secondary and payload are read differently by each one. Outcomes reach
 * the UI through the bridge's postCallEventToUi or MainActivity's static OTA progress dispatch,
 * not through return values or exceptions. The update path always clears MainActivity's shared APK
 * download flag when it ends, and the settings path may reschedule tone setup on the main looper.
 */
package app.mesh;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import com.syravia.sovereign.GubuForegroundService;
import com.syravia.sovereign.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class NativeBridgeTask implements Runnable
{
    /**
     * Operation selector read by run: 0 opens a wallet, 1 downloads an update APK, 2 saves a
     * backup, 3 saves a file, and any other value, such as 4 or -1, saves notification settings.
     */
    public final int kind;
    public final MainActivity.GubuNativeBridge bridge;
    /**
     * For the wallet path these three are the package name, the deep link and a fallback web URL;
     * for the update path, the APK URL, a version label and the expected SHA-256 hex; for saves,
     * the file name, MIME type and content; for settings, the JSON plus message tone and ringtone
     * data.
     */
    public final String primary;
    public final String secondary;
    public final String payload;

    public NativeBridgeTask(
            MainActivity.GubuNativeBridge bridge,
            String primary,
            String secondary,
            String payload,
            int kind)
    {
        this.kind = kind;
        this.bridge = bridge;
        this.primary = primary;
        this.secondary = secondary;
        this.payload = payload;
    }

    @Override
    public void run()
    {
        switch (kind)
        {
            case 0:
                runOpenWallet();
                return;
            case 1:
                runApkDownload();
                return;
            case 2:
                runSaveBackup();
                return;
            case 3:
                runSaveDownloadedFile();
                return;
            default:
                runSaveNotificationSettings();
        }
    }

    /**
     * Tries up to four launches in order and stops at the first that starts; a failure of the last
     * one reports nothing.
     */
    private void runOpenWallet()
    {
        MainActivity context = bridge.activity;
        // Cancels the deferred WebView-timer pause and the idle hibernate runnables still queued
        // on the activity's main handler before control passes to another app.
        MainActivity.getMainHandler(context).removeCallbacks(MainActivity.getDeferredPauseWebViewTimersRunnable(context));
        MainActivity.getMainHandler(context).removeCallbacks(MainActivity.getIdleHibernateUiRunnable(context));
        // A null package or link becomes an empty string, so a null link skips straight to the
        // payload fallback below.
        String packageName = primary != null ? primary.trim() : "";
        String url = secondary != null ? secondary.trim() : "";
        // For this one wallet package a dapp-style link is swapped for its plain connect link; any
        // other package or link passes unchanged.
        if ("io.metamask".equals(packageName) && url.startsWith("metamask://dapp/"))
        {
            url = "metamask://connect";
        }

        if (!url.isEmpty())
        {
            try
            {
                Intent deep = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                deep.addCategory(Intent.CATEGORY_BROWSABLE);
                // Clearing component and selector leaves resolution to the URI and the browsable
                // category alone.
                deep.setComponent(null);
                deep.setSelector(null);
                deep.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // This extra names the sending app to a browser, which can then reuse one tab for
                // this app instead of opening a new one each time.
                deep.putExtra("com.android.browser.application_id", context.getPackageName());
                // An empty package lets any browsable handler take the link; otherwise only that
                // package may.
                if (!packageName.isEmpty())
                {
                    deep.setPackage(packageName);
                }
                context.startActivity(deep);
                return;
            }
            catch (Exception ignored)
            {
                // If the targeted launch threw, for example because no activity in that package
                // handles the link, the same link is retried with no package restriction.
                try
                {
                    Intent fallback = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    fallback.addCategory(Intent.CATEGORY_BROWSABLE);
                    fallback.setComponent(null);
                    fallback.setSelector(null);
                    fallback.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    fallback.putExtra("com.android.browser.application_id", context.getPackageName());
                    context.startActivity(fallback);
                    return;
                }
                catch (Exception ignoredAgain)
                {
                }
            }
        }

        // Reached when the link was empty or both launches failed; the payload web URL is tried
        // inside the wallet package first, then in any browsable handler.
        String fallbackUrl = payload;
        if (fallbackUrl != null && !fallbackUrl.trim().isEmpty())
        {
            if (!packageName.isEmpty())
            {
                try
                {
                    Intent inApp = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
                    inApp.addCategory(Intent.CATEGORY_BROWSABLE);
                    inApp.setComponent(null);
                    inApp.setSelector(null);
                    inApp.setPackage(packageName);
                    context.startActivity(inApp);
                    return;
                }
                catch (Exception ignored)
                {
                }
            }
            try
            {
                Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
                browse.addCategory(Intent.CATEGORY_BROWSABLE);
                browse.setComponent(null);
                browse.setSelector(null);
                context.startActivity(browse);
            }
            catch (Exception ignoredFinal)
            {
            }
        }
    }

    /**
     * Downloads, verifies and installs an update, reporting each outcome as an OTA progress event
     * with a percentage, a status and a message.
     */
    private void runApkDownload()
    {
        String url = primary;
        MainActivity context = bridge.activity;
        try
        {
            // A blank URL is reported as an error at 0 percent; the finally block still clears the
            // download flag.
            if (url == null || url.trim().isEmpty())
            {
                MainActivity.dispatchOtaProgressStatic(0, context, "error", "Geçerli APK indirme adresi bulunamadı.");
                return;
            }
            url = url.trim();
            // A missing or blank label falls back to 7.3, which appears only in messages and the
            // file name.
            String versionLabel = secondary != null && !secondary.trim().isEmpty() ? secondary.trim() : "7.3";
            String expectedSha256 = payload;
            // The payload must be a hash of at least eight characters; a null or shorter value
            // throws here and the outer catch reports it. The first eight lowercase characters
            // keep file names for different builds apart.
            String hashFragment = expectedSha256.trim().toLowerCase().substring(0, 8);
            MainActivity.dispatchOtaProgressStatic(15, context, "downloading_apk",
                    "GUBU v" + versionLabel + " tam sistem kurulum paketi indiriliyor...");
            File updatesDir = new File(context.getFilesDir(), "updates");
            if (!updatesDir.exists())
            {
                updatesDir.mkdirs();
            }
            // Characters other than letters, digits, dot, underscore and hyphen become
            // underscores: label 7.3 beta with a hash starting ABCDEF12 gives a name ending in
            // -v7.3_beta-abcdef12.apk.
            String fileName = "GUBU-update-v" + versionLabel.replaceAll("[^A-Za-z0-9._-]", "_") + "-" + hashFragment + ".apk";
            File target = new File(updatesDir, fileName);
            // Remove older update packages, keeping the current one and its partial download
            try
            {
                File[] staleFiles = updatesDir.listFiles();
                if (staleFiles != null)
                {
                    for (File staleFile : staleFiles)
                    {
                        if (staleFile == null)
                        {
                            continue;
                        }
                        if (!staleFile.getName().equals(target.getName())
                                && !staleFile.getName().equals(target.getName() + ".part"))
                        {
                            staleFile.delete();
                        }
                    }
                }
            }
            catch (Exception ignored)
            {
            }
            boolean downloadOk = true;
            // An existing file over 100000 bytes whose hash matches is reused with no network
            // access; otherwise the resumable download runs with the expected hash and its boolean
            // result decides.
            if (target.exists() && target.length() > 100000L && expectedSha256.trim().equalsIgnoreCase(MainActivity.hashFileSha256(target)))
            {
                downloadOk = true;
            }
            else
            {
                downloadOk = MainActivity.downloadFileWithResumeAndSha256Static(context, url, target, expectedSha256, "GUBU v" + versionLabel + " indiriliyor");
            }
            // Even a reported success is rejected if the file is missing or under 100000 bytes.
            if (!downloadOk || !target.exists() || target.length() < 100000L)
            {
                MainActivity.dispatchOtaProgressStatic(0, context, "error", "İndirilen güncelleme dosyası eksik veya SHA-256 bütünlük doğrulaması başarısız.");
                return;
            }
            try
            {
                // From API 33 the flags come from PackageFlags.archiveInfoFlags(); older releases
                // use the int overload with no flags.
                PackageInfo info = Build.VERSION.SDK_INT >= 33
                        ? context.getPackageManager().getPackageArchiveInfo(target.getAbsolutePath(), PackageFlags.archiveInfoFlags())
                        : context.getPackageManager().getPackageArchiveInfo(target.getAbsolutePath(), 0);
                // The archive must parse and declare this app's own package name; otherwise the
                // file is deleted and installation stops.
                if (info == null || !context.getPackageName().equals(info.packageName))
                {
                    try { target.delete(); } catch (Exception ignored2) {}
                    MainActivity.dispatchOtaProgressStatic(0, context, "error", "APK paket kimliği doğrulanamadı (Güvenlik kilidi).");
                    return;
                }
            }
            catch (Exception ignored)
            {
            }
            // Progress reaches 100 only after the size, hash and package checks above, then the
            // system installer opens for the file.
            MainActivity.dispatchOtaProgressStatic(100, context, "installing_apk", "Güncelleme hazır, kurulum ekranı açılıyor...");
            MainActivity.launchPackageInstallerForApkFileStatic(context, target);
        }
        catch (Exception error)
        {
            MainActivity.dispatchOtaProgressStatic(0, context, "error", "Güncelleme indirilemedi: " + error.getMessage());
        }
        finally
        {
            // Runs on every exit, including early returns and thrown errors, so the shared
            // download flag is reset once this task ends.
            MainActivity.getApkDownloadLock(context).set(false);
        }
    }

    /**
     * Saves backup text through the bridge's saveDownloadedFile, which handles storage and
     * reporting.
     */
    private void runSaveBackup()
    {
        MainActivity.GubuNativeBridge target = bridge;
        // Characters not allowed in common file names become underscores, so a/b:c.json becomes
        // a_b_c.json; a blank name becomes a timestamped vault JSON name.
        String suggestedName = primary != null && !primary.trim().isEmpty() ? primary.trim().replaceAll("[\\\\/:*?\"<>|]", "_")
                : "GUBU_Backup_" + System.currentTimeMillis() + ".gubu-vault.json";
        String mimeType = secondary != null && !secondary.trim().isEmpty() ? secondary.trim() : "application/json";
        String payload = this.payload;
        // The text is stored as UTF-8 bytes; a null or empty payload is reported as a failure with
        // zero bytes and nothing is written.
        if (payload != null && !payload.isEmpty())
        {
            target.saveDownloadedFile(payload.getBytes(StandardCharsets.UTF_8), suggestedName, mimeType);
        }
        else
        {
            target.postCallEventToUi(false, suggestedName, "Yedek içeriği boş.", 0L);
        }
    }

    /**
     * Accepts inline content or an http(s) URL and saves it to a Downloads subfolder, reporting
     * name, location and byte count.
     */
    private void runSaveDownloadedFile()
    {
        // Same sanitizing as backups, but a blank name falls back to a timestamped .bin file and
        // the MIME type to application/octet-stream.
        String suggestedName = primary != null && !primary.trim().isEmpty() ? primary.trim().replaceAll("[\\\\/:*?\"<>|]", "_")
                : "GUBU_" + System.currentTimeMillis() + ".bin";
        String mimeType = secondary != null && !secondary.trim().isEmpty() ? secondary.trim() : "application/octet-stream";
        MainActivity.GubuNativeBridge target = bridge;
        String payload = this.payload;
        byte[] directBytes = null;

        try
        {
            if (payload == null || payload.trim().isEmpty())
            {
                target.postCallEventToUi(false, suggestedName, "Dosya verisi bulunamadı.", 0L);
                return;
            }
            String clean = payload.trim();
            // blob: URLs resolve only inside the page that created them, so they are refused
            // rather than fetched.
            if (clean.startsWith("blob:"))
            {
                target.postCallEventToUi(false, suggestedName, "Geçersiz blob: URL indirme isteği reddedildi.", 0L);
                return;
            }
            // Text between data: and the first comma is metadata. For data:text/plain,hi%20there
            // the meta is text/plain with no ;base64, so the rest is URL-decoded to hi there and
            // stored as UTF-8.
            if (clean.startsWith("data:"))
            {
                int commaIndex = clean.indexOf(',');
                if (commaIndex > 0)
                {
                    String meta = clean.substring(5, commaIndex);
                    String encoded = clean.substring(commaIndex + 1);
                    directBytes = meta.contains(";base64")
                            ? Base64.decode(encoded, Base64.DEFAULT)
                            : URLDecoder.decode(encoded, "UTF-8").getBytes(StandardCharsets.UTF_8);
                }
            }
            else if (!clean.startsWith("http://") && !clean.startsWith("https://"))
            {
                directBytes = Base64.decode(clean, Base64.DEFAULT);
            }
            // Decoded bytes go through the bridge; when nothing was decoded the payload is fetched
            // as a URL and streamed below.
            if (directBytes != null)
            {
                target.saveDownloadedFile(directBytes, suggestedName, mimeType);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                ContentResolver resolver = target.activity.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, suggestedName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/GUBU");
                // IS_PENDING 1 keeps the new entry hidden from other apps until the copy completes
                // and the flag is cleared below.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri outputUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (outputUri == null)
                {
                    target.postCallEventToUi(false, suggestedName, "İndirme klasörüne kayıt oluşturulamadı.", 0L);
                    return;
                }
                // Counts streamed bytes for the success event; the copy reads 8192-byte chunks
                // with a 15-second connect and a 30-second read timeout.
                long bytes = 0;
                try (OutputStream out = resolver.openOutputStream(outputUri))
                {
                    if (out != null)
                    {
                        HttpURLConnection connection = (HttpURLConnection) new URL(clean).openConnection();
                        connection.setConnectTimeout(15000);
                        connection.setReadTimeout(30000);
                        try (InputStream in = connection.getInputStream())
                        {
                            byte[] buffer = new byte[8192];
                            int n;
                            while ((n = in.read(buffer)) != -1)
                            {
                                out.write(buffer, 0, n);
                                bytes += n;
                            }
                        }
                        finally { connection.disconnect(); }
                        out.flush();
                    }
                    else { target.postCallEventToUi(false, suggestedName, "Dosya yazma akışı açılamadı.", 0L); return; }
                }
                catch (Exception failed)
                {
                    // A failed download leaves no pending entry behind.
                    resolver.delete(outputUri, null, null);
                    throw failed;
                }
                // Clearing IS_PENDING publishes the finished file; the reported location is a
                // Downloads label plus the name, not a file system path.
                ContentValues done = new ContentValues();
                done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(outputUri, done, null, null);
                target.postCallEventToUi(true, suggestedName, "İndirilenler/GUBU/" + suggestedName, bytes);
            }
            else
            {
                // Before Android 10 the file is written straight under the public Downloads
                // directory, and a file with the same name is overwritten.
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "GUBU");
                if (!dir.exists()) dir.mkdirs();
                File out = new File(dir, suggestedName);
                long bytes = 0;
                try (FileOutputStream fos = new FileOutputStream(out))
                {
                    HttpURLConnection connection = (HttpURLConnection) new URL(clean).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    try (InputStream in = connection.getInputStream())
                    {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1)
                        {
                            fos.write(buffer, 0, n);
                            bytes += n;
                        }
                    }
                    finally { connection.disconnect(); }
                    fos.flush();
                }
                catch (Exception failed)
                {
                    // A failed download leaves no truncated file behind.
                    out.delete();
                    throw failed;
                }
                // Success reports the absolute path and the streamed byte count.
                target.postCallEventToUi(true, suggestedName, out.getAbsolutePath(), bytes);
            }
        }
        catch (Exception error)
        {
            // Every failure, including download errors rethrown after cleanup, becomes a failure
            // event with the exception message and zero bytes.
            target.postCallEventToUi(false, suggestedName, "İndirme hatası: " + error.getMessage(), 0L);
        }
    }

    /**
     * Stores notification settings in private preferences, then writes the active message tone and
     * ringtone files or schedules that for later.
     */
    private void runSaveNotificationSettings()
    {
        MainActivity.GubuNativeBridge target = bridge;
        MainActivity context = target.activity;
        String settingsJson = primary;
        String messageToneAssetPath = "";
        String callRingtoneAssetPath = "";
        boolean tonePlaying;
        try
        {
            // JSON shorter than three characters, such as {} or a blank string, is not saved at
            // all.
            if (settingsJson != null && settingsJson.length() > 2)
            {
                SharedPreferences.Editor editor = context.getSharedPreferences("gubu_native_bg_prefs", Context.MODE_PRIVATE).edit();
                // The raw JSON is stored before parsing, so it is kept even when parsing fails and
                // none of the per-field keys are written.
                editor.putString("notificationSettingsJson", settingsJson);
                try
                {
                    JSONObject settings = new JSONObject(settingsJson);
                    // Each field is copied under a notif_ key with its default when absent; both
                    // asset paths are also kept in locals for the tone step below.
                    editor.putString("notif_messageTone", settings.optString("messageTone", "MSG_GUBU_STILI"));
                    messageToneAssetPath = settings.optString("messageToneAssetPath", "");
                    editor.putString("notif_messageToneAssetPath", messageToneAssetPath);
                    editor.putString("notif_messageVibrate", settings.optString("messageVibrate", "SHORT"));
                    editor.putBoolean("notif_messageHighPriority", settings.optBoolean("messageHighPriority", true));
                    editor.putString("notif_groupTone", settings.optString("groupTone", "MSG_GUBU_STILI"));
                    editor.putString("notif_callRingtone", settings.optString("callRingtone", "MELODY_RETRO_UNFOLDING"));
                    editor.putString("notif_callVibrate", settings.optString("callVibrate", "LONG"));
                    editor.putBoolean("notif_showPreviews", settings.optBoolean("showPreviews", true));
                    callRingtoneAssetPath = settings.optString("callRingtoneAssetPath", "");
                    editor.putString("notif_callRingtoneAssetPath", callRingtoneAssetPath);
                }
                catch (Exception ignored)
                {
                }
                // apply writes to disk asynchronously, while the in-memory preferences reflect the
                // edit at once.
                editor.apply();
            }
            // If storing the settings or checking playback throws, the method returns and the tone
            // files are left untouched.
            tonePlaying = GubuForegroundService.isAnyToneOrRingtonePlayingStatic();
        }
        catch (Exception ignored)
        {
            return;
        }
        String messageToneData = secondary;
        String callRingtoneData = payload;
        try
        {
            // Tone files are replaced only while no tone or ringtone is playing and no incoming
            // call is pending.
            if (!tonePlaying && !GubuForegroundService.isIncomingCallPendingStatic(context))
            {
                File tonesDir = new File(context.getFilesDir(), "tones");
                if (!tonesDir.exists())
                {
                    tonesDir.mkdirs();
                }
                File messageToneFile = new File(tonesDir, "active_message_tone.wav");
                // A bundled asset is copied when a path is given and the copy succeeds; otherwise
                // the tone data from the caller is written to the same file.
                if (messageToneAssetPath.isEmpty() || !MainActivity.copyToneAssetToFile(context, messageToneAssetPath, messageToneFile))
                {
                    MainActivity.GubuNativeBridge.writeToneFile(messageToneData, messageToneFile);
                }
                File callRingtoneFile = new File(tonesDir, "active_call_ringtone.wav");
                if (callRingtoneAssetPath.isEmpty() || !MainActivity.copyToneAssetToFile(context, callRingtoneAssetPath, callRingtoneFile))
                {
                    MainActivity.GubuNativeBridge.writeToneFile(callRingtoneData, callRingtoneFile);
                }
            }
            else
            {
                // A tone is playing or a call is pending: retry the tone files later
                new Handler(Looper.getMainLooper()).postDelayed(
                        new ToneSetupTask(target, messageToneAssetPath, messageToneData, callRingtoneAssetPath, callRingtoneData, 0),
                        2200L);
            }
        }
        catch (Exception ignored)
        {
        }
    }
}
