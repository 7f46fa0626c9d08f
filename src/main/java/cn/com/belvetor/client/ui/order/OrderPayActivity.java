/*
 * Takes payment for a submitted order through one of three channel rows, with ALI_PAY selected
 * first. The pay button asks OrdersApi to create a charge for the order and the chosen channel.
 * For CASH_PAY, a successful call counts as the payment. The other channels hand the returned
 * charge to a payment activity and wait for its answer in onActivityResult. Each successful path
 * ends in paySuccess, which announces the paid order id on EventBus and as a local broadcast,
 * opens the review screen for the order's engineer and closes this one.
 */
package cn.com.belvetor.client.ui.order;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.belvetor.client.R;
import cn.com.belvetor.client.model.EngineerProfile;
import cn.com.belvetor.client.model.PayChannel;
import cn.com.belvetor.client.model.RepairEntity;
import cn.com.belvetor.client.model.event.PayEvent;
import cn.com.belvetor.client.net.OrdersApi;
import cn.com.belvetor.client.net.api.ApiAsyncTask;
import cn.com.belvetor.client.net.api.ApiException;
import cn.com.belvetor.client.ui.base.BaseActivity;
import cn.com.belvetor.client.utils.ToastHelper;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * 订单提交成功
 */
public class OrderPayActivity extends BaseActivity {

    /**
     * Log tag for the payment result details.
     */
    private static final String TAG = OrderPayActivity.class.getSimpleName();

    /**
     * 支付请求代码
     */
    private static final int REQUEST_CODE_PAYMENT = 1;
    private TextView tvOrderNumber;
    private TextView tvPrice;
    private ImageView alipayCheckbox;
    private ImageView wechatCheckbox;
    private ImageView cashCheckbox;
    /**
     * Defaults to ALI_PAY, matching the checked icon set in initView; only the row click handlers
     * change it.
     */
    private PayChannel channel = PayChannel.ALI_PAY;
    private Button btnPay;
    private String orderId;
    private EngineerProfile engineer;
    private ArrayList<RepairEntity> repairEntities;

    /**
     * The repair list supplies the price shown, and the engineer is passed on to the review screen
     * after payment.
     */
    public static void launch(Context context, String orderId,
                              EngineerProfile engineer, ArrayList<RepairEntity> repairEntities) {
        Intent intent = new Intent(context, OrderPayActivity.class);
        intent.putExtra("orderId", orderId);
        intent.putExtra("engineer", engineer);
        intent.putParcelableArrayListExtra("repairEntities", repairEntities);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_pay);
        // Reads the extras before initView and initData, which show the order id and the total
        // built from the repair list.
        onNewIntent(getIntent());
        initView();
        initData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        orderId = intent.getStringExtra("orderId");
        engineer = intent.getParcelableExtra("engineer");
        repairEntities = intent.getParcelableArrayListExtra("repairEntities");
        // Without an order id there is nothing to charge, so the screen closes.
        if (TextUtils.isEmpty(orderId)) finish();
    }

    private void initView() {
        findViewById(R.id.toolbar).findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvOrderNumber = (TextView) findViewById(R.id.tv_order_number);
        tvPrice = (TextView) findViewById(R.id.tv_price);
        btnPay = (Button) findViewById(R.id.btn_pay);
        // The channel stored as each row's tag is what its click handler reads back to know which
        // row was tapped.
        alipayCheckbox = getPayItemCheckbox(R.id.row_alipay, PayChannel.ALI_PAY);
        wechatCheckbox = getPayItemCheckbox(R.id.row_wechat, PayChannel.WEIXIN_PAY);
        cashCheckbox = getPayItemCheckbox(R.id.row_cash, PayChannel.CASH_PAY);
        // The initial checked state mirrors the default channel.
        alipayCheckbox.setImageResource(R.drawable.ic_checked);
        wechatCheckbox.setImageResource(R.drawable.ic_uncheck);
        cashCheckbox.setImageResource(R.drawable.ic_uncheck);
    }

    private void initData() {
        tvOrderNumber.setText(orderId);
        tvPrice.setText(RepairEntity.getTotalPriceSpannable(context, repairEntities));
        btnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toPay();
            }
        });
    }

    private ImageView getPayItemCheckbox(int resId, PayChannel paymentMethod) {
        View view = findViewById(resId);
        // A layout without this row yields null instead of a checkbox.
        if (view == null) return null;
        view.setTag(paymentMethod);
        ImageView imgPay = (ImageView) view.findViewById(R.id.image_pay);
        TextView tvPay = (TextView) view.findViewById(R.id.text_pay);
        imgPay.setImageResource(paymentMethod.iconRes);
        tvPay.setText(paymentMethod.payNameRes);
        // The handler reads the three checkbox fields only when tapped, by which time initView has
        // assigned all of them.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three are cleared first so only the tapped row ends up checked.
                alipayCheckbox.setImageResource(R.drawable.ic_uncheck);
                wechatCheckbox.setImageResource(R.drawable.ic_uncheck);
                cashCheckbox.setImageResource(R.drawable.ic_uncheck);
                PayChannel payMethod = (PayChannel) v.getTag();
                channel = payMethod;
                switch (payMethod) {
                    case ALI_PAY:
                        alipayCheckbox.setImageResource(R.drawable.ic_checked);
                        break;
                    case WEIXIN_PAY:
                        wechatCheckbox.setImageResource(R.drawable.ic_checked);
                        break;
                    case CASH_PAY:
                        cashCheckbox.setImageResource(R.drawable.ic_checked);
                        break;
                }
            }
        });
        // The returned image is this row's checkbox, while clicks are handled on the whole row.
        return (ImageView) view.findViewById(R.id.image_pay_checkbox);
    }

    private void toPay() {
        new ApiAsyncTask<String>(context, "正在获取支付信息……") {
            @Override
            protected String doInBackground() throws ApiException {
                // The channel field is read when the background work runs, so the charge is for
                // the channel chosen at that moment.
                return OrdersApi.getInstance(OrderPayActivity.this).createCharge(orderId, channel.channel);
            }

            @Override
            protected void onPostExecute(String charge) {
                super.onPostExecute(charge);
                // For cash the returned charge is not used; a successful call is taken as the
                // payment itself.
                if (isError()) ToastHelper.makeText(OrderPayActivity.this, message);
                else if (channel == PayChannel.CASH_PAY) paySuccess();
                else startPay(charge);
            }
        }.execute();
    }

    /**
     * The payment screen is addressed by class name inside this app's own package, so a package p
     * gives p.wxapi.WXPayEntryActivity, and it receives the charge under a fixed extra key.
     */
    private void startPay(String charge) {
        Intent intent = new Intent();
        String packageName = getPackageName();
        ComponentName componentName =
                new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity");
        intent.setComponent(componentName);
        intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", charge);
        // REQUEST_CODE_PAYMENT lets onActivityResult pick out the answer to this request.
        startActivityForResult(intent, REQUEST_CODE_PAYMENT);
    }

    private void paySuccess() {
        // Both the EventBus event and the local broadcast carry the paid order id.
        EventBus.getDefault().post(new PayEvent(orderId));
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("cn.com.belvetor.client.action.pay_success")
                .putExtra("cn.com.belvetor.client.extra.order_id", orderId));
        // The review screen is opened before this one closes, so the user goes straight on to
        // rating the engineer.
        OrderCommentActivity.launch(this, orderId, engineer);
        finish();
    }

    /**
     * pay_result 为 success 时支付成功
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for the payment request is read; a cancelled or other result changes
        // nothing here.
        if (requestCode == REQUEST_CODE_PAYMENT && resultCode == RESULT_OK) {
            String result = data.getExtras().getString("pay_result");
            String errorMsg = data.getExtras().getString("error_msg");
            String extraMsg = data.getExtras().getString("extra_msg");
            Log.d(TAG, "result: " + result);
            Log.d(TAG, "errorMsg: " + errorMsg);
            Log.d(TAG, "extraMsg: " + extraMsg);
            // isEmpty also guards against a null result before equals; anything but success shows
            // the returned error message.
            if (!TextUtils.isEmpty(result) && result.equals("success")) paySuccess();
            else ToastHelper.makeText(this, errorMsg);
        }
    }
}
