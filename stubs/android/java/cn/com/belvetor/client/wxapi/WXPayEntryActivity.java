/*
 * Stand-in for the payment SDK (Ping++ with its WeChat entry activity), which is not served here and whose
 * payment channels cannot be reached: takes the charge and answers at once that it was not paid.
 */
package cn.com.belvetor.client.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class WXPayEntryActivity extends Activity {

    /**
     * Set by tests only, to make the stand-in answer this pay_result (e.g. "success"); null answers "fail".
     */
    public static String testPayResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        data.putExtra("pay_result", testPayResult == null ? "fail" : testPayResult);
        data.putExtra("error_msg", "无法连接支付渠道");
        data.putExtra("extra_msg", "channel_returns_fail");
        setResult(RESULT_OK, data);
        finish();
    }
}
