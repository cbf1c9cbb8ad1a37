package com.zallaria.mitan.net.http.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.zallaria.mitan.core.MTanUserAccountHelper;
import com.zallaria.mitan.core.checker.PluginChecker;
import com.zallaria.mitan.core.checker.PluginSignItem;
import com.zallaria.mitan.util.LogUtils;
import com.zallaria.mitan.util.MyyCrc32;
import com.zallaria.mitan.util.StringUtils;

import java.io.File;

import org.json.JSONObject;

/**
 * DownloadManager 下载完成的广播：
 * 完成的是 MTanDownLoadService 记下的任务（MTAN_DOWNLOAD_SP_FILE 的 "taskid"）且下载成功时，
 * 校验文件 crc32，在 apk 旁写入签名文件 sign.sblim，并把签名信息保存到 MTanUserAccountHelper。
 */
public class MTanDownLoadReceiver extends BroadcastReceiver {

    /**
     * The service reads this same file name to decide whether a download finished, so both classes
     * must agree on it.
     */
    static final String SIGN_FILE_NAME = "sign.sblim";
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Null arguments and any broadcast other than ACTION_DOWNLOAD_COMPLETE are ignored.
        if (null == context || null == intent || !DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            return;
        }
        long completeId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        SharedPreferences sp = context.getSharedPreferences(MTanDownLoadService.MTAN_DOWNLOAD_SP_FILE, Context.MODE_PRIVATE);
        long taskId = sp.getLong(MTanDownLoadService.SP_KEY_TASKID, -1);
        LogUtils.log("MTanDownLoadReceiver --- download complete id: " + completeId + ", taskid: " + taskId);
        // A missing extra gives -1. Task ids can be 0, so contains() separates "no task recorded"
        // from a stored id. Completions of any other download, including an older task replaced by
        // a newer one, are ignored.
        if (completeId < 0 || !sp.contains(MTanDownLoadService.SP_KEY_TASKID) || completeId != taskId) {
            return;
        }
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (null == downloadManager) {
            return;
        }

        // -1 matches no DownloadManager status, so a failed query or a removed row ends at the
        // not-successful return below.
        int status = -1;
        String localUri = null;
        Cursor cursor = null;
        try {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(completeId);
            cursor = downloadManager.query(query);
            if (null != cursor && cursor.moveToFirst()) {
                status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                int localUriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                if (localUriIndex >= 0) {
                    localUri = cursor.getString(localUriIndex);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        // Failed, paused or vanished tasks get no sign file, so isDownloadFileAlreadyExist keeps
        // reporting them as not downloaded.
        if (status != DownloadManager.STATUS_SUCCESSFUL) {
            LogUtils.log("MTanDownLoadReceiver --- download " + completeId + " not successful, status: " + status);
            return;
        }

        String taskUrl = sp.getString(MTanDownLoadService.SP_KEY_TASKURL, "");
        String taskVersion = sp.getString(MTanDownLoadService.SP_KEY_TASKVERSION, "");
        // The path the service computed from the stored url and version comes first.
        // DownloadManager's local uri is used only when that file is missing.
        File apkFile = MTanDownLoadService.getDownloadFile(context, taskUrl, taskVersion);
        if ((null == apkFile || !apkFile.exists()) && StringUtils.isNotBlank(localUri)) {
            String path = Uri.parse(localUri).getPath();
            if (StringUtils.isNotBlank(path)) {
                apkFile = new File(path);
            }
        }
        // An empty file counts as missing and is not signed.
        if (null == apkFile || !apkFile.exists() || apkFile.length() <= 0) {
            LogUtils.log("MTanDownLoadReceiver --- downloaded file not found for task " + completeId);
            return;
        }
        signDownloadedFile(sp, apkFile, taskUrl, taskVersion);
    }

    /**
     * 按服务器给出的最新版本信息（VersionCheckFragment 存的 "latestversioninfo"）生成签名信息。
     * 服务器给了 crc32 且与文件不符时删除文件，什么也不保存。
     */
    private void signDownloadedFile(SharedPreferences sp, File apkFile, String taskUrl, String taskVersion) {
        String fileName = apkFile.getName();
        // The server value must equal this CRC's decimal string after trimming. For example, "
        // 12345 " matches a file CRC of 12345, but the hex form "3039" does not and the file is
        // deleted.
        long fileCrc32 = MyyCrc32.sysCrcCalcFile(apkFile.getAbsolutePath());

        String version = taskVersion;
        String url = taskUrl;
        String serverCrc32 = null;
        String versioncontent = null;
        String force = null;
        String latestVersionInfo = sp.getString("latestversioninfo", null);
        if (StringUtils.isNotBlank(latestVersionInfo)) {
            try {
                JSONObject info = new JSONObject(latestVersionInfo);
                String infoUrl = info.optString("url");
                // 只采用与本次下载对应的版本信息
                if (StringUtils.isBlank(taskUrl) || StringUtils.isBlank(infoUrl) || taskUrl.equals(infoUrl)) {
                    // Blank fields in the info leave the task's own version and url in place.
                    if (StringUtils.isNotBlank(info.optString("version"))) {
                        version = info.optString("version");
                    }
                    if (StringUtils.isNotBlank(infoUrl)) {
                        url = infoUrl;
                    }
                    // optString gives "" for a missing key, so info without crc32 skips the check
                    // below.
                    serverCrc32 = info.optString("crc32");
                    versioncontent = info.optString("versioninfo");
                    force = info.optString("force");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (StringUtils.isNotBlank(serverCrc32) && !serverCrc32.trim().equals(String.valueOf(fileCrc32))) {
            LogUtils.log("MTanDownLoadReceiver --- crc32 mismatch, server: " + serverCrc32 + ", file: " + fileCrc32 + ", delete " + apkFile.getAbsolutePath());
            apkFile.delete();
            return;
        }

        PluginSignItem item = new PluginSignItem();
        item.setUpdatetime(System.currentTimeMillis());
        item.setVersion(null == version ? "" : version);
        item.setName(fileName);
        item.setCrc32(fileCrc32);
        item.setUrl(url);
        item.setVersioncontent(versioncontent);
        item.setBforce(force);

        // The item is saved below even when writing the sign file fails; the result is only
        // logged.
        boolean signed = PluginChecker.writePuginSign(apkFile.getParent(), SIGN_FILE_NAME, fileName, item);
        LogUtils.log("MTanDownLoadReceiver --- write sign file: " + signed + " for " + fileName);
        MTanUserAccountHelper.getInstance().setLatestAppVersionSignedInfo(item);
    }

    /**
     * 安装apk
     * @param ctx
     * @param apkFile
     * @param fileName
     */
    public static void installAPK(Context ctx, File apkFile, String fileName) {
        if (null == ctx || null == apkFile || !apkFile.exists()) {
            LogUtils.log("MTanDownLoadReceiver --- installAPK: no apk file " + fileName);
            return;
        }
        try {
            Uri apkUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                apkUri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", apkFile);
            } else {
                apkUri = Uri.fromFile(apkFile);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, APK_MIME_TYPE);
            // NEW_TASK is needed because ctx may be a non-Activity context. The read grant lets
            // the installer open the content uri.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(intent);
            LogUtils.log("MTanDownLoadReceiver --- installAPK: " + fileName + " -> " + apkUri);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.log("MTanDownLoadReceiver --- installAPK failed: " + e);
        }
    }
}
