package cn.com.belvetor.client.ui.order.detail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import cn.com.belvetor.client.R;
import cn.com.belvetor.client.model.OrderEntity;
import cn.com.belvetor.client.model.OrderState;
import cn.com.belvetor.client.model.event.CancelEvent;
import cn.com.belvetor.client.net.OrdersApi;
import cn.com.belvetor.client.net.api.ApiAsyncTask;
import cn.com.belvetor.client.net.api.ApiException;
import cn.com.belvetor.client.ui.base.BaseActivity;
import cn.com.belvetor.client.ui.order.OrderCommentActivity;
import cn.com.belvetor.client.ui.order.OrderPayActivity;
import cn.com.belvetor.client.utils.ToastHelper;

import org.greenrobot.eventbus.EventBus;

/**
 * 订单详情
 */
public class OrderDetailActivity extends BaseActivity {

    private String orderId;
    private OrderContentController contentController;
    private Button btnPay;
    private Button btnComment;
    private Button btnCancel;

    public static void launch(Context context, String orderId) {
        Intent intent = new Intent(context, OrderDetailActivity.class);
        intent.putExtra("orderId", orderId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        onNewIntent(getIntent());
        setupActionBar();

        contentController = new OrderContentController(context, findViewById(R.id.view_order_content));
        btnPay = (Button) findViewById(R.id.btn_pay);
        btnComment = (Button) findViewById(R.id.btn_comment);
        btnCancel = (Button) findViewById(R.id.btn_cancel_order);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        orderId = intent.getStringExtra("orderId");
        if (TextUtils.isEmpty(orderId)) finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 付款、评价后返回时重新加载
        loadOrder();
    }

    private void loadOrder() {
        new ApiAsyncTask<OrderEntity>(context, "正在加载订单……") {
            @Override
            protected OrderEntity doInBackground() throws ApiException {
                return OrdersApi.getInstance(OrderDetailActivity.this.context).detail(orderId);
            }

            @Override
            protected void onPostExecute(OrderEntity order) {
                super.onPostExecute(order);
                if (isError()) {
                    ToastHelper.makeText(OrderDetailActivity.this.context, message);
                } else {
                    contentController.setOrder(order);
                    setupButtons(order);
                }
            }
        }.execute();
    }

    /**
     * 等待付款可付款，支付完成可评价，工程师开始服务前可取消。
     */
    private void setupButtons(final OrderEntity order) {
        boolean canPay = OrderState.WP.code.equals(order.state);
        boolean canComment = OrderState.OC.code.equals(order.state);
        boolean canCancel = OrderState.WA.code.equals(order.state)
                || OrderState.OG.code.equals(order.state)
                || OrderState.EA.code.equals(order.state);
        btnPay.setVisibility(canPay ? View.VISIBLE : View.GONE);
        btnComment.setVisibility(canComment ? View.VISIBLE : View.GONE);
        btnCancel.setVisibility(canCancel ? View.VISIBLE : View.GONE);

        btnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderPayActivity.launch(context, order.orderId, order.engineerProfile, order.repairItems);
            }
        });
        btnComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderCommentActivity.launch(context, order.orderId, order.engineerProfile);
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelOrder();
            }
        });
    }

    private void cancelOrder() {
        new ApiAsyncTask<Void>(context, "正在取消订单……") {
            @Override
            protected Void doInBackground() throws ApiException {
                OrdersApi.getInstance(OrderDetailActivity.this.context).cancelOrder(orderId);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (isError()) {
                    ToastHelper.makeText(OrderDetailActivity.this.context, message);
                } else {
                    ToastHelper.makeText(OrderDetailActivity.this.context, "订单已取消！");
                    EventBus.getDefault().post(new CancelEvent(orderId));
                    loadOrder();
                }
            }
        }.execute();
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_activity_order_detail);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
