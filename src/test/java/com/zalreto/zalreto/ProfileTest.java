/*
 * Covers home's profile page and the standalone profile screen: display name, note statistics, the
 * capped notice badge, avatar picking with upload and restore, logout, and the about dialog. The
 * update tests swap the shared client onto a second stub server that offers a newer version. They
 * then drive the offer dialog and a simulated download, and check that the app deletes a package
 * whose hash or signature is wrong and starts the installer only for a matching one.
 */
package com.zalreto.zalreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.reminder.TodoNoticeStore;
import com.zalreto.zalreto.ui.GeneralSettingsActivity;
import com.zalreto.zalreto.ui.HomeActivity;
import com.zalreto.zalreto.ui.MainActivity;
import com.zalreto.zalreto.ui.ProfileActivity;
import com.zalreto.zalreto.update.UpdateVerifier;
import com.zalreto.zalreto.util.AvatarCache;
import com.zalreto.zalreto.util.Session;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import zalretostub.StubServer;

public class ProfileTest extends AppTestBase {

    /**
     * Overload of the base text helper for views that live inside a dialog.
     */
    private static String text(AlertDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static HomeActivity openProfilePage() {
        HomeActivity home = start(HomeActivity.class);
        click(home, R.id.tabSettings);
        return home;
    }

    @Test
    public void profilePageShowsNamesStatsAndBadge() throws Exception {
        String name = newName("prof");
        registerAndLogin(name, "secret1");
        ZalretoClient c = ZalretoClient.getInstance();
        // Sets a display name, so the name view shows it while the id view shows the username.
        c.profileUpdate("阿花", name + "@example.com", "");
        // Words counts non-space characters of titles and contents: 早安 (2) plus 你好世界 (4) gives 6,
        // and a (1) plus bcd (3) gives 4, for 10 in all. The later single-note test gives 2 + 2 =
        // 4 the same way.
        c.noteCreate("早安", "你好 世界");
        c.noteCreate("a", "bc d");
        c.todoNoticeAdd(0, "买菜", "", "");
        HomeActivity home = openProfilePage();
        waitFor("profile shown", () -> text(home, R.id.tvUserName).equals("阿花")
                && text(home, R.id.tvStatNotes).equals("2")
                && home.findViewById(R.id.tvNoticeBadge).getVisibility() == View.VISIBLE);
        assertEquals(name, text(home, R.id.tvUserId));
        assertEquals("10", text(home, R.id.tvStatWords));
        assertEquals("1", text(home, R.id.tvStatDays));
        long unread = c.noticeUnreadCount() + c.todoNoticeUnreadCount();
        assertEquals(String.valueOf(unread), text(home, R.id.tvNoticeBadge));
        // past 99 unread (here local reminder notices) the badge is capped
        for (int i = 1; i < 100; i++) TodoNoticeStore.add(home, i, "提醒" + i, "");
        home.refreshNoticeBadge();
        waitFor("badge capped", () -> text(home, R.id.tvNoticeBadge).equals("99+"));
    }

    @Test
    public void pickedAvatarIsStoredUploadedAndComesBack() throws Exception {
        String name = newName("avatar");
        registerAndLogin(name, "secret1");
        Application app = RuntimeEnvironment.getApplication();
        File picked = new File(app.getCacheDir(), "picked.png");
        // A 400x300 source image is used so the square shown avatar proves it was cropped.
        Bitmap source = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // With the media permission already granted, tapping the avatar goes straight to the
        // picker intent.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        HomeActivity home = openProfilePage();
        ImageView avatar = home.findViewById(R.id.ivAvatar);
        click(home, R.id.ivAvatar);
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked file is delivered as the activity result the app waits for.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitFor("uploaded", () -> home.getString(R.string.profile_avatar_uploaded).equals(ShadowToast.getTextOfLatestToast()));
        String stored = AvatarCache.toBase64();
        assertNotNull(stored);
        // The cached avatar encoded as base64 is exactly what the server's profile returns.
        assertEquals(stored, ZalretoClient.getInstance().profileGet().avatar);
        waitFor("avatar shown", () -> avatar.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
        assertEquals(shown.getWidth(), shown.getHeight());

        // log out and in again: the avatar comes back from profile_get
        click(home, R.id.btnLogout);
        // Logout clears the local avatar path, so a restored avatar after login must come from the
        // server.
        assertNull(AvatarCache.getAvatarPath());
        login(name, "secret1");
        HomeActivity again = openProfilePage();
        ImageView avatarAgain = again.findViewById(R.id.ivAvatar);
        waitFor("avatar restored", () -> avatarAgain.getDrawable() instanceof BitmapDrawable);
        assertEquals(stored, AvatarCache.toBase64());
    }

    @Test
    public void logoutShowsLoginAndStaysLoggedOut() throws Exception {
        registerAndLogin(newName("logout"), "secret1");
        HomeActivity home = openProfilePage();
        click(home, R.id.btnLogout);
        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Clearing the task removes home from the back stack, and Session and the client both
        // report logged out.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(home.isFinishing());
        assertFalse(Session.isLoggedIn());
        assertFalse(ZalretoClient.getInstance().isLoggedIn());
        // A fresh login screen stays open instead of moving on to home.
        MainActivity main = start(MainActivity.class);
        assertFalse(main.isFinishing());
        assertNotNull(main.findViewById(R.id.btnLogin));
    }

    @Test
    public void aboutDialogShowsVersionAndLinks() throws Exception {
        registerAndLogin(newName("about"), "secret1");
        HomeActivity home = openProfilePage();
        click(home, R.id.rowAbout);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The version text comes from a format resource filled with the version name.
        assertEquals(home.getString(R.string.profile_about_app, "2.2.87"), text(dialog, R.id.tvAboutApp));
        TextView site = dialog.findViewById(R.id.tvAboutWebsite);
        URLSpan[] links = ((Spanned) site.getText()).getSpans(0, site.length(), URLSpan.class);
        // The website text carries exactly one link, and it uses https.
        assertTrue(links.length == 1 && links[0].getURL().startsWith("https://"));
        // Tapping the email text starts a SENDTO intent whose mailto address is the email string
        // resource.
        dialog.findViewById(R.id.tvAboutEmail).performClick();
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + home.getString(R.string.profile_about_email_text), mail.getDataString());
    }

    @Test
    public void profileScreenWorksWhenStarted() throws Exception {
        String name = newName("pa");
        registerAndLogin(name, "secret1");
        ZalretoClient.getInstance().noteCreate("早安", "你好");
        ProfileActivity a = start(ProfileActivity.class);
        // The standalone screen loads asynchronously like the page on home, and its general
        // settings entry starts GeneralSettingsActivity.
        waitFor("profile loaded", () -> text(a, R.id.tvUserId).equals(name) && text(a, R.id.tvStatNotes).equals("1"));
        assertEquals(name, text(a, R.id.tvUserName));
        assertEquals("4", text(a, R.id.tvStatWords));
        assertEquals(a.getString(R.string.profile_about_app, "2.2.87"), text(a, R.id.tvAboutApp));
        click(a, R.id.tvGeneralSettings);
        assertEquals(GeneralSettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    // ------------------------------------------------------------------ update

    private static final byte[] APK = "zalreto 2.3.0 package".getBytes(StandardCharsets.UTF_8);
    /**
     * Created on first use and kept for the rest of the run, so later update tests reuse the same
     * server.
     */
    private static StubServer updateServer;

    /**
     * The shared server answers version_check with 2.2.87 (no update), and its options are fixed, so
     * the app's client is pointed at a second replacement server that offers 2.3.0 while body runs.
     */
    private static void withUpdateServer(Body body) throws Exception {
        if (updateServer == null) {
            // The advertised SHA-256 is computed from the APK bytes, so only a download with
            // exactly those bytes passes the hash check.
            updateServer = new StubServer(new StubServer.Options().latestVersion("2.3.0")
                    .updateUrl("https://updates.example/uploads/app-2.3.0.apk")
                    .updateSha256(UpdateVerifier.sha256Hex(writeFile("expected.apk", APK)))).start();
        }
        ZalretoClient c = ZalretoClient.getInstance();
        // The client's private port and fingerprint fields are set through reflection to those of
        // the update server, so every request during body goes to it.
        Field port = ZalretoClient.class.getDeclaredField("port");
        Field fingerprint = ZalretoClient.class.getDeclaredField("fingerprint");
        port.setAccessible(true);
        fingerprint.setAccessible(true);
        Object oldPort = port.get(c);
        Object oldFingerprint = fingerprint.get(c);
        port.set(c, updateServer.getPort());
        fingerprint.set(c, updateServer.getFingerprint());
        try {
            body.run();
        } finally {
            port.set(c, oldPort);
            fingerprint.set(c, oldFingerprint);
        }
    }

    private interface Body {
        void run() throws Exception;
    }

    private static File writeFile(String name, byte[] content) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(f.toPath(), content);
        return f;
    }

    /** Home loads, offers the update, the person accepts, and the download finishes with content. */
    private static File downloadOffered(byte[] content) throws Exception {
        HomeActivity home = start(HomeActivity.class);
        waitFor("update offered", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 2.3.0，需要更新", shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        DownloadManager dm = home.getSystemService(DownloadManager.class);
        ShadowDownloadManager shadowDm = shadowOf(dm);
        long id = -1;
        // Scans request ids from 0 up to the count plus one and keeps the last one that exists,
        // which is the download just queued.
        for (long i = 0; i <= shadowDm.getRequestCount() + 1; i++) {
            if (shadowDm.getRequest(i) != null) id = i; // the latest request
        }
        DownloadManager.Request request = shadowDm.getRequest(id);
        assertEquals("https://updates.example/uploads/app-2.3.0.apk", shadowOf(request).getUri().toString());
        File dest = new File(shadowOf(request).getDestination().getPath());
        // The destination must be the app's external Downloads folder.
        assertEquals(home.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), dest.getParentFile());
        // Simulates the download finishing: the content is written, the request is marked
        // successful, and the completion broadcast is sent with its id, after which the app's
        // receiver verifies the file.
        Files.write(dest.toPath(), content);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        home.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return dest;
    }

    @Test
    public void updateIsOfferedVerifiedAndInstalled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // The app's own signing signature is set so the archive's signature has something to be
        // compared against.
        Signature ours = new Signature(new byte[]{1, 2, 3});
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{ours};
        withUpdateServer(() -> {
            registerAndLogin(newName("upd"), "secret1");

            // Tampered bytes fail the hash check, and the file is deleted.
            File bad = downloadOffered("tampered".getBytes(StandardCharsets.UTF_8));
            assertEquals("更新包完整性校验失败，已删除更新包并中止安装，请稍后重试", ShadowToast.getTextOfLatestToast());
            assertFalse(bad.exists());

            // Correct bytes but an archive signed with a different signature are rejected, and the
            // file is deleted.
            File dest = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app-2.3.0.apk");
            PackageInfo foreign = new PackageInfo();
            foreign.signatures = new Signature[]{new Signature(new byte[]{9, 9})};
            shadowOf(app.getPackageManager()).setPackageArchiveInfo(dest.getAbsolutePath(), foreign);
            downloadOffered(APK);
            assertEquals("更新包签名与当前应用不一致，已删除更新包并中止安装", ShadowToast.getTextOfLatestToast());
            assertFalse(dest.exists());

            // Only when both the hash and the signature match is an install intent started. It
            // carries the package archive type, a content URI, and a read grant, and the file is
            // kept.
            PackageInfo signed = new PackageInfo();
            signed.signatures = new Signature[]{ours};
            shadowOf(app.getPackageManager()).setPackageArchiveInfo(dest.getAbsolutePath(), signed);
            downloadOffered(APK);
            assertEquals("下载完成，请按提示安装新版本", ShadowToast.getTextOfLatestToast());
            Intent install = nextStarted();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            // FileProvider maps the download folder through res/xml/file_paths.xml
            assertEquals("content://com.zalreto.zalreto.fileprovider/downloads/app-2.3.0.apk", install.getDataString());
            assertTrue(dest.exists());
        });
    }
}
