/*
 * Runs phone-number sign-in with an SMS code. Tapping the send-code view starts a countdown on it
 * and asks the server for a code, and each accepted send raises sendsmsIndex. Tapping login checks
 * the phone format, a non-blank code, the agreement box and that at least one code was accepted,
 * then posts the login. On success the user id and phone number are put into MTanUserAccountHelper
 * and the SUBLIME_MITAN_SP_FILE preferences before requestLatestUserInfo(true) runs; on failure
 * both stored values are blanked. The agreement text gets color spans plus one clickable span that
 * opens MTanWebViewActivity.
 */
package com.zallaria.mitan.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zallaria.mitan.R;
import com.zallaria.mitan.core.MTanUserAccountHelper;
import com.zallaria.mitan.net.http.MTanHttpExecuter;
import com.zallaria.mitan.net.http.PluginHttpListener;
import com.zallaria.mitan.net.http.PluginHttpProtocol;
import com.zallaria.mitan.tools.MTanCountDownTimer;
import com.zallaria.mitan.tools.MyLinkMovementMethod;
import com.zallaria.mitan.util.LogUtils;
import com.zallaria.mitan.util.StringUtils;
import com.zallaria.mitan.util.ToastUtils;
import com.zallaria.mitan.util.ToolsUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Serves as the click listener for the back, send-code and login views, and as the callback target
 * of its own countdown timer.
 */
public class MTanLoginActivity extends BaseMTanActivity implements View.OnClickListener, MTanCountDownTimer.MTanCountDownTimerCB {

    private ImageView               ivGoBack    = null;
    private EditText                etPhonenumInput = null;
    private EditText                etSmscode       = null;
    private TextView                tvSendsms       = null;
    private Button                  btnLogin        = null;
    private CheckBox                cbUserAgreement = null;
    private TextView                tvUserAgreementInfo = null;
    /**
     * Counts server-accepted code sends. Login is refused while it is still 0, so a code typed in
     * before any accepted send is never submitted.
     */
    private int                     sendsmsIndex = 0;

    /**
     * Non-null only while a countdown is running. onTimerFinish and onDestroy set it back to null,
     * which lets the next send-code tap create a fresh timer.
     */
    private MTanCountDownTimer      countDownTimer = null;

    /**
     * Holds the styled agreement text built by checkAutoLink, which is also the text the view
     * shows.
     */
    private SpannableStringBuilder  contentStr = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mitan_ui_act_login_layout);
        initUI();
    }

    private void initUI() {
        ivGoBack                = findViewById(R.id.iv_back);
        etPhonenumInput         = findViewById(R.id.login_phone_et);
        etSmscode               = findViewById(R.id.login_pass_et);
        tvSendsms               = findViewById(R.id.sms_send_tv);
        btnLogin                = findViewById(R.id.login_btn);
        cbUserAgreement         = findViewById(R.id.login_user_about);
        tvUserAgreementInfo     = findViewById(R.id.login_user_xieyi_tv);
        // Must come after the findViewById calls, because checkAutoLink reads the text the layout
        // put in this view and replaces it with a styled copy.
        tvUserAgreementInfo.setText(checkAutoLink());
        // A TextView only passes taps on to a ClickableSpan when a link-style movement method is
        // set, so without this the agreement link would not respond.
        tvUserAgreementInfo.setMovementMethod(MyLinkMovementMethod.getInstance());

        ivGoBack.setOnClickListener(this);
        tvSendsms.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        // onClick has no case for this view's id, so taps on the text outside the clickable span
        // fall through to the default branch and do nothing.
        tvUserAgreementInfo.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a countdown that is still running when the screen closes and drops the reference.
        if(countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    public void onClick(View v) {
        // All inputs are read before the switch, so they are read on every click, the back button
        // included.
        String phonenum     = etPhonenumInput.getText().toString();
        String smscode      = etSmscode.getText().toString();
        boolean checked     = cbUserAgreement.isChecked();

        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.login_btn:
                // The checks run in this order: phone, code, agreement box, accepted send. Only
                // the first failing one shows its toast. For example, an empty phone field with an
                // empty code gives only the phone-number message.
                if(!StringUtils.isBlank(phonenum) && ToolsUtils.phonenumValidate(phonenum)) {
                    if(!StringUtils.isBlank(smscode)) {
                        if(checked) {
                            if(sendsmsIndex > 0) {
                                doLogin(phonenum, smscode);
                            }else {
                                ToastUtils.showToast(this, "请先获取验证码");
                            }
                        }else {
                            ToastUtils.showToast(this, "请勾选同意协议");
                        }
                    }else {
                        ToastUtils.showToast(this, "请输入验证码");
                    }
                }else {
                    ToastUtils.showToast(this, "请输入正确的手机号码");
                }
                break;
            case R.id.sms_send_tv:
                // Only blankness is checked here; the phone format check with phonenumValidate
                // happens only at login.
                if(!StringUtils.isBlank(phonenum)) {
                    // Only the creation of the timer is guarded. sendSmscodeRequest below runs on
                    // every tap that reaches this point.
                    if(countDownTimer == null) {
                        // The first argument, 60*1000L = 60000, matches the "60s" label set just
                        // below.
                        countDownTimer = new MTanCountDownTimer(60*1000L, 1L, this);
                        countDownTimer.start();

                        // The label shows 60s at once, and disabling the view blocks further taps
                        // until onTimerFinish enables it again.
                        tvSendsms.setText("60s");
                        tvSendsms.setEnabled(false);
                        tvSendsms.setAlpha(0.7f);
                    }
                    sendSmscodeRequest(phonenum);
                }else {
                    ToastUtils.showToast(this, "请输入正确的手机号码");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onTimerFinish() {
        tvSendsms.setText("获取验证码");
        tvSendsms.setEnabled(true);
        tvSendsms.setAlpha(1.0f);

        // Releasing the timer here is what lets the next send-code tap pass the null check and
        // start a new countdown.
        countDownTimer.cancel();
        countDownTimer = null;
    }

    @Override
    public void onTimerTick(long millisUntilFinished) {
        // Adding 1 rounds the remaining seconds up. For example, 59500 ms gives 59 + 1 = "60s",
        // and 400 ms gives 0 + 1 = "1s", so the label never shows 0s before it resets.
        String sec  = String.valueOf(millisUntilFinished / 1000 + 1);
        String txt  = sec + "s";
        tvSendsms.setText(txt);
    }

    /**
     * Copies the view's current text into a SpannableStringBuilder, colors every 《用户协议》 and 《隐私协议》
     * match, and returns the builder for the view to display.
     */
    private CharSequence checkAutoLink() {

        String contentStr = String.valueOf(tvUserAgreementInfo.getText());

        this.contentStr = new SpannableStringBuilder(contentStr);

        /**创建正则表达式模式*/
        Pattern p = Pattern.compile("《用户协议》");
        /**创建匹配模式匹配对象*/
        Matcher m = p.matcher(this.contentStr);

        int colorIndex  = 0;

        // colorIndex counts the 《用户协议》 matches. Every match is colored, but only the second one
        // (colorIndex 1) becomes clickable. With a single match, no clickable span is added at
        // all.
        while (m.find()) {
            //匹配后获取子串相应位置
            setForgroundColorSpan(this.contentStr, m);
            if(colorIndex == 1) {
                setClickableSpan(this.contentStr, m, "用户协议", "https://www.agreement-host.example/MTan/static/zusragreement.html");
            }
            colorIndex ++;
        }
        // The privacy matches are only colored; none of them get a click handler.
        p = Pattern.compile("《隐私协议》");
        m = p.matcher(this.contentStr);
        while (m.find()) {
            //匹配后获取子串相应位置
            setForgroundColorSpan(this.contentStr, m);
        }
        return this.contentStr;
    }

    /**
     * Covers exactly the matched range. A tap opens the given url with the given title in the
     * in-app web view.
     */
    private void setClickableSpan(SpannableStringBuilder ssb, Matcher m, final String title, final String url) {
        int startIndex = m.start();
        int endIndex = m.end();
        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                gotoUrl(url, title);
                LogUtils.log("TEST -- SPAN ---click ---");
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                // Drawing is overridden so the link shows in the primary color with no underline,
                // instead of the default link styling.
                ds.setUnderlineText(false);
                ds.setColor(ContextCompat.getColor(MTanLoginActivity.this, R.color.colorPrimary));
            }
        }, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * SPAN_EXCLUSIVE_EXCLUSIVE keeps any text inserted at either edge of the match outside the
     * colored range.
     */
    private void setForgroundColorSpan(SpannableStringBuilder ssb, Matcher m) {
        int startIndex = m.start();
        int endIndex = m.end();
        ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * MTanWebViewActivity receives the page through the extras "title" and "url".
     */
    private void gotoUrl(String url, String title) {
        Intent intent = new Intent(this, MTanWebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    /**
     * Opens MTanNavigateAppActivity by class name and finishes this screen, so going back does not
     * return to the login form.
     */
    private void gotoNext() {

        Intent intent = new Intent();
        intent.setClassName(getApplicationContext(), MTanNavigateAppActivity.class.getName());
        startActivity(intent);
        finish();
    }

    /**
     * A send counts as accepted only when eventCode is 1, the reply is non-empty, and its JSON has
     * status 0 and result 0. Every other outcome ends in the failure toast and leaves sendsmsIndex
     * unchanged.
     */
    private void sendSmscodeRequest(final String phonenumber) {
        MTanHttpExecuter.sendSmsRequest(this, phonenumber, "1", null, new PluginHttpListener() {
            @Override
            public void onCompleted(String recvStr, int eventCode, int mode) {
                LogUtils.log("sendSmsRequest -----recvStr: " + recvStr + " ----eventCode:" + eventCode +"--- mode: " + mode);
                if(eventCode == 1 && recvStr != null && recvStr.length() != 0) {
                    JSONObject jsonObject = PluginHttpProtocol.parseResponeToJson(recvStr);
                    if (jsonObject != null) {
                        int status      = jsonObject.optInt("status");
                        int result      = jsonObject.optInt("result");

                        if (status == 0 && result == 0) {
                            sendsmsIndex++;

                            ToastUtils.showToast(MTanLoginActivity.this, "验证码发送成功");
                            // The return skips the failure toast below, which is otherwise reached
                            // from every other branch.
                            return;
                        }
                    }
                }
                ToastUtils.showToast(MTanLoginActivity.this, "验证码发送失败，请重新发送");
            }
        });
    }

    /**
     * Submits the phone number and code. Success is judged only by status 0 and result 0 in the
     * parsed reply.
     */
    private void doLogin(final String phonenumber, final String smscode) {
        MTanHttpExecuter.loginRequest(this, null, phonenumber, smscode, null, "2", new PluginHttpListener() {
            @Override
            public void onCompleted(String recvStr, int eventCode, int mode) {
                LogUtils.log("loginRequest ------ onCompleted recvStr:" + recvStr +",eventCode:"+eventCode+",mode:"+mode);
                // Stays "请求错误" when the reply cannot be parsed into JSON. It is replaced by the
                // server's error text only when JSON was parsed but status or result is non-zero.
                String msgvalue = "请求错误";
                // Unlike sendSmscodeRequest, there is no eventCode or empty-reply check here; a
                // reply that does not parse leaves jObject null and leads to the failure branch.
                JSONObject jObject = PluginHttpProtocol.parseResponeToJson(recvStr);
                if(jObject != null) {
                    int status      = jObject.optInt("status");
                    int result      = jObject.optInt("result");

                    if (status == 0 && result == 0) {
                        String app_userid = jObject.optString("usrid");

                        MTanUserAccountHelper mTanUserAccountHelper = MTanUserAccountHelper.getInstance();
                        mTanUserAccountHelper.setApp_userid(app_userid);
                        mTanUserAccountHelper.setApp_phonenum(phonenumber);

                        // The same usrid and phonenum keys are overwritten on failure further
                        // down, so after each attempt they hold either the new account or empty
                        // strings.
                        SharedPreferences sp = getSharedPreferences("SUBLIME_MITAN_SP_FILE", MODE_PRIVATE);
                        sp.edit().putString("usrid", app_userid).commit();
                        sp.edit().putString("phonenum", phonenumber).commit();

                        // The return keeps the failure toast and the blanking of stored values
                        // below from running after a successful login.
                        requestLatestUserInfo(true);
                        return ;
                    }else {
                        msgvalue = PluginHttpProtocol.parseResponseResultErrorCode(result);
                    }
                }
                ToastUtils.showToast(MTanLoginActivity.this, "登录失败："+msgvalue);
                // Blanks the stored user id and phone number, so an earlier login is no longer
                // held in preferences once a later attempt fails.
                SharedPreferences sp = getSharedPreferences("SUBLIME_MITAN_SP_FILE", MODE_PRIVATE);
                sp.edit().putString("usrid", "").commit();
                sp.edit().putString("phonenum", "").commit();
            }
        });
    }

}
