package com.zallaria.mitan.net.http.download;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.zallaria.mitan.core.checker.Plugin;
import com.zallaria.mitan.core.checker.PluginChecker;
import com.zallaria.mitan.core.checker.PluginSignItem;
import com.zallaria.mitan.util.LogUtils;
import com.zallaria.mitan.util.StringUtils;

import java.io.File;

/**
 * 下载服务：把下载任务交给系统的 DownloadManager，
 * 任务id存入 MTAN_DOWNLOAD_SP_FILE 的 "taskid"（MTanDownloadManager 轮询它的进度，
 * MTanDownLoadReceiver 在下载完成时校验文件）。
 *
 * 下载目录固定为 context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)，
 * 文件名为 url 的crc32（有版本时再加 "_" + 版本）+ ".apk"。
 * isDownloadFileAlreadyExist 的调用方没有 Context，所以下载目录保存在静态字段 sDownloadDir 中：
 * 服务启动（onCreate / onHandleIntent）、startActionDownload / startActionDownloadVersion 或 initDownloadDir 带着 Context 调用时设置；
 * 在此之前目录未知，isDownloadFileAlreadyExist 返回 null。
 */
public class MTanDownLoadService extends IntentService {

    private static final String ACTION_DOWNLOAD = "com.zallaria.mitan.net.http.download.action.DOWNLOAD";
    private static final String ACTION_DOWNLOAD_VERSION = "com.zallaria.mitan.net.http.download.action.DOWNLOAD_VERSION";

    private static final String EXTRA_PARAM_URL = "com.zallaria.mitan.net.http.download.extra.URL";
    private static final String EXTRA_PARAM_VERSION = "com.zallaria.mitan.net.http.download.extra.VERSION";

    /**
     * These keys are shared with MTanDownLoadReceiver. The stored taskid, taskurl and taskversion
     * always describe the most recently enqueued task.
     */
    static final String MTAN_DOWNLOAD_SP_FILE = "MTAN_DOWNLOAD_SP_FILE";
    static final String SP_KEY_TASKID = "taskid";
    static final String SP_KEY_TASKURL = "taskurl";
    static final String SP_KEY_TASKVERSION = "taskversion";

    private static final String APK_FILE_SUFFIX = ".apk";

    // 下载目录（绝对路径），第一次拿到 Context 时设置
    private static volatile String sDownloadDir = null;

    public MTanDownLoadService() {
        super("MTanDownLoadService");
    }

    /**
     * 启动服务下载 url 指向的文件
     * @param context
     * @param url
     */
    public static void startActionDownload(Context context, String url) {
        // With a null context or blank url, no service is started and the download directory is
        // not set.
        if (null == context || StringUtils.isBlank(url)) {
            return;
        }
        // Recording the directory here lets isDownloadFileAlreadyExist work in this process before
        // the service has run.
        initDownloadDir(context);
        Intent intent = new Intent(context, MTanDownLoadService.class);
        intent.setAction(ACTION_DOWNLOAD);
        intent.putExtra(EXTRA_PARAM_URL, url);
        startDownloadService(context, intent);
    }

    /**
     * 启动服务下载某个版本的文件（文件名带版本号）
     * @param context
     * @param url
     * @param version
     */
    public static void startActionDownloadVersion(Context context, String url, String version) {
        if (null == context || StringUtils.isBlank(url)) {
            return;
        }
        initDownloadDir(context);
        Intent intent = new Intent(context, MTanDownLoadService.class);
        intent.setAction(ACTION_DOWNLOAD_VERSION);
        intent.putExtra(EXTRA_PARAM_URL, url);
        intent.putExtra(EXTRA_PARAM_VERSION, version);
        startDownloadService(context, intent);
    }

    /**
     * @param url
     * @return 已下载完成（存在、非空且签名记着它）文件的绝对路径，否则 null
     */
    public static String isDownloadFileAlreadyExist(String url) {
        return isDownloadFileAlreadyExist(url, null);
    }

    /**
     * @param url
     * @param version
     * @return 该版本已下载完成（存在、非空且签名记着它）文件的绝对路径，否则 null；下载目录未知时也返回 null
     */
    public static String isDownloadFileAlreadyExist(String url, String version) {
        // The volatile field is read once so the null check and the path use the same value.
        String dir = sDownloadDir;
        if (null == dir || StringUtils.isBlank(url)) {
            return null;
        }
        File file = new File(dir, getDownloadFileName(url, version));
        if (file.exists() && file.isFile() && file.length() > 0) {
            // 下载完成时 MTanDownLoadReceiver 才在旁边写签名；没有它的文件是未下载完的残留
            PluginSignItem sign = PluginChecker.readPluginSign(dir, MTanDownLoadReceiver.SIGN_FILE_NAME);
            // There is one sign file per directory. Only the most recently signed download matches
            // it; an older completed file with another name returns null.
            if (null != sign && file.getName().equals(sign.getName())) {
                return file.getAbsolutePath();
            }
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initDownloadDir(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) {
            return;
        }
        initDownloadDir(this);
        final String action = intent.getAction();
        // Unknown actions are ignored.
        if (ACTION_DOWNLOAD.equals(action)) {
            handleActionDownload(intent.getStringExtra(EXTRA_PARAM_URL), null);
        } else if (ACTION_DOWNLOAD_VERSION.equals(action)) {
            handleActionDownload(intent.getStringExtra(EXTRA_PARAM_URL), intent.getStringExtra(EXTRA_PARAM_VERSION));
        }
    }

    /**
     * 文件不存在时交给 DownloadManager 下载，同一个 url（版本）正在下载时不重复添加
     * @param url
     * @param version
     */
    private void handleActionDownload(String url, String version) {
        if (StringUtils.isBlank(url)) {
            return;
        }
        String existPath = isDownloadFileAlreadyExist(url, version);
        if (null != existPath) {
            LogUtils.log("MTanDownLoadService --- file already downloaded: " + existPath);
            return;
        }
        File targetFile = getDownloadFile(this, url, version);
        if (null == targetFile) {
            LogUtils.log("MTanDownLoadService --- no download dir, can't download " + url);
            return;
        }
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        if (null == downloadManager) {
            LogUtils.log("MTanDownLoadService --- no DownloadManager");
            return;
        }

        // A null version is stored as "" so it compares equal to getString's default and to plain
        // ACTION_DOWNLOAD requests.
        String taskVersion = (null == version) ? "" : version;
        SharedPreferences sp = getSharedPreferences(MTAN_DOWNLOAD_SP_FILE, Context.MODE_PRIVATE);
        // DownloadManager 的任务id可以是0（Robolectric 从0开始编号），用 contains 判断是否记录过任务
        long oldTaskId = sp.getLong(SP_KEY_TASKID, -1);
        String oldTaskUrl = sp.getString(SP_KEY_TASKURL, "");
        String oldTaskVersion = sp.getString(SP_KEY_TASKVERSION, "");
        // The same url and version with a task still pending, running or paused is not enqueued
        // twice. A different request overwrites the record, and the receiver then ignores the old
        // task's completion.
        if (sp.contains(SP_KEY_TASKID) && url.equals(oldTaskUrl) && taskVersion.equals(oldTaskVersion)
                && isDownloadTaskRunning(downloadManager, oldTaskId)) {
            LogUtils.log("MTanDownLoadService --- download task " + oldTaskId + " is already running for " + url);
            return;
        }

        File dir = targetFile.getParentFile();
        if (null != dir && !dir.exists()) {
            dir.mkdirs();
        }
        // 残留的空文件/未完成文件
        if (targetFile.exists()) {
            targetFile.delete();
        }

        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle("密探");
            request.setMimeType("application/vnd.android.package-archive");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationUri(Uri.fromFile(targetFile));
            long taskId = downloadManager.enqueue(request);
            // commit() writes synchronously, so the record the receiver matches against is stored
            // before this method returns.
            sp.edit()
                    .putLong(SP_KEY_TASKID, taskId)
                    .putString(SP_KEY_TASKURL, url)
                    .putString(SP_KEY_TASKVERSION, taskVersion)
                    .commit();
            LogUtils.log("MTanDownLoadService --- enqueue download task " + taskId + " : " + url + " -> " + targetFile.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.log("MTanDownLoadService --- enqueue failed: " + e);
        }
    }

    /**
     * 任务仍在下载队列中且未结束（未成功也未失败）
     */
    private static boolean isDownloadTaskRunning(DownloadManager downloadManager, long taskId) {
        boolean running = false;
        Cursor cursor = null;
        try {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(taskId);
            cursor = downloadManager.query(query);
            if (null != cursor && cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                // A failed query or a missing row gives false, which allows a fresh enqueue.
                running = status != DownloadManager.STATUS_SUCCESSFUL && status != DownloadManager.STATUS_FAILED;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return running;
    }

    /**
     * 下载文件名：url的crc32 [+ "_" + version] + ".apk"
     */
    static String getDownloadFileName(String url, String version) {
        // If the url maps to "12345", version "2.1" gives "12345_2.1.apk" and a blank version
        // gives "12345.apk".
        String name = Plugin.getCrc32FileNameFormUrl(url);
        if (StringUtils.isNotBlank(version)) {
            name = name + "_" + version;
        }
        return name + APK_FILE_SUFFIX;
    }

    /**
     * @return 该 url（版本）在下载目录中的目标文件；下载目录不可用时为 null
     */
    static File getDownloadFile(Context context, String url, String version) {
        // A null context falls back to whatever directory was recorded earlier.
        if (null != context) {
            initDownloadDir(context);
        }
        String dir = sDownloadDir;
        if (null == dir || StringUtils.isBlank(url)) {
            return null;
        }
        return new File(dir, getDownloadFileName(url, version));
    }

    /**
     * 记下下载目录（每次带 Context 调用都会刷新）。服务和 startActionDownload/startActionDownloadVersion 会自动调用；
     * 想在第一次下载之前就让 isDownloadFileAlreadyExist 可用，可在启动时（如 Application.onCreate）调用一次。
     * @param context
     */
    public static void initDownloadDir(Context context) {
        if (null == context) {
            return;
        }
        try {
            // This returns null when external storage is unavailable. The previously recorded
            // directory, possibly null, is then kept.
            File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (null != dir) {
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                sDownloadDir = dir.getAbsolutePath();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed start is only logged. Nothing is enqueued or recorded.
     */
    private static void startDownloadService(Context context, Intent intent) {
        try {
            context.startService(intent);
        } catch (Exception e) {
            // 例如 Android 8.0 以上在后台启动服务
            e.printStackTrace();
            LogUtils.log("MTanDownLoadService --- start service failed: " + e);
        }
    }
}
