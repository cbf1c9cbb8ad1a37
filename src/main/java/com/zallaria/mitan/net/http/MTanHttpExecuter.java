/*
 * Sends every server request through one path. Each public method builds a JSON parameter object
 * with PluginHttpProtocol, adding the channel id from the account helper and, for most calls, a
 * device id, then passes it with an action name to post. post appends the action to the server
 * base URL, encodes the JSON text and performs the HTTP POST on a shared thread pool. The decoded
 * reply reaches the listener on the main thread with eventCode 1, and any failure reaches it with
 * -1 and a null string. Callers never block, and their callbacks may touch views.
 */
package com.zallaria.mitan.net.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.pro.jum.core.utils.DeviceUtil;
import com.zallaria.mitan.R;
import com.zallaria.mitan.core.MTanUserAccountHelper;
import com.zallaria.mitan.util.DeviceOaidUtils;
import com.zallaria.mitan.util.LogUtils;
import com.zallaria.mitan.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 密探服务器接口：生成请求参数、编码后POST到服务器，解码响应后在主线程回调
 */
public class MTanHttpExecuter {

    /**
     * Used both to encode the request and to decode the reply, and passed back to the listener, so
     * all three always agree.
     */
    private static final int ENCODE_MODE = 1;
    /**
     * A cached pool reuses idle threads and adds new ones when all are busy, so several requests
     * can run at once and their callbacks may arrive in any order.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper, so every listener callback runs on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 服务器地址：系统属性 mitan.server 优先，否则取 R.string.mitan_server_url */
    public static String getServerUrl(Context ctx) {
        // The system property wins when set; otherwise the string resource is used. The action
        // name is appended with no separator, so a base ending in /api/ gives /api/login.
        return System.getProperty("mitan.server", ctx.getString(R.string.mitan_server_url));
    }

    /**
     * Uses the value from DeviceOaidUtils.getIdfa when it is not blank, and otherwise falls back
     * to the Android ID from DeviceUtil.
     */
    private static String devid(Context ctx) {
        String devid = DeviceOaidUtils.getIdfa(ctx);
        return StringUtils.isNotBlank(devid) ? devid : DeviceUtil.getAndroidID(ctx);
    }

    /**
     * Read from the account helper on each request; it has no setter, so it stays the same for the
     * whole process.
     */
    private static String channel() {
        return MTanUserAccountHelper.getInstance().getApp_channelid();
    }

    public static void sendSmsRequest(Context ctx, String phonenum, String act, String usrid, PluginHttpListener l) {
        post(ctx, "sendsms", PluginHttpProtocol.genSendsmsReqParam(ctx, channel(), devid(ctx), phonenum, act, usrid, ""), l);
    }

    public static void loginRequest(Context ctx, String usrid, String phonenum, String code, String nickname, String type, PluginHttpListener l) {
        post(ctx, "login", PluginHttpProtocol.genCheckLoginReqParam(ctx, channel(), devid(ctx), usrid, phonenum, code, nickname, type), l);
    }

    public static void getUserInfo(Context ctx, String userid, String phonenum, PluginHttpListener l) {
        post(ctx, "userinfo", PluginHttpProtocol.genCommonReqParam(ctx, channel(), devid(ctx), userid, phonenum), l);
    }

    /**
     * Builders here differ in whether channel or device id comes first (compare sendSmsRequest),
     * so keep each call's argument order as written when editing.
     */
    public static void updateUserAccountInfo(Context ctx, String userid, String phonenum, String type, Map<String, String> accInfo, PluginHttpListener l) {
        post(ctx, "updateuser", PluginHttpProtocol.genUpdateUserAccountReqParam(ctx, devid(ctx), channel(), userid, phonenum, type, accInfo), l);
    }

    public static void deleteAccount(Context ctx, String userid, String phonenum, PluginHttpListener l) {
        post(ctx, "deleteaccount", PluginHttpProtocol.genCommonReqParam(ctx, channel(), devid(ctx), userid, phonenum), l);
    }

    public static void examinRegisterUser(Context ctx, String userid, String phonenum, PluginHttpListener l) {
        post(ctx, "examine", PluginHttpProtocol.genRegPhonenumExaminReqParam(ctx, devid(ctx), channel(), userid, phonenum), l);
    }

    public static void addMonitoringMember(Context ctx, String userid, String phonenum, PluginHttpListener l) {
        post(ctx, "addmonitor", PluginHttpProtocol.genAdd_Delte_MonitoringMemReqParam(ctx, devid(ctx), channel(), userid, phonenum), l);
    }

    public static void delteMonitoringMember(Context ctx, String userid, String phonenum, PluginHttpListener l) {
        post(ctx, "delmonitor", PluginHttpProtocol.genAdd_Delte_MonitoringMemReqParam(ctx, devid(ctx), channel(), userid, phonenum), l);
    }

    public static void getMonitoringMemberList(Context ctx, String userid, String phonenum, PluginHttpListener l) {
        post(ctx, "monitorlist", PluginHttpProtocol.genGetMonitoringMemberListReqParam(ctx, channel(), userid, ""), l);
    }

    public static void updateMonitoringPeopleNickname(Context ctx, String userid, String phonenum, String nickname, PluginHttpListener l) {
        post(ctx, "renamemonitor", PluginHttpProtocol.genUpdateMonitoringPeopleNicknameReqParam(ctx, channel(), devid(ctx), userid, phonenum, nickname), l);
    }

    public static void agreeMonitoringRequest(Context ctx, String userid, String examine, String frommobile, String msgid, PluginHttpListener l) {
        post(ctx, "agreemonitor", PluginHttpProtocol.genAgreeMonitoringReqParam(ctx, devid(ctx), channel(), userid, examine, frommobile, msgid), l);
    }

    public static void getUserMessageList(Context ctx, String userid, String type, String stime, String etime, PluginHttpListener l) {
        post(ctx, "messagelist", PluginHttpProtocol.genUserMessageListReqParam(ctx, devid(ctx), channel(), userid, type, stime, etime), l);
    }

    public static void getEmergencyContactList(Context ctx, String userid, String phonenum, PluginHttpListener l) {
        post(ctx, "emergencylist", PluginHttpProtocol.genGetEmergencyContactListReqParam(ctx, devid(ctx), channel(), userid, phonenum), l);
    }

    public static void addEmergencyContract(Context ctx, String userid, String mobile, PluginHttpListener l) {
        post(ctx, "addemergency", PluginHttpProtocol.genAdd_Del_EmergencyContractReqParam(ctx, devid(ctx), channel(), userid, mobile), l);
    }

    public static void delEmergencyContract(Context ctx, String userid, String mobile, PluginHttpListener l) {
        post(ctx, "delemergency", PluginHttpProtocol.genAdd_Del_EmergencyContractReqParam(ctx, devid(ctx), channel(), userid, mobile), l);
    }

    public static void getAppPayInfo(Context ctx, String userid, String phonenum, PluginHttpListener l) {
        post(ctx, "payinfo", PluginHttpProtocol.genCommonReqParam(ctx, channel(), devid(ctx), userid, phonenum), l);
    }

    public static void genPayItemOrderInfo(Context ctx, String userid, String phonenum, String payid, String payname, String paydesp,
                                           String price, String paymode, String paypipe, PluginHttpListener l) {
        post(ctx, "payorder", PluginHttpProtocol.genGetOrderInfoReqParam(ctx, channel(), devid(ctx), userid, phonenum, payid, payname, paydesp, price, paymode, paypipe), l);
    }

    public static void requestLatestVersion(Context ctx, String userid, String version, int versionnum, PluginHttpListener l) {
        post(ctx, "latestversion", PluginHttpProtocol.genUpdateLatestVersion(ctx, devid(ctx), channel(), userid, version, versionnum), l);
    }

    public static void uploadDeviceInfo(Context ctx, PluginHttpListener l) {
        post(ctx, "uploaddevice", PluginHttpProtocol.genUploadDeviceInfoReqParam(ctx, channel(), devid(ctx)), l);
    }

    public static void uploadMyLocation(Context ctx, String userid, String phonenum, String exlocation, AMapLocation location, PluginHttpListener l) {
        post(ctx, "uploadlocation", PluginHttpProtocol.genUploadMyLocationReqParam(ctx, devid(ctx), channel(), userid, phonenum, exlocation, location), l);
    }

    public static void queryTrack(Context ctx, String userid, String terminalname, String stime, String etime, PluginHttpListener l) {
        // Starts from the common parameters with a null phone number and then adds the terminal
        // name and the time range.
        JSONObject param = PluginHttpProtocol.genCommonReqParam(ctx, channel(), devid(ctx), userid, null);
        try {
            param.put("terminal", terminalname);
            param.put("stime", stime);
            param.put("etime", etime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        post(ctx, "track", param, l);
    }

    private static void post(Context ctx, final String action, JSONObject param, final PluginHttpListener l) {
        // The URL and encoded body are built on the caller's thread before the task is queued;
        // only the network I/O runs in the pool.
        final String url = getServerUrl(ctx) + action;
        final String body = PluginHttpProtocol.enCodeReqContent(ENCODE_MODE, param.toString());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String recvStr = null;
                int eventCode = -1;
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("POST");
                    // Each limit is 15000 ms. The read limit applies to each wait for data, not to
                    // the whole body.
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    conn.setDoOutput(true);
                    // The body is the encoded text rather than raw JSON, so it is sent as UTF-8
                    // plain text.
                    conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                    OutputStream os = conn.getOutputStream();
                    os.write(body.getBytes(PluginHttpProtocol.UTF_8));
                    os.close();
                    // Any status other than 200 leaves recvStr null and eventCode -1, the same
                    // outcome as an exception.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream is = conn.getInputStream();
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] buf = new byte[4096];
                        int n;
                        // read returns -1 at the end of the stream, and the loop stops there.
                        while ((n = is.read(buf)) > 0) {
                            bos.write(buf, 0, n);
                        }
                        is.close();
                        // All bytes are collected first and only then turned into UTF-8 text, so a
                        // multibyte character split across two 4096-byte reads stays intact.
                        recvStr = PluginHttpProtocol.deCodeRspContent(ENCODE_MODE, bos.toString(PluginHttpProtocol.UTF_8), PluginHttpProtocol.UTF_8);
                        // A decoder that returns null counts as failure, so eventCode 1 always
                        // comes with a non-null recvStr.
                        eventCode = recvStr != null ? 1 : -1;
                    }
                } catch (Exception e) {
                    LogUtils.log("MTanHttpExecuter ---- " + action + " failed: " + e);
                } finally {
                    if (conn != null) {
                        // Runs on success, on a non-200 status and after an exception alike.
                        conn.disconnect();
                    }
                }
                // Copied into final locals because the inner Runnable cannot capture recvStr and
                // eventCode, which are reassigned above.
                final String result = recvStr;
                final int code = eventCode;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null listener makes the request fire-and-forget; the work still runs.
                        if (l != null) {
                            l.onCompleted(result, code, ENCODE_MODE);
                        }
                    }
                });
            }
        });
    }
}
