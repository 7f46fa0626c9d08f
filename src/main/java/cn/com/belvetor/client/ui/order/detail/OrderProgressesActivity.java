/*
 * Shows the progress history of one order as a pull-to-refresh timeline. The order id arrives as
 * the "orderId" extra set by launch. onCreate reads it through onNewIntent, then builds the
 * adapter and starts the first load; each swipe refresh loads again. Each load replaces the whole
 * list, and a failed load shows a toast and keeps the current rows. The adapter draws the first
 * entry in the primary text color and hides the connector line above the first row and below the
 * last.
 */
package cn.com.belvetor.client.ui.order.detail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.belvetor.client.R;
import cn.com.belvetor.client.model.OrderProgressEntity;
import cn.com.belvetor.client.net.OrdersApi;
import cn.com.belvetor.client.net.api.ApiAsyncTask;
import cn.com.belvetor.client.net.api.ApiException;
import cn.com.belvetor.client.ui.base.BaseActivity;
import cn.com.belvetor.client.utils.TimeHelper;
import cn.com.belvetor.client.utils.ToastHelper;

import com.malinskiy.superrecyclerview.SuperRecyclerView;

import java.util.List;

public class OrderProgressesActivity extends BaseActivity {

    private String orderId;
    private SuperRecyclerView recyclerView;
    private ProgressesAdapter adapter;

    /**
     * The extra key here must match the key read in onNewIntent.
     */
    public static void launch(Context context, String orderId) {
        Intent intent = new Intent(context, OrderProgressesActivity.class);
        intent.putExtra("orderId", orderId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reuses the orders list layout, which provides the SuperRecyclerView with id list.
        setContentView(R.layout.fragment_orders);
        setupActionBar();
        // Called directly so orderId is set before loadProgresses runs below.
        onNewIntent(getIntent());

        adapter = new ProgressesAdapter();

        recyclerView = (SuperRecyclerView) findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        recyclerView.setRefreshingColorResources(R.color.colorPrimary, R.color.colorAccent, R.color.red_normal, R.color.purple_c11);
        recyclerView.setAdapter(adapter);
        recyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadProgresses();
            }
        });

        loadProgresses();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later intents only replace orderId; the new id is used by the next load.
        orderId = intent.getStringExtra("orderId");
    }

    private void loadProgresses() {

        new ApiAsyncTask<List<OrderProgressEntity>>() {

            @Override
            protected List<OrderProgressEntity> doInBackground() throws ApiException {
                // orderId is read when the request runs, so a refresh uses the current value.
                return OrdersApi.getInstance(context).progresses(orderId);
            }

            @Override
            protected void onPostExecute(List<OrderProgressEntity> progressEntities) {
                super.onPostExecute(progressEntities);
                // The spinner stops on success and on error before the result is checked.
                recyclerView.setRefreshing(false);
                if (isError()) {
                    ToastHelper.makeText(context, message);
                } else {
                    adapter.setOrderProgressEntities(progressEntities);
                }
            }

        }.execute();
    }

    /**
     * 返回按钮
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        // The home (up) button closes the activity and reports the item as handled; any other item
        // goes to the superclass.
        if (id == android.R.id.home) {
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    private class ProgressesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<OrderProgressEntity> orderProgressEntities;

        public void setOrderProgressEntities(List<OrderProgressEntity> orderProgressEntities) {
            this.orderProgressEntities = orderProgressEntities;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_order_progresses, parent, false);

            return new ProgressViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindProgressView(holder, position);
        }

        private void bindProgressView(RecyclerView.ViewHolder viewHolder, int position) {

            final OrderProgressEntity entity = orderProgressEntities.get(position);
            final ProgressViewHolder holder = (ProgressViewHolder) viewHolder;

            holder.tvProgressesLabel.setText(entity.description);
            holder.tvProgressesTime.setText(TimeHelper.parseToYYYYMMDDHHMM(entity.updateTime));
            // Only position 0 gets the primary text color; with three entries the first is primary
            // and the other two are secondary.
            holder.tvProgressesLabel.setTextColor(ContextCompat.getColor(context,
                    position == 0 ? R.color.primary_text_color : R.color.secondary_text_color));
            // With three rows, row 0 hides its top line, row 2 hides its bottom line and row 1
            // shows both; a single row hides both.
            holder.lineTop.setVisibility(isFirstItem(position) ? View.INVISIBLE : View.VISIBLE);
            holder.lineBottom.setVisibility(isLastItem(position) ? View.INVISIBLE : View.VISIBLE);

        }

        private boolean isFirstItem(int position) {
            // Also true when the list is empty, though no row is bound in that case.
            return getItemCount() == 0 || position == 0;
        }

        private boolean isLastItem(int position) {
            return getItemCount() == 0 || position == (getItemCount() - 1);
        }

        @Override
        public int getItemCount() {
            // A null list, before the first successful load, gives zero rows.
            return orderProgressEntities == null ? 0 : orderProgressEntities.size();
        }

        private class ProgressViewHolder extends RecyclerView.ViewHolder {

            public View lineTop;
            public View lineBottom;
            public TextView tvProgressesLabel;
            public TextView tvProgressesTime;

            public ProgressViewHolder(View itemView) {
                super(itemView);
                lineTop = itemView.findViewById(R.id.line_top);
                lineBottom = itemView.findViewById(R.id.line_bottom);
                tvProgressesLabel = (TextView) itemView.findViewById(R.id.tv_progresses_label);
                tvProgressesTime = (TextView) itemView.findViewById(R.id.tv_progresses_time);
            }
        }
    }


}
