package com.selvirel.carmayor.view.product;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.selvirel.carmayor.util.PayResult;
import com.selvirel.carmayor.util.T;

/**
 * Runs the Alipay payment for the order string passed in the "data" extra. The outcome is reported
 * as a toast on the main thread: at once if the activity is resumed when pay() returns, else on the
 * next onResume.
 */
public class ProductPayActivity extends Activity {

    private boolean mClose;
    private boolean mResumed;
    protected String resultInfo;
    protected String resultStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // pay() blocks until the payment flow returns, so it runs off the main thread.
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(ProductPayActivity.this);
                String result = alipay.pay(getIntent().getStringExtra("data"));
                final PayResult payResult = new PayResult(result);
                // The fields and the flag are set on the main thread, where they are read.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProductPayActivity.this.resultInfo = payResult.getResult();

                        ProductPayActivity.this.resultStatus = payResult.getResultStatus();
                        // showResult reports only after this flag is set, and then clears it.
                        mClose = true;
                        if (mResumed) {
                            showResult();
                        }
                    }
                });
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    @Override
    public void onResume(){
        super.onResume();
        mResumed = true;
        showResult();
    }

    @Override
    protected void onPause() {
        mResumed = false;
        super.onPause();
    }

    private void showResult() {
        if(mClose) {
            // Status "9000" is treated as success, "6001" (the user's cancel) as cancel, and anything
            // else as failure.
            if (TextUtils.equals(resultStatus, "9000")) {
                T.showShort(this, "支付成功");

                // extract the trade number from the pay result
                int indexStart = resultInfo.indexOf("&trade_no=");
                int indexEnd = resultInfo.lastIndexOf("&");
                String trade_no = resultInfo.substring(indexStart + "&trade_no=".length(), indexEnd);
            } else if(TextUtils.equals(resultStatus, "6001")){
                T.showShort(this, "取消支付");
            } else {
                T.showShort(this, "支付失败");
            }
            // Cleared so the same result is reported only once.
            mClose = false;
        }
    }
}
