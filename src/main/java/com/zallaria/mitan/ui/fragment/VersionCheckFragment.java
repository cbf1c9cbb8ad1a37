/*
 * Shows an app update prompt as a bottom dialog and drives the download of the new package.
 * requestLatestVersion queries the server, saves the returned version data to shared preferences
 * and asks MTanDownloadManager to check the URL. When that check returns 1, it packs the fields
 * into a Bundle for createVersionCheckDialog, which keeps a single static instance. onCreate reads
 * those arguments, onCreateView fills the layout, and the update button hands the URL, version,
 * CRC32 and force flag to MTanDownloadManager, which reports back through handleDownloadProgress.
 * That callback moves progress onto the UI thread and, after a failure, retries up to twice at
 * 6-second intervals, while a forced update blocks ordinary dismissal and offers only continuing
 * or leaving the app.
 */
package com.zallaria.mitan.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zallaria.mitan.R;
import com.zallaria.mitan.core.MTanUserAccountHelper;
import com.zallaria.mitan.net.http.MTanHttpExecuter;
import com.zallaria.mitan.net.http.PluginHttpListener;
import com.zallaria.mitan.net.http.PluginHttpProtocol;
import com.zallaria.mitan.net.http.download.MTanDownloadManager;
import com.zallaria.mitan.ui.activity.BaseMTanActivity;
import com.zallaria.mitan.ui.activity.MTanActivityCollector;
import com.zallaria.mitan.util.LogUtils;
import com.zallaria.mitan.util.StringUtils;
import com.zallaria.mitan.util.ToastUtils;
import com.zallaria.mitan.util.ToolsUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;

import org.json.JSONObject;

/**
 * 检查版本更新
 */

public class VersionCheckFragment extends BaseFragment implements View.OnClickListener,MTanDownloadManager.DownlodCallback {
    //对话框显示状态：已显示
    public static final int VERSION_DIALOG_SHOWN = 0;
    //对话框显示状态：延迟显示
    public static final int VERSION_DIALOG_DELAY_SHOWN = 1;

    /**
     * Holds the one dialog instance that the static methods work on; createVersionCheckDialog
     * replaces it and onDestroyView sets it back to null.
     */
    private static VersionCheckFragment versionCheckDialog =null;
    /**
     * Says whether the dialog is shown now or waits for showDelayVersionCheckDialog; onDestroyView
     * sets it to -1, which a pending download retry reads so that it gives up.
     */
    private int mVersionDialogShowState = VERSION_DIALOG_SHOWN;

    //view
    private LinearLayout layoutUpdate = null;
    private LinearLayout llUpdateConent = null;
    private LinearLayout layoutUpdateDownloadView = null;
    private ProgressBar progressBar = null;
    private TextView tvCancel = null;
    private TextView tvDownloaDing = null;
    private TextView tvDownloadValue = null;
    private TextView tvUpdate = null;
    private TextView tvUpdateContent = null;
    private TextView tvForceUpdatetip = null;

    private long mDownloadID = 0;
    private Timer myDLTimer = null;

    /**
     * True from the start of a download until success or final failure; the update button checks
     * it so a second tap does not start a parallel download.
     */
    private boolean isDownloading = false;

    private String newVersionContent = null;
    private String currentFileUrl = null;
    private String downloadUrl = null;

    private boolean isForceUpdate = false;
    private String latestversion = null;
    private String latestAppCrc32 = null;

    /**
     * Counts automatic retries after a failed download; each tap on the update button resets it to
     * 0, so one tap yields at most three attempts: the first plus two retries.
     */
    private int downloadRetryTimes = 0;

    /**
     * Created lazily on the first download and then reused; each new start first calls
     * stopDownload on it.
     */
    private MTanDownloadManager jumDownloadManager = null;

    public VersionCheckFragment(){
        isForceUpdate = false;
        mVersionDialogShowState = VERSION_DIALOG_SHOWN;
    }

    /**
     * 创建VersionCheckDialog
     * @param b
     * @return
     */
    public static VersionCheckFragment createVersionCheckDialog(Bundle b){
        //dialog只能创建一个，也就是只能有一个实例
        if(versionCheckDialog != null){
            // Dismissing the old instance before replacing it keeps at most one update dialog on
            // screen.
            versionCheckDialog.dismiss();
            versionCheckDialog = null;
        }

        versionCheckDialog = new VersionCheckFragment();
        // Without a bundle, onCreate keeps the defaults: the update is not forced and every string
        // field stays null.
        if(b != null) {
            versionCheckDialog.setArguments(b);
        }
        return versionCheckDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.BottomDialog);

        Bundle bundle = getArguments();
        if(null != bundle) {
            // The flag arrives as a string: "1" makes the update mandatory, and any other value,
            // including the missing-key default "0", leaves it optional.
            String forceupdate = bundle.getString("forceupdate", "0");
            isForceUpdate = forceupdate.equals("1") ? true:false;
            // Missing keys become empty strings, which onClick treats as a blank URL and binddata
            // treats as absent change notes.
            downloadUrl = bundle.getString("dlurl", "");
            newVersionContent = bundle.getString("versioncontent", "");
            latestAppCrc32 = bundle.getString("crc32", "");
            latestversion = bundle.getString("latestversion", "");
        }
        // A forced update turns off back-key and outside-touch dismissal, so the only way out is
        // the cancel button's exit confirmation.
        setCancelable(!isForceUpdate);
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Stretches the dialog window to the full screen width while its height follows the
        // content.
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }
    @Override
    public View onCreateView(LayoutInflater inflater , ViewGroup container, Bundle savedInstanceState) {
        // A transparent window background lets the inflated layout draw its own shape instead of
        // the default dialog frame.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setWindowAnimations(R.style.animate_dialog);
        View view = inflater.inflate(R.layout.dialog_version_check, container, false);
        // initView must run before binddata, which writes into the views that initView looks up.
        initView(view);
        binddata();
        return view;
    }

    private void initView(View view) {
        layoutUpdate = view.findViewById(R.id.layoutUpdate);
        llUpdateConent = view.findViewById(R.id.ll_updatecontent);
        layoutUpdateDownloadView = view.findViewById(R.id.layoutUpdateDownloadView);
        tvDownloadValue = view.findViewById(R.id.tvDownloadValue);
        tvUpdate = view.findViewById(R.id.tvUpdate);
        tvCancel = view.findViewById(R.id.tvCancel);
        progressBar = view.findViewById(R.id.progressBar);

        tvDownloaDing = view.findViewById(R.id.tvDownloaDing);
        tvUpdateContent = view.findViewById(R.id.tvUpdateContent);
        tvForceUpdatetip = view.findViewById(R.id.tvForceUpdateTip);

        // Both buttons go to onClick, which branches on the view id.
        tvCancel.setOnClickListener(this);
        tvUpdate.setOnClickListener(this);
    }
    private void binddata() {

        // When the server sends no change notes, a generic message naming latestversion is shown
        // instead, e.g. version "2.1.0" gives "已经有最新版本了： 2.1.0" followed by "请下载更新！" on the next
        // line.
        if(!StringUtils.isBlank(newVersionContent)) {
            tvUpdateContent.setText(newVersionContent);
        } else {
            String msg = "已经有最新版本了： "+latestversion+"\n请下载更新！";
            tvUpdateContent.setText(msg);
        }

        // INVISIBLE rather than GONE keeps the tip's space, so the layout has the same height for
        // forced and optional updates.
        if (isForceUpdate) {
            tvForceUpdatetip.setVisibility(View.VISIBLE);
        } else {
            tvForceUpdatetip.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clearing the static reference lets the next createVersionCheckDialog start fresh, and
        // the -1 state tells any retry still queued on the handler that this dialog is gone.
        versionCheckDialog = null;
        mVersionDialogShowState = -1;
    }

    /**
     * 延迟显示版本更新dialog
     * @param activity
     */
    public static void showDelayVersionCheckDialog(BaseMTanActivity activity) {
        // Shows the stored dialog only if it was marked for delayed display; switching the state
        // to SHOWN afterwards turns repeated calls into no-ops.
        if(versionCheckDialog != null && versionCheckDialog.getVersionDialogShowState() == VERSION_DIALOG_DELAY_SHOWN){
            versionCheckDialog.checkLatestVersion(activity);
            versionCheckDialog.setVersionDialogShowState(VERSION_DIALOG_SHOWN);
        }
    }

    public int getVersionDialogShowState() {
        return mVersionDialogShowState;
    }

    /**
     * 设置对话显示状态
     * @param versionSatrtUpDialogShowState
     */
    public void setVersionDialogShowState(int versionSatrtUpDialogShowState) {
        this.mVersionDialogShowState = versionSatrtUpDialogShowState;
    }

    /**
     * 显示更新对话框
     */
    public void checkLatestVersion(BaseMTanActivity activity) {
        if(activity != null) {
            // Nothing is checked here: it only shows the dialog under the tag "checkVerison", and
            // a null activity leaves it unshown.
            show(activity.getSupportFragmentManager(),"checkVerison");
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.tvUpdate:
                if(isDownloading) {
                    Toast.makeText(getContext(), "正在下载", Toast.LENGTH_SHORT).show();
                } else {
                    if(StringUtils.isNotBlank(downloadUrl)) {

                        // A tap from the button resets the retry budget, and isDownloading is set
                        // before the download starts, so a quick second tap reaches the toast
                        // above.
                        downloadRetryTimes = 0;
                        isDownloading = true;

                        if(jumDownloadManager == null) {
                            jumDownloadManager = new MTanDownloadManager();
                        } else {
                            // Stops any earlier download on the reused manager before starting a
                            // new one.
                            jumDownloadManager.stopDownload();
                        }
                        // The force flag goes back to the same "1"/"0" string form that the bundle
                        // carried, and passing this fragment routes progress to
                        // handleDownloadProgress.
                        jumDownloadManager.startShareymSelfUpdatedAndInstall(
                                getActivity(),
                                downloadUrl,
                                latestversion,
                                latestAppCrc32,
                                newVersionContent,
                                isForceUpdate ? "1":"0",
                                this);
                    } else {
                        Toast.makeText(getContext(), "服务器出错，请重新加载", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.tvCancel:
                if (isForceUpdate) {
                    // For a mandatory update, closing needs an explicit confirmation in a second
                    // dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("确认要退出么？")
                            .setNegativeButton("执意退出",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // 执意退出
                                            dialog.dismiss();
                                            // The exit choice closes both dialogs, finishes every
                                            // activity tracked by MTanActivityCollector, then ends
                                            // the process.
                                            dismiss();
                                            MTanActivityCollector.finishAll();
                                            System.exit(0);
                                        }
                                    });
                    builder.setPositiveButton("继续更新",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 继续
                                    dialog.dismiss();
                                }
                            });
                    builder.setMessage("此次为必需更新，否则将影响运行！");
                    builder.show();
                } else {
                    // 取消更新
                    if(jumDownloadManager != null) {
                        // For an optional update, any running download is stopped before the
                        // dialog closes.
                        jumDownloadManager.stopDownload();
                    }
                    // 关闭升级提示框
                    dismiss();
                }
                break;
        }
    }

    /**
     * showRemind decides whether the user sees toasts for an up-to-date app, a bad URL or a server
     * error; when it is false the check stays silent unless the update dialog has to appear.
     */
    public static void requestLatestVersion(final BaseMTanActivity activity,boolean isPublicKey,final boolean showRemind){
        String userid = MTanUserAccountHelper.getInstance().getApp_userid();
        String versionStr = ToolsUtils.getVersionStr(activity);
        int version_int = ToolsUtils.convertVersionStr2Int(versionStr);

        MTanHttpExecuter.requestLatestVersion(activity, userid, versionStr, version_int, new PluginHttpListener() {
            @Override
            public void onCompleted(String recvStr, int eventCode, int mode) {
                LogUtils.log("requestLatestVersion ------ onCompleted recvStr:" + recvStr + ",eventCode:" + eventCode + ",mode:" + mode);
                // Only eventCode 1 with a non-empty body is handled; any other result is dropped
                // after the log line above.
                if (eventCode == 1 && recvStr != null && recvStr.length() != 0) {
                    JSONObject result = PluginHttpProtocol.parseResponeToJson(recvStr);
                    if (result != null) {

                        int status = result.optInt("status");
                        int resultcode = result.optInt("resultcode");
                        JSONObject data = result.optJSONObject("data");

                        // status 0 and resultcode 0 mean success; a data object then describes the
                        // new version, while a missing one means there is none.
                        if(status == 0 && resultcode == 0 && data != null) {
                            String latestVersion = data.optString("version");
                            String url = data.optString("url");
                            String versioninfo = data.optString("versioninfo");
                            String forceUpdate = data.optString("force");
                            String crc32 = data.optString("crc32");

                            // The raw data JSON is saved and isInstall is reset to false; commit
                            // writes both synchronously before the URL check below.
                            SharedPreferences sp = activity.getSharedPreferences("MTAN_DOWNLOAD_SP_FILE", Context.MODE_PRIVATE);
                            sp.edit().putString("latestversioninfo", data.toString()).commit();
                            sp.edit().putBoolean("isInstall", false).commit();

                            //确认URL是否可用,可用的话直接下载
                            MTanDownloadManager downloadManager = new MTanDownloadManager();
                            // The returned flag selects the outcome: 1 shows the update dialog, -1
                            // means a newer version with a bad URL, and any other value is
                            // reported as already up to date.
                            int flag = downloadManager.startCheckUpdateURLThenDownload(activity, data.toString(), url,latestVersion);
                            if (flag == 1) {
                                // These keys are the ones onCreate reads back from getArguments.
                                Bundle bundle = new Bundle();
                                bundle.putString("latestversion",latestVersion);
                                bundle.putString("dlurl",url);
                                bundle.putString("versioncontent",versioninfo);
                                bundle.putString("forceupdate",forceUpdate);
                                bundle.putString("crc32",crc32);

                                // createVersionCheckDialog dismisses any earlier dialog, so
                                // repeated checks leave only this one on screen.
                                VersionCheckFragment versionCheckDialog2 = VersionCheckFragment.createVersionCheckDialog(bundle);
                                versionCheckDialog2.checkLatestVersion(activity);
                            } else {
                                if (flag == -1) {//有新版本，但是URL错误
                                    if(showRemind) {
                                        ToastUtils.showToast(activity, "链接错误，请联系客服!", Toast.LENGTH_SHORT, Gravity.CENTER);
                                    }
                                }else{
                                    if(showRemind) {
                                        ToastUtils.showToast(activity, "已经是最新版本了", Toast.LENGTH_SHORT, Gravity.CENTER);
                                    }
                                }
                            }
                        } else if(status == 0 && resultcode == 0 && data == null) {//没有新版本
                            if(showRemind) {
                                ToastUtils.showToast(activity, "已经是最新版本了", Toast.LENGTH_SHORT, Gravity.CENTER);
                            }
                        } else {
                            // For any other status, the server's msg text is shown as it stands.
                            String msg = result.optString("msg");

                            if(showRemind) {
                                ToastUtils.showToast(activity, msg, Toast.LENGTH_SHORT, Gravity.CENTER);
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void handleDownloadProgress(Long downloadId, int status, final int progress, String fileUri) {
        // Download callbacks can arrive after the fragment has detached; a null activity ends the
        // handling with no UI update.
        final Activity activity = getActivity();
        if(activity == null) {
            return;
        }
        switch (status) {
            case DownloadManager.STATUS_PENDING:

                break;
            case DownloadManager.STATUS_RUNNING:
                // Progress is shown only for a positive download id; PENDING and PAUSED leave the
                // UI unchanged.
                if(downloadId > 0) {

                    //在主线程中执行,更新UI操作
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.log("handleDownloadProgress ---- progress: " + progress);
                            progressBar.setProgress(progress);
                            tvDownloadValue.setText(progress + "%");
                        }
                    });
                }

                break;
            case DownloadManager.STATUS_PAUSED:

                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                mDownloadID = -1;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.log("handleDownloadProgress ---- 下载成功");
                        // Clearing isDownloading and re-enabling the button lets the user tap
                        // update again after completion.
                        isDownloading = false;
                        tvDownloadValue.setText("100%");
                        tvDownloaDing.setText("下载完成");
                        progressBar.setProgress(100);
                        tvUpdate.setEnabled(true);
                    }
                });
                break;
            case DownloadManager.STATUS_FAILED:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.log("handleDownloadProgress ---- 下载失败 ----cancel Timer");
                        // With downloadRetryTimes at 0 or 1 a retry is scheduled, and at 2 the
                        // failure is final. Trace: the first failure schedules a retry and the
                        // count becomes 1, the second does the same and it becomes 2, and the
                        // third shows 下载失败.
                        if(downloadRetryTimes < 2) {
                            // 失败后6秒定时重试
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mVersionDialogShowState == -1) {
                                        LogUtils.log("handleDownloadProgress ---- 重新下载  --- version dialog has been destoryed ");
                                        return;
                                    }

                                    String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                                    LogUtils.log("handleDownloadProgress ---- 重新下载  downloadRetryTimes: " + downloadRetryTimes + "----time:" + dateTime);

                                    if (jumDownloadManager == null) {
                                        jumDownloadManager = new MTanDownloadManager();
                                    } else {
                                        jumDownloadManager.stopDownload();
                                    }

                                    jumDownloadManager.startShareymSelfUpdatedAndInstall(
                                            getActivity(),
                                            downloadUrl,
                                            latestversion,
                                            latestAppCrc32,
                                            newVersionContent,
                                            isForceUpdate ? "1" : "0",
                                            VersionCheckFragment.this);
                                    // isDownloading is not cleared between a failure and its
                                    // retry, so taps on update during the 6-second wait still get
                                    // the "正在下载" toast.
                                    isDownloading = true;

                                    // Incremented after the restart; the next failure compares
                                    // this new value against the limit of 2.
                                    downloadRetryTimes = downloadRetryTimes + 1;
                                }
                            }, 6000);
                        } else {
                            // A final failure resets progress to 0% and re-enables the button; a
                            // new tap resets downloadRetryTimes and starts the cycle again.
                            isDownloading = false;
                            tvDownloadValue.setText("0%");
                            tvDownloaDing.setText("下载失败");
                            progressBar.setProgress(0);
                            tvUpdate.setEnabled(true);
                        }
                    }
                });
                break;
        }
    }
}
