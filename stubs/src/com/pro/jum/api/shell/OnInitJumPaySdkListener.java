// Stand-in for the JumPay payment SDK (com.pro.jum.api.shell): not served by any registry here; answers unpaid unless a test sets it to pay.
package com.pro.jum.api.shell;

public interface OnInitJumPaySdkListener {
    void initSuccess(String code, String msg);

    void initError(String code, String msg);
}
