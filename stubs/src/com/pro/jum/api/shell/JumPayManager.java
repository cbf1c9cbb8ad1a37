// Stand-in for the JumPay payment SDK (com.pro.jum.api.shell): not served by any registry here; answers unpaid unless a test sets it to pay.
package com.pro.jum.api.shell;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class JumPayManager {
    private static JumPayManager instance;
    private static volatile boolean payResultForTest = false;

    private String appid;

    private JumPayManager() {
    }

    public static synchronized JumPayManager getInstance(Context context) {
        if (instance == null) {
            instance = new JumPayManager(); // the context is only needed by the real SDK
        }
        return instance;
    }

    /** Only for tests: true makes JumPayPay pay (and notify the mitan server); default false = unpaid. */
    public static void setPayResultForTest(boolean pay) {
        payResultForTest = pay;
    }

    public void JumPayInit(String appid, OnInitJumPaySdkListener listener) {
        if (appid == null || appid.trim().isEmpty()) {
            if (listener != null) listener.initError("-1", "appid为空");
            return;
        }
        this.appid = appid;
        if (listener != null) listener.initSuccess("0", "初始化成功");
    }

    public void JumPayPay(PayInfo info, OnPaymentJumPaySdkListener listener) {
        if (!payResultForTest) {
            if (listener != null) listener.paymentError("-1", "未支付");
            return;
        }
        String base = System.getProperty("mitan.server");
        if (info == null || base == null || base.trim().isEmpty()) {
            if (listener != null) listener.paymentError("-2", "通知失败");
            return;
        }
        final String url = base.trim() + "paynotify";
        final String body = "orderid=" + enc(info.getCp_orderid())
                + "&orderinfo=" + enc(info.getCp_orderinfo())
                + "&price=" + enc(info.getProduct_price())
                + "&payid=" + enc(info.getPayid());
        new Thread(() -> {
            final boolean ok = notifyServer(url, body);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (listener == null) return;
                if (ok) listener.paymentSuccess("0", "支付成功");
                else listener.paymentError("-2", "通知失败");
            });
        }, "JumPay-notify").start();
    }

    public void JumPayRecycle() {
        appid = null;
    }

    private static boolean notifyServer(String url, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            conn.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(bytes);
            }
            int code = conn.getResponseCode();
            if (code == 200) {
                try (InputStream in = conn.getInputStream()) {
                    byte[] buf = new byte[1024];
                    while (in.read(buf) != -1) { /* drain */ }
                }
            }
            return code == 200;
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static String enc(String v) {
        try {
            return URLEncoder.encode(v == null ? "" : v, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
