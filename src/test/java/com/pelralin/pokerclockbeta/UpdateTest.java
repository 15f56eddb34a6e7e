/*
 * Tests the in-app update flow. The page sends "capabilities" and "check" through the prompt
 * "__POKER_CLOCK_APP_UPDATE__" with its bridge token. The app fetches a signed update manifest
 * from the site, shows an offer dialog, downloads to cache/update.apk.part, checks the archive,
 * serves it through a content URI and starts ACTION_INSTALL_PACKAGE. Before launch, site.command
 * sets the manifest's revision, versionCode, versionName and an optional bad-signature or bad-hash
 * fault. The tests also check that the stored revision never goes back, and how
 * UpdateInstallActivity acts on each PackageInstaller status.
 */
package com.pelralin.pokerclockbeta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends ClockTestBase {
    private String token;

    private String update(String action) {
        // The action is inserted unescaped, so only plain action names fit.
        return Host.prompt(clock.get(), "__POKER_CLOCK_APP_UPDATE__",
            "{\"bridgeToken\":\"" + token + "\",\"action\":\"" + action + "\"}");
    }

    /** Waits for the update dialog with this title, past the progress dialog. */
    private AlertDialog awaitDialog(String title) throws InterruptedException {
        // The latest dialog may still be the progress one, so the poll waits for the wanted title;
        // String.valueOf covers a null title.
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
            && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String message(String title) throws InterruptedException {
        return shadowOf(awaitDialog(title)).getMessage().toString();
    }

    private long storedRevision() {
        // The manifest revision last accepted; 0 while none is stored.
        return context.getSharedPreferences("tv-updater-n", 0).getLong("revision", 0);
    }

    /**
     * The host's part: Robolectric's package manager reads no archive signatures, so this supplies
     * what the platform's parser answers for the download: the APK parsed, and its signing certificate.
     */
    private void supplyArchiveParser() throws Exception {
        // The same APK file whose bytes the install URI must serve below.
        String apk = System.getProperty("update.apk");
        PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(apk, 0);
        try (ZipFile zip = new ZipFile(apk)) {
            Certificate signer = CertificateFactory.getInstance("X.509")
                .generateCertificates(zip.getInputStream(zip.getEntry("META-INF/RELEASE.RSA"))).iterator().next();
            archive.signatures = new Signature[] {new Signature(signer.getEncoded())};
        }
        // Keyed to the path of the partial download, so the app's archive lookup on that file gets
        // this parsed info.
        shadowOf(context.getPackageManager()).setPackageArchiveInfo(
            new File(context.getCacheDir(), "update.apk.part").getAbsolutePath(), archive);
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @Test
    public void checkOffersTheNewerVersionAndInstallsTheVerifiedApk() throws Exception {
        token = Host.token(launch(false).data);
        // The app is 4000/N40. The site's manifest names 4100/N41 unless a command changes it, so
        // check offers N41.
        assertEquals("{\"supported\":true,\"versionCode\":4000,\"versionName\":\"N40\"}", update("capabilities"));
        assertEquals("{\"ok\":true}", update("check"));
        AlertDialog offer = awaitDialog("发现新版 N41");
        assertTrue(shadowOf(offer).getMessage().toString().contains("新版：N41 · 0.0 MB\n\n计时与遥控改进。"));

        // Must be in place before the click, since the download is checked against it.
        supplyArchiveParser();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowActivity activity = shadowOf(clock.get());
        // Download and checks run off the test thread, so the test polls for the started install
        // intent.
        Host.await(() -> activity.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult install = activity.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.intent.getAction());
        Uri apk = install.intent.getData();
        assertEquals("content://com.pelralin.pokerclockbeta.updates/update.apk", apk.toString());
        assertArrayEquals(Files.readAllBytes(Paths.get(System.getProperty("update.apk"))),
            context.getContentResolver().openInputStream(apk).readAllBytes());
        try {
            // Any name other than update.apk under this authority must give FileNotFoundException.
            context.getContentResolver().openInputStream(Uri.parse("content://com.pelralin.pokerclockbeta.updates/other.apk"));
            throw new AssertionError("served another file");
        } catch (FileNotFoundException expected) {
            // Only the verified update is served.
        }

        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // RESULT_OK leaves the dialogs as they were; RESULT_CANCELED opens the update dialog
        // telling that the install did not finish.
        activity.receiveResult(install.intent, Activity.RESULT_OK, null);
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
        activity.receiveResult(install.intent, Activity.RESULT_CANCELED, null);
        assertTrue(message("软件更新").startsWith("安装未完成"));
    }

    @Test
    public void menuCheckWhenNotNewerSaysLatest() throws Exception {
        // The site offers versionCode 4000, equal to the installed one, so it is not newer.
        site.command("update 2 4000 N40");
        launch(false);
        long now = SystemClock.uptimeMillis();
        // Releasing MENU opens the menu dialog; item 1 is the update check.
        clock.get().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU, 0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(message("软件更新").endsWith("已是最新版本。"));
    }

    @Test
    public void badSignatureOrOlderRevisionIsRefusedAndNothingStored() throws Exception {
        // Revision 2 with its signature made over the payload plus a space, so the check fails and
        // no revision is stored.
        site.command("update 2 4100 N41 bad-signature");
        token = Host.token(launch(false).data);
        update("check");
        assertEquals("更新配置签名校验失败", message("软件更新"));
        assertEquals(0, storedRevision());

        // The valid revision 2 is stored by the time the offer appears.
        site.command("update 2 4100 N41");
        update("check");
        awaitDialog("发现新版 N41");
        assertEquals(2, storedRevision());
        // Revision 1 is below the stored 2, so it is refused and the stored value stays 2.
        site.command("update 1 4100 N41");
        update("check");
        assertEquals("更新配置无效或已过期", message("软件更新"));
        assertEquals(2, storedRevision());
    }

    @Test
    public void wrongApkHashLeavesNoFile() throws Exception {
        // With bad-hash the manifest's apkSha256 is 64 zeros, so the downloaded APK fails the
        // check and both cache files are removed.
        site.command("update 3 4100 N41 bad-hash");
        token = Host.token(launch(false).data);
        update("check");
        awaitDialog("发现新版 N41").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("安装包不完整或校验失败，请重新下载", message("软件更新"));
        assertFalse(new File(context.getCacheDir(), "update.apk.part").exists());
        assertFalse(new File(context.getCacheDir(), "verified-update.apk").exists());
    }

    @Test
    public void installResultActivityFollowsTheInstallerStatus() {
        Intent confirmation = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // STATUS_PENDING_USER_ACTION: the activity starts the confirmation intent passed in
        // EXTRA_INTENT.
        ShadowActivity pending = shadowOf(Robolectric.buildActivity(UpdateInstallActivity.class, new Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirmation)).setup().get());
        assertEquals(confirmation.getAction(), pending.getNextStartedActivity().getAction());

        // STATUS_SUCCESS: it starts MainActivity again and finishes itself.
        UpdateInstallActivity success = Robolectric.buildActivity(UpdateInstallActivity.class, new Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)).setup().get();
        Intent reopened = shadowOf(success).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), reopened.getComponent().getClassName());
        assertTrue(success.isFinishing());

        // STATUS_FAILURE: it shows a dialog whose message starts with the update-not-finished
        // text.
        Robolectric.buildActivity(UpdateInstallActivity.class, new Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)).setup();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("更新未完成"));
    }
}
