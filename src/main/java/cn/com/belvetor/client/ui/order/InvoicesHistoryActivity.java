/*
 * Shows the user's invoice history as a paged list that loads a page from InvoicesApi when opened,
 * on pull-to-refresh and when the list scrolls near its end. The inner adapter owns both the rows
 * and the paging state: getPage advances its page counter before each request, and the result for
 * page 1 replaces the rows while later pages are appended. A failed request or an empty later page
 * steps the counter back. An empty later page also marks the end, after which scrolling to the end
 * only hides the loading indicator. A refresh resets the counter so the next request asks for page
 * 1 again.
 */
package cn.com.belvetor.client.ui.order;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import cn.com.belvetor.client.model.InvoiceEntity;
import cn.com.belvetor.client.net.InvoicesApi;
import cn.com.belvetor.client.net.api.ApiAsyncTask;
import cn.com.belvetor.client.net.api.ApiException;
import cn.com.belvetor.client.ui.base.BaseActivity;
import cn.com.belvetor.client.utils.PaddingItemDecoration;
import cn.com.belvetor.client.utils.TimeHelper;
import cn.com.belvetor.client.utils.ToastHelper;

import com.malinskiy.superrecyclerview.OnMoreListener;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 开票记录
 */
public class InvoicesHistoryActivity extends BaseActivity {

    /**
     * Created in initView before the first load, since loadInvoicesHistory reads its page counter.
     */
    private InvoicesAdapter adapter;
    private SuperRecyclerView recyclerView;

    /**
     * Starts this screen from any context; it takes no extras.
     */
    public static void launch(Context context) {
        context.startActivity(new Intent(context, InvoicesHistoryActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_orders);
        // The views and adapter must exist before the first request, which calls adapter.getPage
        // and later touches recyclerView.
        initView();
        loadInvoicesHistory();
        setupActionBar();
    }

    private void initView() {
        adapter = new InvoicesAdapter();
        recyclerView = (SuperRecyclerView) findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new PaddingItemDecoration());
        recyclerView.setRefreshingColorResources(
                R.color.colorPrimary,
                R.color.colorAccent,
                R.color.red_normal,
                R.color.purple_c11);
        recyclerView.setAdapter(adapter);
        recyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting first makes the following getPage return 1, so the fresh rows replace
                // the old list instead of being appended.
                adapter.toRefresh();
                loadInvoicesHistory();
            }
        });
        recyclerView.setupMoreListener(new OnMoreListener() {
            @Override
            public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
                // Once a later page comes back empty, hasNextPage stays false until a refresh, so
                // further end-of-list events just stop the spinner.
                if (adapter.hasNextPage()) loadInvoicesHistory();
                else recyclerView.hideMoreProgress();
            }
        }, 1);
    }

    private void loadInvoicesHistory() {
        // The page is taken on the main thread, where a refresh resets the counter, and this
        // request's page decides below whether its rows replace or extend the list.
        final int page = adapter.getPage();
        new ApiAsyncTask<List<InvoiceEntity>>() {
            @Override
            protected List<InvoiceEntity> doInBackground() throws ApiException {
                return InvoicesApi.getInstance(InvoicesHistoryActivity.this.context).history(page);
            }

            @Override
            protected void onPostExecute(List<InvoiceEntity> invoiceEntities) {
                super.onPostExecute(invoiceEntities);
                if (isError()) {
                    // The failed page is asked for again next time; the spinners stop and the
                    // list may ask for more again.
                    adapter.page--;
                    recyclerView.setRefreshing(false);
                    recyclerView.hideMoreProgress();
                    recyclerView.setLoadingMore(false);
                    ToastHelper.makeText(InvoicesHistoryActivity.this, message);
                } else {
                    // Example: after pages 1 and 2 are loaded, a scroll loads page 3 and its rows
                    // are appended, while a refresh sends page 1 and its result, even null,
                    // replaces the list.
                    if (page > 1) adapter.addInvoiceEntities(invoiceEntities);
                    else adapter.setInvoiceEntities(invoiceEntities);
                }
            }
        }.execute();
    }

    private void setupActionBar () {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else result = super.onOptionsItemSelected(item);
        return result;
    }

    private class InvoicesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Null until the first page arrives; getItemCount treats null as an empty list.
         */
        private List<InvoiceEntity> invoiceEntities;
        /**
         * Number of the last page requested, or after a failed or empty page the last one loaded;
         * 0 means nothing has been requested since creation or the last refresh.
         */
        private int page = 0;
        /**
         * Cleared only when a later page returns no rows, and set again by toRefresh.
         */
        private boolean hasNextPage = true;

        public boolean isLoadMore() {
            return page > 1;
        }

        public boolean hasNextPage() {
            return hasNextPage;
        }

        public void toRefresh() {
            page = 0;
            hasNextPage = true;
        }

        /**
         * Pre-increments, so each call both advances the counter and returns the new page: 0
         * becomes 1 on the first load.
         */
        public int getPage() {
            return ++page;
        }

        public void setInvoiceEntities(List<InvoiceEntity> invoiceEntities) {
            // Keeps the given list itself, so later pages are appended to that same list object.
            this.invoiceEntities = invoiceEntities;
            notifyDataSetChanged();
        }

        public void addInvoiceEntities(List<InvoiceEntity> invoiceEntities) {
            // A null or empty later page means the end was reached: the counter drops back to the
            // last page that had rows, and loading more stops until a refresh.
            if (invoiceEntities == null || invoiceEntities.size() == 0) {
                page--;
                hasNextPage = false;
            } else {
                // Covers a later page arriving while the list is still null, for example after the
                // first page came back null.
                if (this.invoiceEntities == null) this.invoiceEntities = new ArrayList<>();
                this.invoiceEntities.addAll(invoiceEntities);
                notifyDataSetChanged();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new InvoiceViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.row_invoices_history, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindInvoiceView(holder, position);
        }

        private void bindInvoiceView(RecyclerView.ViewHolder viewHolder, int position) {
            InvoiceEntity invoiceEntity = invoiceEntities.get(position);
            InvoiceViewHolder holder = (InvoiceViewHolder) viewHolder;
            // Locale.ENGLISH keeps a dot as the decimal separator on any device locale; an amount
            // of 12.5 shows as 12.50.
            holder.tvInvoicesAmount.setText(String.format(Locale.ENGLISH, "%.2f", invoiceEntity.amount));
            holder.tvInvoicesCategory.setText(invoiceEntity.category);
            holder.tvInvoicesTime.setText(TimeHelper.parseToYYYYMMDDHHMM(invoiceEntity.createTime));
        }

        @Override
        public int getItemCount() {
            return invoiceEntities == null ? 0 : invoiceEntities.size();
        }

        private class InvoiceViewHolder extends RecyclerView.ViewHolder {

            public TextView tvInvoicesAmount;
            public TextView tvInvoicesCategory;
            public TextView tvInvoicesTime;

            public InvoiceViewHolder(View itemView) {
                super(itemView);
                tvInvoicesAmount = (TextView) itemView.findViewById(R.id.tv_invoices_amount);
                tvInvoicesCategory = (TextView) itemView.findViewById(R.id.tv_invoices_category);
                tvInvoicesTime = (TextView) itemView.findViewById(R.id.tv_invoices_time);
            }
        }
    }
}
