/*
 * Checks for, downloads, verifies and installs updates to this app, with network and file work on
 * one worker thread and dialogs on the UI thread. check() runs fetchLatest, which reads a signed
 * envelope from the active TV base, verifies it against the installed app's signing key and the
 * stored revision, and stores it; showVersion then offers download(). download() writes the APK to
 * a part file, checks its package, version and signatures, and renames it to a fixed cache file,
 * and beginInstall() hands that file to the system installer. The busy, cancelled and disposed
 * flags and the published connection are shared between the UI, the worker and the cancel button.
 * The host activity must forward results to onActivityResult and call close() when it is done with
 * the updater.
 */
package com.pelralin.pokerclockbeta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Checks, downloads, verifies and installs signed updates for the TV app.
 * The update manifest must be signed with the key of the installed app.
 */
final class TvAppUpdater {
    /**
     * Request codes that the host activity passes back to onActivityResult; each one selects a
     * different branch there.
     */
    static final int REQUEST_PERMISSION = 2801;
    static final int REQUEST_INSTALL = 2802;
    static final String DEFAULT_TV_BASE = "https://clock.example/clock-beta-tv";
    static final String DEFAULT_UPDATE_URL = DEFAULT_TV_BASE + "?asset=tv-update-n";

    private final Activity activity;
    private final TvEndpointSelection endpoints;
    private final SharedPreferences preferences;
    private final PackageInfo installed;
    private final PublicKey releaseKey;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set before a request is sent and cleared once it ends, so the cancel button and close() can
     * disconnect a worker that is blocked on the network.
     */
    private volatile HttpURLConnection connection;
    private AlertDialog dialog;
    private ProgressDialog progress;
    private TvUpdateManifest ready;
    /**
     * Guards against starting a second check, download or session while one is running;
     * endProgress clears it.
     */
    private boolean busy;
    private boolean awaitingPermission;
    /**
     * Both flags are volatile because the worker polls them between reads and writes while the UI
     * thread sets them.
     */
    private volatile boolean disposed;
    private volatile boolean cancelled;

    /**
     * Throws if the package info or certificate cannot be read. Only the first signing certificate
     * supplies the key for manifest checks, but verifyApk compares the whole signature array.
     */
    TvAppUpdater(Activity activity, TvEndpointSelection endpoints) throws Exception {
        this.activity = activity;
        this.endpoints = endpoints;
        preferences = activity.getSharedPreferences("tv-updater-n", Context.MODE_PRIVATE);
        installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
        Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(installed.signatures[0].toByteArray()));
        releaseKey = certificate.getPublicKey();
    }

    /**
     * Builds JSON by hand; JSONObject.quote adds the quotes and escaping for the name. For
     * example, versionCode 12 and name 1.2 give
     * {"supported":true,"versionCode":12,"versionName":"1.2"}.
     */
    String capabilities() {
        return "{\"supported\":true,\"versionCode\":" + installed.versionCode +
                ",\"versionName\":" + JSONObject.quote(installed.versionName) + "}";
    }

    String tvBase() {
        return endpoints.tvBase();
    }

    /**
     * Fetches and stores the latest manifest in the background with no dialog. Because the worker
     * has a single thread, it queues behind any running operation.
     */
    void refreshRouting() {
        // A check or download that was cancelled earlier leaves the flag set; with none running now
        // it is stale.
        if (!busy) cancelled = false;
        worker.execute(() -> {
            try {
                fetchLatest();
            } catch (Exception ignored) {
                // Failures are ignored; the last accepted manifest stays stored.
            }
        });
    }

    /**
     * The length check counts characters, while readSmall has already capped the body at 65536
     * bytes. A revision of 0 is passed when no manifest has been stored yet.
     */
    private TvUpdateManifest decode(String raw) throws Exception {
        if (raw.length() > 64 * 1024) throw new IOException("更新配置过大");
        JSONObject envelope = new JSONObject(raw);
        byte[] payload = Base64.decode(envelope.getString("payload"), Base64.NO_WRAP);
        byte[] signature = Base64.decode(envelope.getString("signature"), Base64.NO_WRAP);
        return TvUpdateManifest.verify(payload, signature, releaseKey, preferences.getLong("revision", 0));
    }

    /**
     * Reads the base once so that the URL, the manifest's tvUrl and a second read after the
     * network call can all be compared. If the endpoint selection changes during the fetch, the
     * manifest is rejected and not stored.
     */
    private TvUpdateManifest fetchLatest() throws Exception {
        String activeBase = endpoints.tvBase();
        if (disposed || cancelled) throw new IOException("操作已取消");
        String updateUrl = activeBase + "?asset=tv-update-n";
        byte[] bytes = readSmall(updateUrl);
        String raw = new String(bytes, StandardCharsets.UTF_8);
        TvUpdateManifest manifest = decode(raw);
        if (!activeBase.equals(manifest.tvUrl) || !activeBase.equals(endpoints.tvBase()) || disposed || cancelled) {
            throw new IOException("更新信息与当前网站入口不匹配，请重新检查");
        }
        // commit() writes synchronously and reports failure, so a manifest is returned only after
        // its revision is saved for the next verify call.
        if (!preferences.edit().putString("envelope", raw).putLong("revision", manifest.revision).commit()) {
            throw new IOException("无法保存更新配置，请检查电视存储空间");
        }
        return manifest;
    }

    private HttpURLConnection open(String address, int timeoutMilliseconds) throws Exception {
        return open(address, timeoutMilliseconds, null);
    }

    /**
     * Accepts only the exact manifest address for the active base, or the APK URL named by a
     * manifest whose tvUrl matches the active base and which passes isApkUrl. Any other address
     * throws before a connection is opened.
     */
    private HttpURLConnection open(String address, int timeoutMilliseconds, TvUpdateManifest manifest) throws Exception {
        String activeBase = endpoints.tvBase();
        // Only the manifest address or the APK address of a verified manifest may be fetched.
        boolean manifestAddress = manifest == null && (activeBase + "?asset=tv-update-n").equals(address);
        boolean verifiedApkAddress = manifest != null && activeBase.equals(manifest.tvUrl) &&
                manifest.apkUrl.equals(address) && TvUpdateManifest.isApkUrl(address, activeBase, manifest.versionName);
        if (!TvUpdateManifest.isHttps(address) || (!manifestAddress && !verifiedApkAddress)) {
            throw new IOException("更新地址不安全");
        }
        HttpURLConnection next = (HttpURLConnection) new URL(address).openConnection();
        // Published before getResponseCode, so cancelling can break a connect or handshake that is
        // still in progress.
        connection = next;
        // With redirects off, any 3xx status fails the 200 check below, so the body always comes
        // from the address that was checked above.
        next.setInstanceFollowRedirects(false);
        next.setConnectTimeout(timeoutMilliseconds);
        next.setReadTimeout(timeoutMilliseconds);
        next.setRequestProperty("User-Agent", "PokerClockBetaTV/" + installed.versionCode);
        // Requests an unencoded body, so the bytes read are the bytes that the size and hash
        // checks count.
        next.setRequestProperty("Accept-Encoding", "identity");
        next.setRequestProperty("Cache-Control", "no-cache");
        if (next.getResponseCode() != HttpURLConnection.HTTP_OK) {
            next.disconnect();
            throw new IOException("下载服务暂不可用");
        }
        return next;
    }

    /**
     * Reads at most 65536 bytes. The check runs before each write: with 63000 bytes held and 4096
     * arriving, 67096 exceeds the limit and the read stops. Cancellation is checked once per
     * chunk.
     */
    private byte[] readSmall(String address) throws Exception {
        HttpURLConnection next = open(address, 5000);
        try (InputStream input = next.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int count = input.read(buffer); count != -1; count = input.read(buffer)) {
                if (disposed || cancelled) throw new IOException("操作已取消");
                if (output.size() + count > 65536) throw new IOException("更新配置过大");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        } finally {
            next.disconnect();
            connection = null;
        }
    }

    void check() {
        if (busy || disposed) return;
        // Any open result dialog is dismissed before the progress spinner appears.
        if (dialog != null) dialog.dismiss();
        busy = true;
        cancelled = false;
        showProgress("检查更新", "正在查询最新版本…", false);
        worker.execute(() -> {
            try {
                TvUpdateManifest latest = fetchLatest();
                ui(() -> {
                    endProgress();
                    showVersion(latest);
                });
            } catch (Exception error) {
                ui(() -> {
                    endProgress();
                    // A cancelled check ends silently, because the user chose to stop it.
                    if (!cancelled) showError(error.getMessage());
                });
            }
        });
    }

    private void showVersion(TvUpdateManifest latest) {
        // Only versionCode decides whether an update is offered; versionName is for display only.
        boolean newer = latest.versionCode > installed.versionCode;
        if (!newer) {
            dialog = new AlertDialog.Builder(activity).setTitle("软件更新")
                    .setMessage("当前版本：" + installed.versionName + "\n已是最新版本。")
                    .setPositiveButton("知道了", null).show();
            return;
        }
        if (latest.minSdk > Build.VERSION.SDK_INT) {
            showError("最新版本需要更高的电视系统版本，当前版本仍可继续使用。");
            return;
        }
        // Converts bytes to MiB with one decimal place: an apkSize of 52428800 shows as 50.0 MB.
        String size = String.format(Locale.ROOT, "%.1f MB", latest.apkSize / 1048576.0);
        dialog = new AlertDialog.Builder(activity).setTitle("发现新版 " + latest.versionName)
                .setMessage("当前版本：" + installed.versionName + "\n新版：" + latest.versionName + " · " + size +
                        "\n\n" + latest.notes + "\n\n安装会关闭计时器，请在比赛结束后更新。")
                .setNegativeButton("稍后", null)
                .setPositiveButton("下载更新", (a, b) -> download(latest))
                .show();
    }

    private File apkFile() { return new File(activity.getCacheDir(), "verified-update.apk"); }

    private void download(TvUpdateManifest latest) {
        if (busy || disposed) return;
        busy = true;
        cancelled = false;
        // Cleared so that an earlier download cannot be installed if this one fails.
        ready = null;
        showProgress("下载更新", "正在下载…", true);
        worker.execute(() -> {
            File part = new File(activity.getCacheDir(), "update.apk.part");
            try {
                // Requires twice the APK size plus 5 MiB to be free: a 40 MiB APK needs 85 MiB of
                // usable cache space.
                if (activity.getCacheDir().getUsableSpace() < latest.apkSize * 2L + 5L * 1024L * 1024L) {
                    throw new IOException("电视存储空间不足，请清理空间后重试");
                }
                HttpURLConnection next = open(latest.apkUrl, 20000, latest);
                try (InputStream input = next.getInputStream(); FileOutputStream output = new FileOutputStream(part)) {
                    // Copies the body into the part file, passing the expected size and SHA-256, a
                    // cancel test and a percent callback that updates the horizontal progress bar
                    // on the UI thread.
                    TvApkDownload.copyVerified(input, output, latest.apkSize, latest.apkSha256,
                            () -> disposed || cancelled,
                            percent -> ui(() -> {
                                if (progress != null) progress.setProgress(percent);
                            }));
                    // Flushes the file to storage before the package manager reads it for
                    // verification.
                    output.getFD().sync();
                } finally {
                    next.disconnect();
                    connection = null;
                }
                // Verification runs on the part file, so only an APK that passed the check is ever
                // renamed to the install path.
                verifyApk(part, latest);
                if (disposed || cancelled) throw new IOException("下载已取消");
                File target = apkFile();
                // The old file is deleted first so the rename does not run into an existing
                // target.
                if (target.exists() && !target.delete()) throw new IOException("无法替换旧安装包");
                if (!part.renameTo(target)) throw new IOException("无法保存安装包");
                ui(() -> {
                    endProgress();
                    ready = latest;
                    beginInstall();
                });
            } catch (Exception error) {
                // Any failure removes the partial file, so a later attempt starts from an empty
                // file.
                part.delete();
                ui(() -> {
                    endProgress();
                    if (!cancelled) showError(error.getMessage());
                });
            }
        });
    }

    /**
     * Rejects the archive unless its package name matches this app and its versionCode equals the
     * manifest's and is above the installed one. Its versionName must match, and its signature
     * array must equal the installed one element by element in order. From API 24, its
     * minSdkVersion must not exceed the device level.
     */
    private void verifyApk(File file, TvUpdateManifest latest) throws Exception {
        PackageManager packageManager = activity.getPackageManager();
        @SuppressWarnings("deprecation")
        PackageInfo archive = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || !activity.getPackageName().equals(archive.packageName) ||
                archive.versionCode != latest.versionCode || archive.versionCode <= installed.versionCode ||
                !latest.versionName.equals(archive.versionName) || archive.signatures == null ||
                !Arrays.equals(installed.signatures, archive.signatures) ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && archive.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT)) {
            throw new IOException("安装包版本或应用签名不匹配，已停止安装");
        }
    }

    private void beginInstall() {
        // Checks both the manifest and the file, since the cache file can disappear while the user
        // is in settings.
        if (ready == null || !apkFile().isFile()) {
            showError("安装包已失效，请重新检查更新");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !activity.getPackageManager().canRequestPackageInstalls()) {
            dialog = new AlertDialog.Builder(activity).setTitle("允许安装更新")
                    .setMessage("首次更新需要允许本应用安装软件。开启后返回这里继续安装。")
                    .setNegativeButton("稍后", null)
                    .setPositiveButton("前往设置", (a, b) -> {
                        try {
                            // Set before leaving for settings so that onActivityResult resumes
                            // only a request started here; it is reset if the settings screen
                            // cannot be opened.
                            awaitingPermission = true;
                            Intent settings = new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName()));
                            activity.startActivityForResult(settings, REQUEST_PERMISSION);
                        } catch (Exception error) {
                            awaitingPermission = false;
                            showError("电视未提供授权入口，请在系统安全设置中允许安装未知应用，再重试更新。");
                        }
                    }).show();
            return;
        }
        // Devices below API 24 use a PackageInstaller session instead of the content URI intent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            installLegacySession();
            return;
        }
        try {
            Uri uri = Uri.parse("content://" + activity.getPackageName() + ".updates/update.apk");
            Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                    .setDataAndType(uri, "application/vnd.android.package-archive");
            // The read grant goes through both the ClipData and the flag, and EXTRA_RETURN_RESULT
            // makes the installer report back under REQUEST_INSTALL.
            install.setClipData(ClipData.newRawUri("APK update", uri));
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            activity.startActivityForResult(install, REQUEST_INSTALL);
        } catch (Exception error) {
            showError("无法打开系统安装器，请检查电视是否允许安装应用。");
        }
    }

    /**
     * Copies the verified APK into a full-install session in 32 KiB chunks, checking for
     * cancellation between chunks, and commits the session with a PendingIntent that opens
     * UpdateInstallActivity. The final install result goes to that activity, not back to this
     * class.
     */
    private void installLegacySession() {
        if (busy) return;
        busy = true;
        cancelled = false;
        showProgress("准备安装", "正在交给系统安装器…", false);
        worker.execute(() -> {
            int sessionId = -1;
            boolean committed = false;
            PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
            try {
                PackageInstaller.SessionParams parameters = new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                parameters.setAppPackageName(activity.getPackageName());
                parameters.setSize(apkFile().length());
                sessionId = installer.createSession(parameters);
                try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                    try (InputStream input = new FileInputStream(apkFile());
                            OutputStream output = session.openWrite("base.apk", 0, apkFile().length())) {
                        byte[] buffer = new byte[32768];
                        int count;
                        while ((count = input.read(buffer)) != -1) {
                            if (disposed || cancelled) throw new IOException("安装已取消");
                            output.write(buffer, 0, count);
                        }
                        session.fsync(output);
                    }
                    // The session can only be committed once all of its streams are closed.
                    if (disposed || cancelled) throw new IOException("安装已取消");
                    Intent callback = new Intent(activity, UpdateInstallActivity.class);
                    // The session id is used as the request code so that each session's
                    // PendingIntent is distinct.
                    PendingIntent status = PendingIntent.getActivity(
                            activity, sessionId, callback, PendingIntent.FLAG_UPDATE_CURRENT);
                    session.commit(status.getIntentSender());
                    committed = true;
                }
                ui(this::endProgress);
            } catch (Exception error) {
                ui(() -> {
                    endProgress();
                    if (!cancelled) showError("系统安装未能启动，请稍后重试。");
                });
            } finally {
                // A session that was created but never committed is abandoned so it does not
                // linger with the installer; errors while abandoning are ignored.
                if (sessionId >= 0 && !committed) {
                    try { installer.abandonSession(sessionId); } catch (Exception ignored) {}
                }
            }
        });
    }

    /**
     * A permission result resumes the install only if this updater started the request, and it
     * checks the permission again rather than trusting the result code. An install result always
     * revokes the URI grant and reports any result other than RESULT_OK.
     */
    void onActivityResult(int request, int result) {
        if (request == REQUEST_PERMISSION && awaitingPermission) {
            awaitingPermission = false;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                    activity.getPackageManager().canRequestPackageInstalls()) {
                beginInstall();
            } else {
                showError("尚未获得安装权限，可稍后重新检查更新。");
            }
        } else if (request == REQUEST_INSTALL) {
            activity.revokeUriPermission(
                    Uri.parse("content://" + activity.getPackageName() + ".updates/update.apk"),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (result != Activity.RESULT_OK) {
                showError("安装未完成，原版本仍可使用。可重新检查更新后重试。");
            }
        }
    }

    /**
     * The dialog cannot be dismissed by back or outside touches, so the Cancel button is the only
     * way out. The percent callback fills a 0 to 100 scale.
     */
    private void showProgress(String title, String message, boolean determinate) {
        progress = new ProgressDialog(activity);
        progress.setTitle(title);
        progress.setMessage(message);
        progress.setProgressStyle(determinate ? ProgressDialog.STYLE_HORIZONTAL : ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(!determinate);
        progress.setMax(100);
        progress.setCancelable(false);
        progress.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", (d, w) -> {
            // The flag is set before disconnecting so that the worker, whose blocked read then
            // fails, treats the failure as a cancellation and shows no error.
            cancelled = true;
            HttpURLConnection active = connection;
            if (active != null) active.disconnect();
        });
        progress.show();
    }

    /**
     * Runs on the UI thread and clears busy so that a new operation can start.
     */
    private void endProgress() {
        busy = false;
        if (progress != null) progress.dismiss();
        progress = null;
    }

    private void showError(String message) {
        if (dialog != null) dialog.dismiss();
        dialog = new AlertDialog.Builder(activity).setTitle("软件更新")
                .setMessage(message == null ? "更新暂不可用，请稍后重试。" : message)
                .setNegativeButton("关闭", null)
                .setPositiveButton("重新检查", (a, b) -> check()).show();
    }

    /**
     * Work posted after close() or while the activity is finishing is dropped rather than run
     * against dead windows.
     */
    private void ui(Runnable work) {
        activity.runOnUiThread(() -> {
            if (!disposed && !activity.isFinishing()) work.run();
        });
    }

    /**
     * Flags are set first so that a worker woken by the disconnect or by the interrupt from
     * shutdownNow sees it was stopped; both dialogs are then dismissed.
     */
    void close() {
        disposed = true;
        cancelled = true;
        HttpURLConnection active = connection;
        if (active != null) active.disconnect();
        worker.shutdownNow();
        if (progress != null) progress.dismiss();
        if (dialog != null) dialog.dismiss();
    }
}
