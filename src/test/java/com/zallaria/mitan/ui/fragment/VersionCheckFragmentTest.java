package com.zallaria.mitan.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zallaria.mitan.MitanTestSupport;
import com.zallaria.mitan.R;
import com.zallaria.mitan.core.MTanUserAccountHelper;
import com.zallaria.mitan.core.checker.Plugin;
import com.zallaria.mitan.core.checker.PluginChecker;
import com.zallaria.mitan.core.checker.PluginSignItem;
import com.zallaria.mitan.net.http.download.MTanDownLoadService;
import com.zallaria.mitan.net.http.download.MTanDownloadManager;
import com.zallaria.mitan.ui.activity.MTanAppAboutActivity;
import com.zallaria.mitan.ui.activity.MTanNavigateAppActivity;
import com.zallaria.mitan.util.MyyCrc32;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;

/** The update check at start and on the About page, the download through DownloadManager, and the update dialog. */
public class VersionCheckFragmentTest extends MitanTestSupport {

    /**
     * Each test gets a fresh folder that is deleted afterwards, so apk files and sign files never
     * carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit builds a new instance per test, so these fields always refer to the application
     * Robolectric set up for the current test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);

    @Test
    public void newerVersionAtStartIsDownloadedThenShownOnCaringTab() throws Exception {
        File apk = apk("1.1.0");
        server.setLatestVersion("1.1.0", apk, false);
        dm.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/dummy")));  // a phone numbers downloads from 1
        MTanNavigateAppActivity main = startMain();
        // The start check launches the download service, and runDownloadService waits for that
        // launch, so this call must come after startMain.
        finishDownload(runDownloadService(), apk);
        // The signed info appears only after the completion broadcast has been handled, which
        // happens asynchronously.
        await(() -> MTanUserAccountHelper.getInstance().getLatestAppVersionSignedInfo() != null);
        assertEquals("1.1.0", MTanUserAccountHelper.getInstance().getLatestAppVersionSignedInfo().getVersion());

        // The update dialog is shown when the user switches to this tab, not when the app starts.
        main.findViewById(R.id.find_tab_careing).performClick();
        assertEquals("新版本 1.1.0", text(dialogOf(main), R.id.tvUpdateContent));
    }

    @Test
    public void apkDownloadedInAnEarlierRunIsOfferedAtStartAndInstalled() throws Exception {
        File apk = apk("1.1.0");
        server.setLatestVersion("1.1.0", apk, false);
        String url = server.getBaseUrl() + "apk/" + apk.getName();
        // The name must be the one the app derives itself: the CRC32 name of the download url,
        // then "_", the version and ".apk", in the external Downloads folder. Otherwise the app
        // would not find the earlier download.
        File downloaded = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), Plugin.getCrc32FileNameFormUrl(url) + "_1.1.0.apk");
        Files.copy(apk.toPath(), downloaded.toPath());
        PluginSignItem sign = new PluginSignItem();                 // written by the receiver when it finished
        sign.setVersion("1.1.0");
        sign.setName(downloaded.getName());
        sign.setCrc32(MyyCrc32.sysCrcCalcFile(downloaded.getPath()));
        // The sign sits next to the apk. Asserting the write here makes a failed write stop the
        // test at this point, not at a later step.
        assertTrue(PluginChecker.writePuginSign(downloaded.getParent(), "sign.sblim", downloaded.getName(), sign));

        MTanNavigateAppActivity main = startMain();
        await(() -> main.getSupportFragmentManager().findFragmentByTag("checkVerison") != null);
        VersionCheckFragment dialog = dialogOf(main);
        dialog.getView().findViewById(R.id.tvUpdate).performClick();
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent must carry a content: URI; a file path here fails the test.
        assertEquals("content", install.getData().getScheme());
        await(() -> "下载完成".equals(text(dialog, R.id.tvDownloaDing)));
        // The file already on disk is installed, so no download is started.
        assertNull(startedDownloadService());

        dialog.getView().findViewById(R.id.tvCancel).performClick();
        await(() -> main.getSupportFragmentManager().findFragmentByTag("checkVerison") == null);
    }

    @Test
    public void signIsWrittenAndTheApkRenamedOnlyWhenItsCrcMatches() throws Exception {
        File apk = apk("1.1.0");
        PluginSignItem item = new PluginSignItem();
        item.setVersion("1.1.0");
        item.setName("mitan.apk");
        // Adding one guarantees a mismatch; subtracting one later gives back the exact value.
        item.setCrc32(MyyCrc32.sysCrcCalcFile(apk.getPath()) + 1);
        // On a mismatch nothing is renamed and no sign file is written.
        assertFalse(PluginChecker.writePuginSignAndRename(apk.getParent(), "sign.sblim", apk.getName(), item));
        assertTrue(apk.exists());
        assertFalse(new File(apk.getParent(), "sign.sblim").exists());

        item.setCrc32(item.getCrc32() - 1);
        assertTrue(PluginChecker.writePuginSignAndRename(apk.getParent(), "sign.sblim", apk.getName(), item));
        assertEquals("1.1.0", PluginChecker.readPluginSign(apk.getParent(), "sign.sblim").getVersion());
    }

    @Test
    @Config(shadows = SizedDownloadManager.class)
    public void startingAgainRestartsTheUrlCheckAndTheProgressPolling() {
        MTanAppAboutActivity about = Robolectric.buildActivity(MTanAppAboutActivity.class).setup().get();
        MTanDownloadManager manager = new MTanDownloadManager();
        String url = server.getBaseUrl() + "apk/none.apk";
        // The second call must restart the check rather than run a second one beside it.
        manager.startPreCheckDownloadURLAvail(about, url, "1.1.0", null);
        manager.startPreCheckDownloadURLAvail(about, url, "1.1.0", null);

        // Enqueued first so that the real task id is not the first one handed out.
        dm.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/dummy")));
        long id = dm.enqueue(new DownloadManager.Request(Uri.parse(url)));
        // runDownloadService reads the task id from this key, and the test stores it here the same
        // way before the polling starts.
        app.getSharedPreferences("MTAN_DOWNLOAD_SP_FILE", Context.MODE_PRIVATE).edit().putLong("taskid", id).commit();
        AtomicInteger status = new AtomicInteger();
        manager.startDownloadFile(about, url, (downloadId, s, progress, path) -> status.set(s));
        manager.startDownloadFile(about, url, (downloadId, s, progress, path) -> status.set(s));
        // Moves the clock one second so the progress timer runs at least once before the status
        // changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(shadowOf(dm).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        await(() -> status.get() == MTanDownloadManager.MT_DOWNLOAD_STATUS_SUCCESS);
    }

    @Test
    public void aboutPageCheckSaysLatestOrDownloadsThenShowsDialog() throws Exception {
        MTanAppAboutActivity about = Robolectric.buildActivity(MTanAppAboutActivity.class).setup().get();
        about.findViewById(R.id.tv_check_update).performClick();
        // With no newer version set on the server, a click only shows the toast.
        awaitToast("已经是最新版本了");
        server.setLatestVersion("1.1.0", null, false);  // no apk: no url
        about.findViewById(R.id.tv_check_update).performClick();
        awaitToast("链接错误，请联系客服!");

        File apk = apk("1.1.0");
        server.setLatestVersion("1.1.0", apk, false);
        dm.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/dummy")));  // a phone numbers downloads from 1
        about.findViewById(R.id.tv_check_update).performClick();
        finishDownload(runDownloadService(), apk);
        await(() -> MTanUserAccountHelper.getInstance().getLatestAppVersionSignedInfo() != null);
        // The apk is already downloaded, so this click must open the dialog instead of downloading
        // again.
        about.findViewById(R.id.tv_check_update).performClick();
        await(() -> about.getSupportFragmentManager().findFragmentByTag("checkVerison") != null);
        assertEquals("新版本 1.1.0", text(dialogOf(about), R.id.tvUpdateContent));
    }

    @Test
    public void noNewerVersionAtStartShowsNothing() {
        server.setLatestVersion("1.0.0", null, false);
        MTanNavigateAppActivity main = startMain();
        // Waits until the version request has finished exactly once, so any dialog it would cause
        // has had its chance.
        await(() -> logged("requestLatestVersion ------ onCompleted") == 1);
        main.findViewById(R.id.find_tab_careing).performClick();
        // Runs pending fragment transactions, so that a missing dialog really means none was
        // added.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("checkVerison"));
        assertNull(MTanUserAccountHelper.getInstance().getLatestAppVersionSignedInfo());
        assertNull(startedDownloadService());
    }

    @Test
    public void caringTabShowsDialogOnlyForAHigherValidVersion() {
        MTanNavigateAppActivity main = Robolectric.buildActivity(MTanNavigateAppActivity.class).setup().get();
        // Equal and lower versions are rejected, and so is "1.1", which has only two parts. Each
        // rejected value is also cleared from the helper.
        for (String older : new String[] {"1.0.0", "0.9.9", "1.1", "0.11.0"}) {
            PluginSignItem item = new PluginSignItem();
            item.setVersion(older);
            MTanUserAccountHelper.getInstance().setLatestAppVersionSignedInfo(item);
            main.findViewById(R.id.find_tab_careing).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(older, main.getSupportFragmentManager().findFragmentByTag("checkVerison"));
            assertNull(older, MTanUserAccountHelper.getInstance().getLatestAppVersionSignedInfo());
        }
        PluginSignItem item = new PluginSignItem();
        item.setVersion("1.0.1");
        MTanUserAccountHelper.getInstance().setLatestAppVersionSignedInfo(item);
        main.findViewById(R.id.find_tab_careing).performClick();
        assertEquals("已经有最新版本了： 1.0.1\n请下载更新！", text(dialogOf(main), R.id.tvUpdateContent));
    }

    @Test
    @Config(shadows = SizedDownloadManager.class)
    public void downloadShowsProgressAndIsRetriedTwiceThenFails() throws Exception {
        File apk = apk("1.1.0");
        dm.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/dummy")));
        MTanAppAboutActivity about = Robolectric.buildActivity(MTanAppAboutActivity.class).setup().get();
        // A force value of "0" gives an ordinary, non-forced dialog.
        VersionCheckFragment dialog = showDialog(about, server.getBaseUrl() + "apk/" + apk.getName(), "0");

        dialog.getView().findViewById(R.id.tvUpdate).performClick();
        DownloadManager.Request request = shadowOf(dm).getRequest(runDownloadService());
        // 80 of 200 bytes gives the 40% checked below.
        shadowOf(request).setTotalSize(200);
        shadowOf(request).setBytesSoFar(80);
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> "40%".equals(text(dialog, R.id.tvDownloadValue)));
        assertEquals(40, ((ProgressBar) dialog.getView().findViewById(R.id.progressBar)).getProgress());

        // A failure on the first two rounds is retried. The third ends with the failure text and
        // the progress reset to 0%.
        for (int failures = 1; failures <= 3; failures++) {
            shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
            int count = failures;
            // The log count is cumulative over the test, so after n failures it must equal n.
            await(() -> logged("下载失败 ----cancel Timer") == count);
            if (failures < 3) {
                // No new download starts at once after a failure. It starts only after the six
                // seconds the clock is moved next.
                assertNull(startedDownloadService());
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
                request = shadowOf(dm).getRequest(runDownloadService());
                // Lets the new task's polling start before the next failure is set on it.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
        }
        assertEquals("下载失败", text(dialog, R.id.tvDownloaDing));
        assertEquals("0%", text(dialog, R.id.tvDownloadValue));
    }

    @Test
    public void forcedUpdateAsksBeforeCancel() throws Exception {
        MTanAppAboutActivity about = Robolectric.buildActivity(MTanAppAboutActivity.class).setup().get();
        // A force value of "1" gives the forced dialog with its tip.
        VersionCheckFragment dialog = showDialog(about, server.getBaseUrl() + "apk/none.apk", "1");
        assertTrue(dialog.getView().findViewById(R.id.tvForceUpdateTip).isShown());

        dialog.getView().findViewById(R.id.tvCancel).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认要退出么？", shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();  // 继续更新
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ask.isShowing());
        // Choosing to go on closes only the question; the update dialog stays.
        assertTrue(dialog.getDialog().isShowing());
        // Back is ignored while the update is forced.
        dialog.getDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.getDialog().isShowing());
    }

    /** Robolectric's download cursor answers getInt only for the status; a phone's answers it for the sizes too. */
    @Implements(DownloadManager.class)
    public static class SizedDownloadManager extends ShadowDownloadManager {
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            return new CursorWrapper(super.query(query)) {
                @Override
                public int getInt(int column) {
                    // The status keeps the real getInt. Other columns are read as long and
                    // narrowed, which holds for the small sizes used here.
                    return column == getColumnIndex(DownloadManager.COLUMN_STATUS) ? super.getInt(column) : (int) getLong(column);
                }
            };
        }
    }

    /**
     * Accepts the privacy agreement and grants the permissions before the activity is built,
     * because setup() runs the start path right away.
     */
    private MTanNavigateAppActivity startMain() {
        app.getSharedPreferences("SUBLIME_MITAN_SP_FILE", Context.MODE_PRIVATE).edit().putBoolean("privacyagreed", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        return Robolectric.buildActivity(MTanNavigateAppActivity.class).setup().get();
    }

    /**
     * force is "1" for a forced update and "0" otherwise. The dialog is committed asynchronously,
     * so dialogOf idles before looking it up.
     */
    private VersionCheckFragment showDialog(MTanAppAboutActivity activity, String url, String force) {
        Bundle bundle = new Bundle();
        bundle.putString("latestversion", "1.1.0");
        bundle.putString("dlurl", url);
        bundle.putString("forceupdate", force);
        VersionCheckFragment.createVersionCheckDialog(bundle).checkLatestVersion(activity);
        return dialogOf(activity);
    }

    /**
     * Idles first so that a pending fragment transaction is committed before the lookup.
     */
    private static VersionCheckFragment dialogOf(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        VersionCheckFragment dialog = (VersionCheckFragment) activity.getSupportFragmentManager().findFragmentByTag("checkVerison");
        assertNotNull(dialog);
        return dialog;
    }

    private File apk(String version) throws Exception {
        File apk = tmp.newFile("mitan-" + version + ".apk");
        // The content only needs to differ per version, so that each version has its own CRC.
        Files.write(apk.toPath(), ("apk " + version).getBytes());
        return apk;
    }

    /**
     * Each call takes the started service intents from the queue and drops those for other
     * services. A later call therefore sees only services started after it.
     */
    private Intent startedDownloadService() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (MTanDownLoadService.class.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    /** Runs the download service the app started (Robolectric starts no service itself); returns the task id. */
    private long runDownloadService() {
        // A one-slot array because the lambda can only capture an effectively final variable.
        Intent[] started = new Intent[1];
        await(() -> (started[0] = startedDownloadService()) != null);
        SharedPreferences sp = app.getSharedPreferences("MTAN_DOWNLOAD_SP_FILE", Context.MODE_PRIVATE);
        // -1 when no id is stored yet. The service writes a new id, which is what the wait below
        // detects.
        long before = sp.getLong("taskid", -1);
        Robolectric.buildService(MTanDownLoadService.class, started[0]).create().startCommand(0, 1);
        await(() -> sp.getLong("taskid", -1) != before);
        return sp.getLong("taskid", -1);
    }

    /** Plays the system's DownloadManager: the file lands at its destination, the status is set, the broadcast goes out. */
    private void finishDownload(long id, File apk) throws Exception {
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        // Files.copy fails if the destination already exists, so each request id may be finished
        // only once.
        Files.copy(apk.toPath(), new File(shadowOf(request).getDestination().getPath()).toPath());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    private static long logged(String text) {
        return ShadowLog.getLogsForTag("MITAN").stream().filter(l -> l.msg.contains(text)).count();
    }

    private static String text(VersionCheckFragment dialog, int id) {
        return ((TextView) dialog.getView().findViewById(id)).getText().toString();
    }
}
