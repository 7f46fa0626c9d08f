/*
 * Stand-in for the payment SDK (Ping++ with its WeChat entry activity), which is not served here and whose
 * payment channels cannot be reached: takes the charge and answers at once that it was not paid.
 */
package cn.com.belvetor.client.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class WXPayEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        data.putExtra("pay_result", "fail");
        data.putExtra("error_msg", "无法连接支付渠道");
        data.putExtra("extra_msg", "channel_returns_fail");
        setResult(RESULT_OK, data);
        finish();
    }
}
