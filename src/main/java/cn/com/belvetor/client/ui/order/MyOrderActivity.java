/*
 * Shows a paged list of orders fetched through OrderApi, with pull-to-refresh at the top and
 * load-more at the bottom. Every load runs LoadMyOrderTask, which reads the shared page counter.
 * Page 1 replaces the list, and a higher page appends to it. Load-more marks itself with a null
 * placeholder at the end of the orders list, and that placeholder must be removed before new rows
 * are added. A local pay-success broadcast updates the matching order's state while the screen is
 * open.
 */
package cn.com.belvetor.client.ui.order;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;

import cn.com.belvetor.client.R;
import cn.com.belvetor.client.net.api.ApiException;
import cn.com.belvetor.client.api.OrderApi;
import cn.com.belvetor.client.model.OrderEntity;
import cn.com.belvetor.client.ui.adapter.MyOrderAdapter;
import cn.com.belvetor.client.ui.main.MainActivity;
import cn.com.belvetor.client.utils.ToastHelper;

import java.util.ArrayList;
import java.util.List;

public class MyOrderActivity extends AppCompatActivity {
    private SwipeRefreshLayout swipeRefreshLayout;

    private MyOrderAdapter myOrderAdapter;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver localBroadcastReceiver;
    /**
     * Replaced as a whole on refresh and grown in place on load-more, where a trailing null stands
     * for the loading row while a page is in flight.
     */
    private List<OrderEntity> orders = new ArrayList<>();

    /**
     * Next page to request. After the first page loads it is 2, so the next load-more asks for
     * page 2. An empty reply leaves it at 2, so a later load-more asks for page 2 again.
     */
    private int page = 1;
    private Handler handler = new Handler();

    public static void launch(Context context) {
        Intent intent = new Intent(context, MyOrderActivity.class);
        context.startActivity(intent);
    }

    /**
     * Set only through setRefreshFeedback; while true, a further pull neither resets page nor
     * queues another load.
     */
    private boolean isRefreshing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_order);
        registerLocalBroadcast();
        initView();
        setupActionBar();
        loadMyOrders();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels any delayed load still queued, so no task starts after the screen is gone.
        handler.removeCallbacksAndMessages(null);
        unregisterLocalBroadcast();
    }

    private void initView() {
        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.list);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        myOrderAdapter = new MyOrderAdapter(mRecyclerView);
        myOrderAdapter.setOnLoadMoreListener(onLoadMoreListener);
        mRecyclerView.setAdapter(myOrderAdapter);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.theme_accent));
        // The spinner is shown before the first load finishes. It is cleared in
        // onRefreshOrdersCompleted, or by LoadMyOrderTask when that load fails.
        swipeRefreshLayout.setRefreshing(true);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!isRefreshing) {
                    // Back to the first page so the reply replaces the list instead of being
                    // appended to it.
                    page = 1;
                    setRefreshFeedback(true);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadMyOrders();
                        }
                    }, 300);
                }
            }
        });
    }

    private void loadMyOrders() {
        new LoadMyOrderTask().execute();
    }

    /**
     * 刷新订单完成
     */
    private void onRefreshOrdersCompleted(List<OrderEntity> refreshedOrders) {
        setRefreshFeedback(false);
        orders = refreshedOrders;
        myOrderAdapter.setOrderEntities(orders);
    }

    /**
     * 载入更多订单完成
     */
    private void onLoadMoreOrdersCompleted(List<OrderEntity> pagedOrders) {
        // Removes the trailing placeholder first; appending before this would leave the null
        // mid-list, and the later remove-last would drop a real order.
        setLoadMoreFeedback(false);

        if (pagedOrders != null) {
            for (OrderEntity order : pagedOrders) {
                // Orders already shown are skipped, so a page that overlaps the list adds only new
                // entries, each announced at its own index.
                if (!orders.contains(order)) {
                    orders.add(order);
                    myOrderAdapter.notifyItemInserted(orders.size() - 1);
                }
            }
        }
    }

    /**
     * Called by the adapter at the end of the list; page is not touched here, so the task fetches
     * whatever page the last successful load left.
     */
    private MyOrderAdapter.LoadMoreListener onLoadMoreListener = new MyOrderAdapter.LoadMoreListener() {
        @Override
        public void onLoadMore() {
            setLoadMoreFeedback(true);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadMyOrders();
                }
            }, 300);
        }
    };

    private void setRefreshFeedback(boolean isRefreshing) {
        swipeRefreshLayout.setRefreshing(isRefreshing);
        this.isRefreshing = isRefreshing;
    }

    private void setLoadMoreFeedback(boolean isLoading) {
        if (isLoading) {
            // With 10 orders the null goes in at index 10, making 11 entries.
            orders.add(null);
            myOrderAdapter.notifyItemInserted(orders.size() - 1);
        } else {
            // Assumes the placeholder is still last: with 11 entries the null at index 10 is
            // removed, and the new size, 10, is the index it had. setLoaded lets the adapter
            // trigger load-more again.
            orders.remove(orders.size() - 1);
            myOrderAdapter.notifyItemRemoved(orders.size());
            myOrderAdapter.setLoaded();
        }
    }

    /**
     * Fetches one page off the main thread; onPostExecute treats page 1 as a refresh and any
     * higher page as load-more.
     */
    private class LoadMyOrderTask extends AsyncTask<Void, Void, List<OrderEntity>> {
        private String message;

        @Override
        protected List<OrderEntity> doInBackground(Void... params) {
            List<OrderEntity> orderList;
            try {
                orderList = OrderApi.getInstance(MyOrderActivity.this).getOrderList(page);
            } catch (ApiException e) {
                e.printStackTrace();
                // Failure is signalled by a non-empty message, which is what onPostExecute checks,
                // not by the null list.
                message = e.getMessage();
                orderList = null;
            }

            return orderList;
        }

        @Override
        protected void onPostExecute(List<OrderEntity> orders) {
            super.onPostExecute(orders);

            // On an API error the message is shown and the refresh spinner or the load-more
            // placeholder is cleared; the list and page are left as they are.
            if (!TextUtils.isEmpty(message)) {
                ToastHelper.makeText(MyOrderActivity.this, message);
                if (page == 1) {
                    setRefreshFeedback(false);
                } else {
                    setLoadMoreFeedback(false);
                }
            } else {
                if (page == 1) {
                    onRefreshOrdersCompleted(orders);
                } else {
                    onLoadMoreOrdersCompleted(orders);
                }

                // 有数据返回时才翻到下一页
                if (orders != null && orders.size() > 0) {
                    page++;
                }
            }
        }
    }

    /**
     * Passes the order id carried by a pay-success broadcast to the adapter so that row shows the
     * paid state.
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
                        String orderId = intent.getStringExtra("cn.com.belvetor.client.extra.order_id");
                        myOrderAdapter.updateOrderStatePaySuccess(orderId);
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
                // Up opens MainActivity explicitly and closes this screen instead of using the
                // default up handling.
                MainActivity.launch(this);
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
