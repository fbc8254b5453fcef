/*
 * Robolectric tests of what pressing the launch button does in several situations. Depending on
 * the case, it starts an installed launcher, opens Google Play when Play resolves the store link,
 * or downloads, pauses, resumes, cancels and installs the launcher APK. Each test builds a fresh
 * Host, presses views by id and checks conditions given to host.waitFor. The helpers drain started
 * activities for an APK install intent and compare the installed file byte for byte with
 * stubs/clauncher.apk. nextInstall consumes the started-activity queue, so an intent read by one
 * check can't be seen by a later one.
 */
package com.zenlanor.cma.clauncher.theme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlanor.cma.clauncher.common.SharepreferenceUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherFetchTest {
    /**
     * MIME type that marks an install intent; nextInstall matches started intents against it.
     */
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    /**
     * Pops started activities until one has the APK type and returns it, dropping every
     * non-matching intent on the way; returns null once the queue is empty.
     */
    private static Intent nextInstall(Host host) {
        Intent started;
        while ((started = shadowOf(host.app).getNextStartedActivity()) != null) {
            if (APK_TYPE.equals(started.getType())) {
                return started;
            }
        }
        return null;
    }

    /** Waits until the download is installed, noting the progress shown on the way. */
    private static Intent awaitInstall(Host host, Set<Integer> progress) throws Exception {
        ProgressBar bar = (ProgressBar) host.activity.findViewById(R.id.download_progress_bar);
        // A one-element array, because the lambda may only capture effectively final locals but
        // has to hand the found intent back.
        Intent[] install = new Intent[1];
        host.waitFor(() -> {
            // The bar is sampled only while visible, on every check of the condition, so the set
            // collects each distinct progress value seen during the download.
            if (bar.getVisibility() == View.VISIBLE) {
                progress.add(bar.getProgress());
            }
            install[0] = nextInstall(host);
            return install[0] != null;
        });
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        File apk = new File(install[0].getData().getPath());
        // The file the install intent points to must equal the APK on disk exactly, which proves
        // the download was complete and in order.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/clauncher.apk")), Files.readAllBytes(apk.toPath()));
        return install[0];
    }

    /**
     * Reads the text of the custom title view, which is how the tests tell the download, upgrade
     * and cancel dialogs apart.
     */
    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.alert_dialog_title)).getText().toString();
    }

    @Test
    public void refreshesTheSupportListFromTheServer() throws Exception {
        Host host = new Host();
        // A clite launcher at version 5 is installed; the test passes only once the support list
        // saved in preferences names it, and then launch starts it.
        host.installLauncher("com.zenlanor.cma.clite", 5, 0);
        host.start();
        host.waitFor(() -> SharepreferenceUtil.readSupportLauncherInfo(host.app).contains("com.zenlanor.cma.clite"));
        host.press(R.id.launch_btn);
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals("com.zenlanor.cma.clite", started.getPackage());
        assertEquals(Intent.ACTION_MAIN, started.getAction());
    }

    @Test
    public void downloadsAndInstallsTheLauncher() throws Exception {
        Host host = new Host();
        host.start();
        host.press(R.id.launch_btn);
        // No launcher is installed, so pressing launch first shows the download dialog.
        assertEquals(host.activity.getString(R.string.dialog_download), title(ShadowDialog.getLatestDialog()));
        // The button text switches to the downloading text and ends in a percent sign while the
        // transfer runs.
        host.waitFor(() -> host.text(R.id.launch_btn).startsWith(host.activity.getString(R.string.bottom_btn_downloading_text)));
        assertTrue(host.text(R.id.launch_btn).endsWith("%"));
        Set<Integer> progress = new HashSet<Integer>();
        awaitInstall(host, progress);
        // 0 and 100 are removed so that only in-between values count; at least one must remain,
        // proving the bar moved during the download.
        progress.remove(0);
        progress.remove(100);
        assertFalse("the progress bar moved", progress.isEmpty());
        // A statistics record under "10001" is expected once the install has started.
        host.waitFor(() -> !host.taken("10001").isEmpty());

        // After the APK is on disk, a second press goes straight to another install intent rather
        // than starting a service.
        host.press(R.id.launch_btn);
        assertTrue(nextInstall(host) != null);
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void opensGooglePlayWhereItIsThere() throws Exception {
        Host host = new Host();
        ComponentName play = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        // Registering a Play activity with an https VIEW filter lets the package manager resolve
        // the store link, which switches launch from downloading to opening Play.
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(play);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(play, filter);
        host.start();
        host.press(R.id.launch_btn);
        Intent details = shadowOf(host.app).getNextStartedActivity();
        assertEquals(play, details.getComponent());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.zenlanor.cma.clauncher"), details.getData());
        // Opening Play is expected to report under "10000".
        host.waitFor(() -> !host.taken("10000").isEmpty());
    }

    /** Starts a download and pauses it with the launch button. */
    private static Host pausedDownload() throws Exception {
        // The first press starts the download; the second, made while the button shows the
        // downloading text, pauses it, and the test waits for the resume button to show.
        Host host = new Host();
        host.start();
        host.press(R.id.launch_btn);
        host.waitFor(() -> host.text(R.id.launch_btn).startsWith(host.activity.getString(R.string.bottom_btn_downloading_text)));
        host.press(R.id.launch_btn);
        host.waitFor(() -> host.activity.findViewById(R.id.resume_button).getVisibility() == View.VISIBLE);
        return host;
    }

    @Test
    public void pausesAndResumesTheDownload() throws Exception {
        Host host = pausedDownload();
        File cfg = new File(host.app.getDir("Download", 0), "clauncher.cfg");
        int recorded;
        try (RandomAccessFile in = new RandomAccessFile(cfg, "r")) {
            // The big-endian int at byte offset 8 of clauncher.cfg must be above 0 and below the
            // current length of clauncher.tmp.
            in.seek(8);
            recorded = in.readInt();
        }
        assertTrue(recorded > 0 && recorded < new File(cfg.getParent(), "clauncher.tmp").length());

        host.press(R.id.resume_button);
        awaitInstall(host, new HashSet<Integer>());
        // After resuming and installing, the cfg file is gone.
        assertFalse(cfg.exists());
    }

    @Test
    public void cancelsTheDownload() throws Exception {
        Host host = pausedDownload();
        // Deleting asks for confirmation first; only after the confirm click does the button
        // return to the apply text.
        host.press(R.id.delete_button);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(host.activity.getString(R.string.tip_cancel_download), title(dialog));
        dialog.findViewById(R.id.dialog_confirm).performClick();
        host.waitFor(() -> host.text(R.id.launch_btn).equals(host.activity.getString(R.string.bottom_btn_text_apply)));
        File dir = host.app.getDir("Download", 0);
        // Cancelling removes the tmp file, the cfg file and every entry in the download_record
        // preferences.
        assertFalse(new File(dir, "clauncher.tmp").exists());
        assertFalse(new File(dir, "clauncher.cfg").exists());
        assertTrue(host.app.getSharedPreferences("download_record", 0).getAll().isEmpty());
    }

    @Test
    public void upgradesALauncherThatIsTooOld() throws Exception {
        Host host = new Host();
        // A clauncher at version 10 counts as too old, so launch shows the upgrade dialog instead
        // of applying.
        host.installLauncher("com.zenlanor.cma.clauncher", 10, 0);
        host.start();
        host.press(R.id.launch_btn);
        assertEquals(host.activity.getString(R.string.dialog_upgrad), title(ShadowDialog.getLatestDialog()));
        Intent check = null;
        // Scans every started service and keeps the last one with the version-check action; check
        // stays null, and the next assert throws, if none was started.
        for (Intent started : shadowOf(host.app).getAllStartedServices()) {
            if ("cyou.cma.clauncher.theme.check.version".equals(started.getAction())) {
                check = started;
            }
        }
        assertEquals(10, check.getIntExtra("version", 0));
        awaitInstall(host, new HashSet<Integer>());
    }

    @Test
    public void pointsToTheWebsiteWhereTheServerHasNoNewerLauncher() throws Exception {
        Host host = new Host();
        // An xlauncher at version 5 gets the download dialog, yet no install intent follows.
        host.installLauncher("com.zenlanor.cma.xlauncher", 5, 0);
        host.start();
        host.press(R.id.launch_btn);
        host.waitFor(() -> title(ShadowDialog.getLatestDialog()).equals(host.activity.getString(R.string.dialog_download)));
        assertNull(nextInstall(host));
    }

    @Test
    public void appliesToALauncherInstalledAfterTheFetch() throws Exception {
        Host host = new Host();
        host.start();
        ViewPager pager = (ViewPager) host.activity.findViewById(R.id.view_pager);
        // The last pager page is the download page; its download text view starts the fetch.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        host.press(R.id.preview_theme_download_tv);
        awaitInstall(host, new HashSet<Integer>());
        host.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.zenlanor.cma.clauncher")));
        // Broadcasts reach receivers only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, applies(host));

        // A removal followed by a new add must not produce a second apply, because applies counts
        // all apply broadcasts sent so far and must still be 1.
        host.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.zenlanor.cma.clauncher")));
        host.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.zenlanor.cma.clauncher")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, applies(host));
    }

    /**
     * Counts apply broadcasts addressed to the clauncher package across the app's whole broadcast
     * history.
     */
    private static int applies(Host host) {
        int count = 0;
        for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
            if ("cyou.cma.clauncher.theme.apply.active".equals(sent.getAction())
                    && "com.zenlanor.cma.clauncher".equals(sent.getPackage())) {
                count++;
            }
        }
        return count;
    }
}
