/*
 * Starts file and APK downloads through MTanDownLoadService and then polls the platform
 * DownloadManager to report progress to a single DownlodCallback. A task id stored in the
 * "MTAN_DOWNLOAD_SP_FILE" preferences is picked up by a Handler message loop, which then starts a
 * java.util.Timer that queries the download's row and maps its status to the MT_DOWNLOAD_STATUS_
 * constants. A second Timer polls a URL every 30 seconds for up to six attempts and starts a
 * versioned download once the URL answers HTTP 200. If the file is already on disk, the install or
 * self-update methods report success at once and either install it or record the version in
 * MTanUserAccountHelper. The activity, callback, task id, timers and attempt counter are instance
 * state that each new call overwrites.
 */
package com.zallaria.mitan.net.http.download;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import com.zallaria.mitan.core.MTanUserAccountHelper;
import com.zallaria.mitan.core.checker.PluginSignItem;
import com.zallaria.mitan.net.http.PluginHttpGet;
import com.zallaria.mitan.util.LogUtils;
import com.zallaria.mitan.util.MyyCrc32;
import com.zallaria.mitan.util.StringUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MTanDownloadManager {

    /**
     * Codes passed to DownlodCallback; PENDING through FAILED are distinct powers of two, and NONE
     * is not used by the code here.
     */
    public static final int MT_DOWNLOAD_STATUS_NONE = -1;
    public static final int MT_DOWNLOAD_STATUS_PENDING = 1;
    public static final int MT_DOWNLOAD_STATUS_RUNNING = 2;
    public static final int MT_DOWNLOAD_STATUS_PAUSE = 4;
    public static final int MT_DOWNLOAD_STATUS_SUCCESS = 8;
    public static final int MT_DOWNLOAD_STATUS_FAILED = 16;

    /**
     * Period between URL availability checks, in milliseconds (30 seconds).
     */
    public static final int MTAN_DOWNLOAD_PRECHECK_TIMER_INTERVAL = 30000;
    /**
     * Number of failed checks after which polling stops; with the first check at 0 s, the sixth
     * failure lands at 150 s.
     */
    public static final int MTAN_DOWNLOAD_PRECHECK_MAX_COUNT = 6;
    public static final int MTAN_APP_SELFUPDATE_CONFIG_STATE = 101;
    /**
     * Replaced by every start call; the Handler and both timer tasks read it later, so they always
     * use the most recently supplied activity.
     */
    private Activity curActivity = null;
    private DownlodCallback mDownloadCB = null;
    /**
     * 0 before a task id is read, the id taken from preferences while polling, and -1 once the
     * download has succeeded or failed.
     */
    private long mDownloadID = 0;
    private Timer myDLTimer = null;
    private TimerTask myDLTimerTask = null;
    /**
     * The Timer and task for URL availability polling, shared by both pre-check methods, so
     * starting one cancels a check started by the other.
     */
    private Timer myPreCheckTimer = null;
    private TimerTask myPreCheckTimerTask = null;
    /**
     * Counts attempts across timer runs; it is reset to 0 only on success or after the maximum is
     * reached.
     */
    private int mPrecheckDLURLCount = 0;

    /**
     * @param activity
     * @param downLoadFileUrl
     * @param downloadCallBack
     */
    public void startDownloadFile(Activity activity, String downLoadFileUrl, DownlodCallback downloadCallBack) {
        if (null == activity || StringUtils.isBlank(downLoadFileUrl)) {
            return ;
        }
        this.curActivity = activity;
        MTanDownLoadService.startActionDownload(activity, downLoadFileUrl);
        // Message 100 makes mHandler read the stored task id after one second and begin progress
        // polling.
        mHandler.sendEmptyMessageDelayed(100, 1000);
        mDownloadCB = downloadCallBack;
    }


    /**
     *  If the file is not downloaded yet, checks the url periodically and starts the download once it is reachable.
     * @param activity
     * @param downLoadFileUrl
     * @param versionCode
     * @param extraInfo
     */
    public synchronized void startPreCheckDownloadURLAvail(Activity activity, String downLoadFileUrl, String versionCode, String extraInfo) {
        if (null == activity || StringUtils.isBlank(downLoadFileUrl)) {
            return ;
        }
        this.curActivity = activity;
        // A non-blank path means the file for this URL and version is already stored, so only the
        // version info is recorded and no polling happens.
        if (StringUtils.isNotBlank(MTanDownLoadService.isDownloadFileAlreadyExist(downLoadFileUrl, versionCode))) {
            stopPreCheckTimer();
            final PluginSignItem latestInfo = new PluginSignItem();
            latestInfo.setUrl(downLoadFileUrl);
            latestInfo.setVersioncontent(versionCode);
            MTanUserAccountHelper.getInstance().setLatestAppVersionSignedInfo(latestInfo);
            return ;
        }
        // Cancelling first discards any earlier check, and a cancelled java.util.Timer or
        // TimerTask cannot be scheduled again, so fresh instances are built below.
        stopPreCheckTimer();
        if (null == myPreCheckTimer) {
            myPreCheckTimer = new Timer();
        }
        if (null == myPreCheckTimerTask) {
            myPreCheckTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's background thread, so the HTTP check does not block the
                    // caller.
                    mPrecheckDLURLCount++;
                    int retCode = PluginHttpGet.checkInputURLIsConnected(downLoadFileUrl);
                    if (retCode == HttpURLConnection.HTTP_OK) {
                        mPrecheckDLURLCount = 0;
                        stopPreCheckTimer();
                        MTanDownLoadService.startActionDownloadVersion(curActivity, downLoadFileUrl, versionCode);
                    } else {
                        // For example, after the third failure the count is 3 (below 6) and
                        // polling continues; the sixth failure hits the else branch.
                        if (mPrecheckDLURLCount < MTAN_DOWNLOAD_PRECHECK_MAX_COUNT) {
                            LogUtils.log("startPreCheckDownloadURLAvail --- myPreCheckTimer running ---- mPrecheckDLURLCount : "+ mPrecheckDLURLCount);
                        } else {
                            mPrecheckDLURLCount = 0;
                            stopPreCheckTimer();
                            LogUtils.log("startPreCheckDownloadURLAvail --- myPreCheckTimer has run over  "+ mPrecheckDLURLCount+" times so stop it. ");
                        }
                    }
                }
            };
        }
        // The first check runs immediately, and later ones every 30 seconds until the task stops
        // the timer.
        myPreCheckTimer.schedule(myPreCheckTimerTask, 0, MTAN_DOWNLOAD_PRECHECK_TIMER_INTERVAL);
    }

    /**
     * for download new mtan self update action
     * If the file is not downloaded yet, checks the url periodically and starts the download once it is reachable.
     * @param activity
     * @param responseData
     * @param downLoadFileUrl
     * @param versionCode
     * @return 1 if the file already exists, 0 if the check was started, -1 otherwise
     */
    public synchronized int startCheckUpdateURLThenDownload(Activity activity, String responseData, String downLoadFileUrl, String versionCode) {
        // Stays -1 for missing arguments or a JSON parse failure; set to 0 only after the timer is
        // scheduled.
        int retCode = -1;
        if (null == activity || StringUtils.isBlank(downLoadFileUrl) || StringUtils.isBlank(responseData)) {
            return retCode;
        }
        this.curActivity = activity;
        try {
            final JSONObject respJSONObj = new JSONObject(responseData);
            // optString yields an empty string for absent keys, so a response without "url" leaves
            // versionDLURL empty.
            String version = respJSONObj.optString("version");
            final String versionDLURL = respJSONObj.optString("url");
            String versioninfo = respJSONObj.optString("versioninfo");
            String force = respJSONObj.optString("force");

            // The existence check uses the downLoadFileUrl argument, while polling and downloading
            // below use the "url" value from the response.
            if (StringUtils.isNotBlank(MTanDownLoadService.isDownloadFileAlreadyExist(downLoadFileUrl, versionCode))) {
                stopPreCheckTimer();
                final PluginSignItem latestInfo = new PluginSignItem();
                latestInfo.setVersion(version);
                latestInfo.setUrl(downLoadFileUrl);
                latestInfo.setVersioncontent(versioninfo);
                latestInfo.setBforce(force);
                MTanUserAccountHelper.getInstance().setLatestAppVersionSignedInfo(latestInfo);
                return 1;
            }
            stopPreCheckTimer();
            if (null == myPreCheckTimer) {
                myPreCheckTimer = new Timer();
            }
            if (null == myPreCheckTimerTask) {
                myPreCheckTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        mPrecheckDLURLCount++;
                        int retCode = PluginHttpGet.checkInputURLIsConnected(versionDLURL);
                        if (retCode == HttpURLConnection.HTTP_OK) {
                            mPrecheckDLURLCount = 0;
                            stopPreCheckTimer();
                            MTanDownLoadService.startActionDownloadVersion(curActivity, versionDLURL, versionCode);
                        } else {
                            if (mPrecheckDLURLCount < MTAN_DOWNLOAD_PRECHECK_MAX_COUNT) {
                                LogUtils.log("startPreCheckDownloadURLAvail --- myPreCheckTimer running ---- mPrecheckDLURLCount : "+ mPrecheckDLURLCount);
                            } else {
                                mPrecheckDLURLCount = 0;
                                stopPreCheckTimer();
                                LogUtils.log("startPreCheckDownloadURLAvail --- myPreCheckTimer has run over  "+ mPrecheckDLURLCount+" times so stop it. ");
                            }
                        }
                    }
                };
            }
            // The caller gets 0 here, meaning the check was started and not that the URL is
            // reachable.
            myPreCheckTimer.schedule(myPreCheckTimerTask, 0, MTAN_DOWNLOAD_PRECHECK_TIMER_INTERVAL);
            retCode = 0;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return retCode;
    }

    /**
     * if the apk file has already been downloaded, install it directly
     * if not, download it from server
     * @param activity
     * @param downLoadFileUrl
     * @param downloadCallBack
     */
    public void startDownloadApkAndInstall(Activity activity, String downLoadFileUrl, DownlodCallback downloadCallBack) {
        if (null == activity || StringUtils.isBlank(downLoadFileUrl)) {
            return ;
        }
        this.curActivity = activity;
        mDownloadCB = downloadCallBack;
        // This overload checks by URL alone, while the self-update method also passes versionCode.
        String filePath = MTanDownLoadService.isDownloadFileAlreadyExist(downLoadFileUrl);
        if (StringUtils.isNotBlank(filePath)) {
            File destinationFile = new File(filePath);
            if (null != mDownloadCB) {
                // The id -1 and progress 100 tell the callback that no DownloadManager task is
                // involved; this call runs on the caller's thread, not on a timer thread.
                mDownloadCB.handleDownloadProgress(-1L, MT_DOWNLOAD_STATUS_SUCCESS, 100, null);
            }
            MTanDownLoadReceiver.installAPK(activity, destinationFile, destinationFile.getName());
        } else {
            MTanDownLoadService.startActionDownload(activity, downLoadFileUrl);
        }
        // Posted in both branches, so progress polling starts even when the file was installed
        // directly and no new download was started.
        mHandler.sendEmptyMessageDelayed(100, 1000);

    }

    /**
     * 眯弹自更新下载完毕安装
     * @param activity
     * @param downLoadFileUrl
     * @param versionCode
     * @param versionInfo
     * @param isForce
     * @param duration
     * @param downloadCallBack
     */
    public void startShareymSelfUpdatedAndInstall(Activity activity, String downLoadFileUrl, String versionCode, String versionInfo, String isForce, String duration, DownlodCallback downloadCallBack) {
        if (null == activity || StringUtils.isBlank(downLoadFileUrl)) {
            return ;
        }
        this.curActivity = activity;
        mDownloadCB = downloadCallBack;
        // With a version given, a stored file for a different version does not count, so the
        // self-update is downloaded again.
        String filePath = MTanDownLoadService.isDownloadFileAlreadyExist(downLoadFileUrl, versionCode);
        if (StringUtils.isNotBlank(filePath)) {
            File destinationFile = new File(filePath);
            if (null != mDownloadCB) {
                mDownloadCB.handleDownloadProgress(-1L, MT_DOWNLOAD_STATUS_SUCCESS, 100, null); // 直接给下载完成100% 状态
            }
            MTanDownLoadReceiver.installAPK(activity, destinationFile, destinationFile.getName());
        } else {
            MTanDownLoadService.startActionDownloadVersion(activity, downLoadFileUrl, versionCode);
        }
        mHandler.sendEmptyMessageDelayed(100, 1000);
    }


    /**
     * Created with the no-argument constructor, so messages run on the Looper of the thread that
     * built this manager, which must have one.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                if (null == curActivity) {
                    return;
                }
                SharedPreferences preferences = curActivity.getSharedPreferences("MTAN_DOWNLOAD_SP_FILE", Context.MODE_PRIVATE);
                // Reads 0 until a positive task id is stored; downloadProgressHandler then
                // re-posts message 100 every second until one appears.
                long taskId = preferences.getLong("taskid", 0);
                mDownloadID = taskId;
                downloadProgressHandler(taskId);
            }
        }
    };

    public void stopDownload() {
        stopDLTimer();
        // Skipped when no id was read yet (0) or after the polling task marked the download
        // finished (-1).
        if (mDownloadID > 0) {
            DownloadManager downloadManager = (DownloadManager) curActivity.getSystemService(Context.DOWNLOAD_SERVICE);
            downloadManager.remove(mDownloadID);
            mDownloadID = 0;
        }
    }

    /**
     * Polls the DownloadManager row for the given id and forwards each status to mDownloadCB from
     * the Timer thread.
     */
    private synchronized void downloadProgressHandler(final long downlaodId) {
        // A missing id is not an error; it loops back through mHandler to read the preferences
        // again one second later.
        if (downlaodId <= 0) {
            mHandler.sendEmptyMessageDelayed(100, 1000);
            return;
        }
        // Drops any earlier polling so only one progress timer is active at a time.
        stopDLTimer();
        if (null == myDLTimer) {
            myDLTimer = new Timer();
        }
        if (null == myDLTimerTask) {
            myDLTimerTask = new TimerTask() {
                @Override
                public void run() {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downlaodId);
                    DownloadManager downloadManager = (DownloadManager) curActivity.getSystemService(Context.DOWNLOAD_SERVICE);
                    Cursor cursor = downloadManager.query(query);
                    if (null != cursor && cursor.moveToFirst()) {
                        int columnTotalIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                        int columSodIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                        int downloadStatusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        // 下载文件的状态
                        int statusInt = cursor.getInt(downloadStatusIndex);
                        // For example, 512 of 2048 bytes gives a rate of 0.25, and
                        // Math.round(25.0) reports progress 25.
                        int total_sizeInt = cursor.getInt(columnTotalIndex);
                        int bytes_so_farInt = cursor.getInt(columSodIndex);
                        float rate = (float) (bytes_so_farInt) / total_sizeInt;
                        int progress = Math.round(rate * 100);
                        if (statusInt == DownloadManager.STATUS_RUNNING) {
                            if (null != mDownloadCB) {
                                mDownloadCB.handleDownloadProgress(mDownloadID, MT_DOWNLOAD_STATUS_RUNNING, progress, null);
                            }
                        } else if (statusInt == DownloadManager.STATUS_PENDING) {
                            if (null != mDownloadCB) {
                                mDownloadCB.handleDownloadProgress(mDownloadID, MT_DOWNLOAD_STATUS_PENDING, progress, null);
                            }
                        } else if (statusInt == DownloadManager.STATUS_PAUSED) {
                            if (null != mDownloadCB) {
                                mDownloadCB.handleDownloadProgress(mDownloadID, MT_DOWNLOAD_STATUS_PAUSE, progress, null);
                            }
                        } else if (statusInt == DownloadManager.STATUS_FAILED) {
                            if (null != mDownloadCB) {
                                mDownloadCB.handleDownloadProgress(mDownloadID, MT_DOWNLOAD_STATUS_FAILED, 0, null);
                            }
                            // Marking the id finished lets stopDownload skip the remove call, and
                            // stopping the timer ends polling after this last report.
                            mDownloadID = -1;
                            stopDLTimer();
                        } else if (statusInt == DownloadManager.STATUS_SUCCESSFUL) {
                            if (null != mDownloadCB) {
                                mDownloadCB.handleDownloadProgress(mDownloadID, MT_DOWNLOAD_STATUS_SUCCESS, 100, null);
                            }
                            mDownloadID = -1;
                            stopDLTimer();
                        }
                    }
                    if (null!= cursor) {
                        cursor.close();
                    }
                }
            };
        }
        // First run immediately, then every 2 milliseconds until the success or failure branch
        // stops the timer.
        myDLTimer.schedule(myDLTimerTask, 0, 2);
    }

    /**
     * Returns String.valueOf of the value MyyCrc32.sysCrcCalc computes over the URL's bytes in the
     * platform default charset.
     */
    private String getFileNameFormUrl(String downLoadFileUrl) {
        return String.valueOf(MyyCrc32.sysCrcCalc(downLoadFileUrl.getBytes()));
    }

    /**
     * Synchronized on the same monitor as the public start methods, so cancelling cannot
     * interleave with a new timer being set up.
     */
    private synchronized void stopDLTimer() {
        if (null != myDLTimer) {
            myDLTimer.cancel();
            myDLTimer = null;
        }
        if (null != myDLTimerTask) {
            myDLTimerTask.cancel();
            myDLTimerTask = null;
        }
    }
    private synchronized void stopPreCheckTimer() {
        if (null != myPreCheckTimer) {
            myPreCheckTimer.cancel();
            myPreCheckTimer = null;
        }
        if (null != myPreCheckTimerTask) {
            myPreCheckTimerTask.cancel();
            myPreCheckTimerTask = null;
        }
    }

    /**
     * In every call here filePath is null, and progress is 0 to 100 except when a division by a
     * zero total gives a non-finite rate.
     */
    public interface DownlodCallback {
        void handleDownloadProgress(Long downloadID, int downloadStatus, int progress, String filePath);
    }
}
