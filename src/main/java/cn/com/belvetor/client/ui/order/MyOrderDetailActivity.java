/*
 * Shows one order's details, fetched by OrderDetailTask for the id passed in the launch intent.
 * Each load covers the content with a progress bar. refreshView then fills the status, time,
 * number, address, engineer, price breakdown and action button from the reply. The order's state
 * code picks the button's label and whether pull-to-refresh may start another load, and
 * isRefreshing stops a pull from starting a second load while one is running. A local pay-success
 * broadcast for this order closes the screen.
 */
package cn.com.belvetor.client.ui.order;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.belvetor.client.R;
import cn.com.belvetor.client.net.api.ApiException;
import cn.com.belvetor.client.api.OrderApi;
import cn.com.belvetor.client.model.EngineerProfile;
import cn.com.belvetor.client.model.OrderEntity;
import cn.com.belvetor.client.model.RepairEntity;
import cn.com.belvetor.client.ui.user.EngineerProfileActivity;
import cn.com.belvetor.client.utils.ProgressBarHelper;
import cn.com.belvetor.client.utils.TimeHelper;
import cn.com.belvetor.client.utils.ToastHelper;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

public class MyOrderDetailActivity extends AppCompatActivity {
    private SwipeRefreshLayout swipeRefreshLayout;
    private View view_content;
    private ProgressBar progressBar;
    private TextView text_status;
    private TextView text_time;
    private TextView text_number;
    private TextView text_address;
    private TextView text_engineer;
    private TextView text_engineer_number;
    private TextView text_total_price_integer;
    private TextView text_total_price_decimal;
    private LinearLayout ll_price_container;
    private Button btn_order;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver localBroadcastReceiver;

    /**
     * Set from the intent in onNewIntent and read by each load and by the pay button.
     */
    private String orderId;
    private DisplayImageOptions displayAvatarOptions;

    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * True from a task's onPreExecute to its onPostExecute; a pull during that window is cancelled
     * instead of starting a second load.
     */
    private boolean isRefreshing = false;
    /**
     * Stays false until a loaded order has one of the four state codes listed in refreshView, so
     * pulling does nothing before the first successful load.
     */
    private boolean canRefresh = false;
    private Handler handler = new Handler();

    public static void launch(Context context, String orderId) {
        Intent intent = new Intent(context, MyOrderDetailActivity.class);
        intent.putExtra("orderId", orderId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_order_detail);
        // Reads orderId before the first task is queued at the end of onCreate; an empty id calls
        // finish.
        onNewIntent(getIntent());
        registerLocalBroadcast();
        initView();
        // Built before the task is queued, so it exists when refreshView loads an avatar. A corner
        // radius of 1000 is far larger than an avatar, giving fully rounded corners. RGB_565 uses
        // two bytes per pixel and has no alpha, and an empty URI or a failed load shows the
        // default avatar.
        displayAvatarOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(1000))
                .showImageForEmptyUri(R.drawable.default_avatar)
                .showImageOnFail(R.drawable.default_avatar)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.NONE)
                .build();
        setupActionBar();
        new OrderDetailTask().execute();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        orderId = intent.getStringExtra("orderId");
        if (TextUtils.isEmpty(orderId)) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any delayed load still queued so no task starts after the screen is destroyed.
        handler.removeCallbacksAndMessages(null);
        unregisterLocalBroadcast();
    }

    private void initView() {
        view_content = findViewById(R.id.view_content);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        text_status = (TextView) findViewById(R.id.text_status);
        text_time = (TextView) findViewById(R.id.text_time);
        text_number = (TextView) findViewById(R.id.text_number);
        text_address = (TextView) findViewById(R.id.text_address);
        text_engineer = (TextView) findViewById(R.id.text_engineer);
        text_engineer_number = (TextView) findViewById(R.id.text_engineer_number);
        text_total_price_integer = (TextView) findViewById(R.id.text_total_price_integer);
        text_total_price_decimal = (TextView) findViewById(R.id.text_total_price_decimal);
        ll_price_container = (LinearLayout) findViewById(R.id.ll_price_container);
        btn_order = (Button) findViewById(R.id.btn_order);
        // Starts with content shown and the progress bar hidden; each OrderDetailTask swaps them
        // while it runs.
        view_content.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.theme_accent));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The load starts 300 ms after the gesture; when refreshing is not allowed or a
                // load is running, the spinner the gesture started is stopped at once.
                if (canRefresh && !isRefreshing) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new OrderDetailTask().execute();
                        }
                    }, 300);
                } else {
                    MyOrderDetailActivity.this.swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    private void refreshView(final OrderEntity order) {
        // Expects a non-null order; onPostExecute passes only an order it received.
        text_status.setText(order.getOrderStatusString());
        text_time.setText(TimeHelper.parseToYYYYMMDDHHMM(order.getCreateTime()));
        text_number.setText(order.getOrderId());
        text_address.setText(order.getAddress());

        // 支付按钮
        switch (order.state) {
            case "wp":
                btn_order.setText(R.string.action_pay_confirm);
                btn_order.setEnabled(true);
                break;
            case "oc":
                btn_order.setText(R.string.action_order_finished);
                btn_order.setEnabled(false);
                break;
            case "cc":
                findViewById(R.id.ll_order_btn).setVisibility(View.GONE);
                break;
            default:
                btn_order.setText(String.format(getResources().getString(R.string.action_order_state), order.getOrderStatusString()));
                btn_order.setEnabled(false);
                break;
        }

        // 刷新设置
        switch (order.state) {
            case "ea":
            case "rf":
            case "rs":
            case "wa":
                canRefresh = true;
                break;
            default:
                canRefresh = false;
                break;
        }

        // 支付按钮响应
        btn_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderPayActivity.launch(MyOrderDetailActivity.this, orderId,
                        order.getEngineerProfile(), order.getRepairItems());
            }
        });

        // With no engineer, the name, number, click handler and avatar from an earlier load stay
        // as they were.
        final EngineerProfile engineer = order.getEngineerProfile();
        if (engineer != null) {
            text_engineer.setText(engineer.getNickname());
            text_engineer_number.setText(String.format(getResources().getString(R.string.prompt_engineer_number),
                    engineer.getJobNumber()));

            findViewById(R.id.ll_engineer).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EngineerProfileActivity.launch(MyOrderDetailActivity.this, engineer.getEngineerId());
                }
            });
        }

        if (engineer != null) {
            ImageView image_avatar = (ImageView) findViewById(R.id.image_avatar);
            if (!TextUtils.isEmpty(engineer.getAvatar())) {
                // An empty avatar URL skips the loader and sets the default image directly.
                imageLoader.displayImage(engineer.getAvatar(), image_avatar, displayAvatarOptions);

            } else {
                image_avatar.setImageResource(R.drawable.default_avatar);
            }
        }
        // Both read the same repair list: one sums the total, the other builds a row per item.
        initTotalPrice(order.getRepairItems());
        initServices(order.getRepairItems());
    }

    private void initTotalPrice(ArrayList<RepairEntity> serviceItemEntities) {
        // The total comes back as text and is split at a literal dot, escaped because split takes
        // a regex. For example, "123.45" shows "123." and "45" in two views. A total without
        // exactly one dot leaves both views unchanged but still shows the price block. An empty
        // total hides the block with INVISIBLE, which keeps its space.
        String totalPrice = RepairEntity.getRepairTotalPrice(serviceItemEntities);
        if (!TextUtils.isEmpty(totalPrice)) {
            String[] prices = totalPrice.split("\\.");
            if (prices.length == 2) {
                text_total_price_integer.setText(String.format("%s.", prices[0]));
                text_total_price_decimal.setText(prices[1]);
            }
            findViewById(R.id.ll_price).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ll_price).setVisibility(View.INVISIBLE);
        }
    }

    private void initServices(ArrayList<RepairEntity> serviceItemEntities) {
        // Cleared first so each reload rebuilds the rows instead of adding to the previous ones; a
        // null or empty list leaves the container empty.
        ll_price_container.removeAllViews();
        if (serviceItemEntities != null && serviceItemEntities.size() > 0) {
            for (int i = 0; i < serviceItemEntities.size(); i++) {
                ll_price_container.addView(getServiceView(ll_price_container, serviceItemEntities.get(i)));
            }
        }
    }

    private View getServiceView(ViewGroup parent, RepairEntity repairEntity) {
        // Inflated against the parent for its layout params but not attached; initServices adds
        // it.
        View view = LayoutInflater.from(this).inflate(R.layout.row_my_order_detail, parent, false);
        TextView text_price_name = (TextView) view.findViewById(R.id.text_price_name);
        TextView text_price = (TextView) view.findViewById(R.id.text_price);
        TextView text_count = (TextView) view.findViewById(R.id.text_count);

        text_price_name.setText(repairEntity.getCategoryLabel());
        // Two decimal places, so 8.5 shows as 8.50.
        text_price.setText(String.format("%.2f", repairEntity.getPrice()));
        text_count.setText(String.format(
                getResources().getString(R.string.prompt_repair_count_symbol),
                repairEntity.getCount()));
        // A count of 1 or less is hidden with INVISIBLE, which keeps its space in the row.
        text_count.setVisibility(repairEntity.getCount() <= 1 ? View.INVISIBLE : View.VISIBLE);

        return view;
    }

    /**
     * One fetch of the current orderId; loads from onCreate and from pull-to-refresh both go
     * through it.
     */
    private class OrderDetailTask extends AsyncTask<Void, Void, OrderEntity> {
        private String message = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressBarHelper.showProgress(MyOrderDetailActivity.this, view_content, progressBar, true);
            isRefreshing = true;
            // The swipe spinner is stopped because the progress bar shows the load instead.
            swipeRefreshLayout.setRefreshing(false);
        }

        @Override
        protected OrderEntity doInBackground(Void... voids) {
            OrderEntity orderDetail;
            try {
                orderDetail = OrderApi.getInstance(MyOrderDetailActivity.this).getOrderDetail(orderId);
            } catch (ApiException e) {
                e.printStackTrace();
                // A non-empty message, or a null order, selects the toast branch in onPostExecute.
                message = e.getMessage();
                orderDetail = null;
            }
            return orderDetail;
        }

        @Override
        protected void onPostExecute(OrderEntity order) {
            super.onPostExecute(order);
            ProgressBarHelper.showProgress(MyOrderDetailActivity.this, view_content, progressBar, false);
            isRefreshing = false;

            // An error, or a reply without an order, leaves the previous content on screen and
            // shows only the message.
            if (!TextUtils.isEmpty(message) || order == null) {
                ToastHelper.makeText(MyOrderDetailActivity.this, message);
            } else {
                refreshView(order);
            }
        }
    }

    /**
     * Listens on the app-local bus for the pay-success action. The orderId local in onReceive
     * shadows the field, so the field is reached through MyOrderDetailActivity.this.
     */
    private void registerLocalBroadcast() {
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.com.belvetor.client.action.pay_success");
        localBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                switch (action) {
                    case "cn.com.belvetor.client.action.pay_success":
                        // 当前订单支付成功，关闭详情页
                        String orderId = intent.getStringExtra("cn.com.belvetor.client.extra.order_id");
                        if (orderId.equals(MyOrderDetailActivity.this.orderId)) {
                            finish();
                        }
                        break;
                }
            }
        };
        localBroadcastManager.registerReceiver(localBroadcastReceiver, filter);
    }

    private void unregisterLocalBroadcast() {
        if (localBroadcastManager != null)
            localBroadcastManager.unregisterReceiver(localBroadcastReceiver);
        localBroadcastManager = null;
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up returns to the order list explicitly and closes this screen.
                MyOrderActivity.launch(this);
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}
