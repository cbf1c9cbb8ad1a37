// Stand-in for the JumPay payment SDK (com.pro.jum.api.shell): not served by any registry here; answers unpaid unless a test sets it to pay.
package com.pro.jum.api.shell;

public interface OnPaymentJumPaySdkListener {
    void paymentSuccess(String code, String msg);

    void paymentError(String code, String msg);
}
