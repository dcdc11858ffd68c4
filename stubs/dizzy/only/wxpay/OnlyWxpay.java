/*
 * Billing stand-in for the WeChat Pay helper dizzy.only.wxpay, which no registry serves. It takes no
 * payment: every pay() answers unpaid through onError. Only a test's own call to setPaid(true) makes
 * it answer paid.
 */
package dizzy.only.wxpay;

import android.app.Activity;

public class OnlyWxpay {

    private static final OnlyWxpay INSTANCE = new OnlyWxpay();
    private boolean paid;

    public static OnlyWxpay getInstance() {
        return INSTANCE;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public void pay(Activity activity, String appId, String json, OnWxpayListener listener) {
        if (paid) {
            listener.onSuccess();
        } else {
            listener.onError("微信支付不可用，未付款");
        }
    }

    public interface OnWxpayListener {
        void onSuccess();

        void onError(String msg);

        void onCancel();
    }
}
