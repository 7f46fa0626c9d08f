/*
 * Shows one category of orders in a swipe-to-refresh list, with the category chosen by a key that
 * newInstance stores in the fragment arguments. Every load runs on ApiAsyncTask, and the key picks
 * the current, awaiting-payment or history endpoint. The result either replaces the adapter's list
 * or, for history pages after the first, is appended to it. Only the history list pages through
 * results on scroll, with the adapter holding the page counter and the end-of-data flag.
 */
package cn.com.belvetor.client.ui.order;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.com.belvetor.client.R;
import cn.com.belvetor.client.model.OrderEntity;
import cn.com.belvetor.client.net.OrdersApi;
import cn.com.belvetor.client.net.api.ApiAsyncTask;
import cn.com.belvetor.client.net.api.ApiException;
import cn.com.belvetor.client.ui.base.BaseFragment;
import cn.com.belvetor.client.utils.PaddingItemDecoration;

import com.malinskiy.superrecyclerview.OnMoreListener;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import java.util.Arrays;
import java.util.List;

/**
 * 订单列表
 *
 */
public class OrdersFragment extends BaseFragment {

    private static final String KEY_ORDERS_TYPE = "key_order_type";

    private OrdersAdapter adapter;
    private SuperRecyclerView recyclerView;

    private String key;

    /**
     * Create instances through this factory, because onCreate reads the key from the arguments and
     * needs them to be set.
     */
    public static OrdersFragment newInstance(String key){
        OrdersFragment ordersFragment = new OrdersFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_ORDERS_TYPE, key);
        ordersFragment.setArguments(bundle);
        return ordersFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        key = getArguments().getString(KEY_ORDERS_TYPE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_orders, container, false);

        adapter = new OrdersAdapter(getActivity());
        recyclerView = (SuperRecyclerView) rootView.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new PaddingItemDecoration());
        recyclerView.setRefreshingColorResources(R.color.colorPrimary, R.color.colorAccent, R.color.red_normal, R.color.purple_c11);
        recyclerView.setAdapter(adapter);
        // Pull to refresh resets the adapter's counter first, so the following load asks for page
        // 1 and replaces the list.
        recyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                adapter.toRefresh();
                loadOrders();
            }
        });
        // Only history orders are paged. The other endpoints take no page number, so no load-more
        // listener is installed for them.
        if (isHistoryOrder()){
            recyclerView.setupMoreListener(new OnMoreListener() {
                @Override
                public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
                    // Once an empty page has cleared hasNextPage, further scroll-to-end events
                    // only dismiss the spinner instead of requesting again.
                    if (adapter.hasNextPage()){
                        loadOrders();
                    }else{
                        recyclerView.hideMoreProgress();
                    }
                }
            }, 1);
        }

        loadOrders();

        return rootView;
    }

    private boolean isHistoryOrder(){
        return key.equals(OrdersActivity.ORDERS_TYPES_KEY[4]);
    }

    private void loadOrders(){
        // The page is taken on the main thread, where a refresh resets the counter, and this
        // request's page decides below whether a history result replaces or extends the list.
        final int page = adapter.getPage();
        new ApiAsyncTask<List<OrderEntity>>(){

            @Override
            protected List<OrderEntity> doInBackground() throws ApiException {
                // A key outside the known list, or one not at any of the three handled indexes,
                // yields null, which setOrderEntities turns into an empty list view.
                if (Arrays.asList(OrdersActivity.ORDERS_TYPES_KEY).contains(key)){
                    if (key.equals(OrdersActivity.ORDERS_TYPES_KEY[1])){
                        return OrdersApi.getInstance(getActivity()).current();
                    }else if (key.equals(OrdersActivity.ORDERS_TYPES_KEY[3])){
                        return OrdersApi.getInstance(getActivity()).waitPay();
                    }else if (key.equals(OrdersActivity.ORDERS_TYPES_KEY[4])){
                        return OrdersApi.getInstance(getActivity()).history(page);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<OrderEntity> orderEntities) {
                super.onPostExecute(orderEntities);
                // Both spinners are stopped on every outcome, including a failed request.
                recyclerView.setRefreshing(false);
                recyclerView.hideMoreProgress();
                // Example for history: the first load gets page 1 and replaces the list, then
                // scrolling fetches page 2, which is appended. If page 2 comes back empty,
                // addOrderEntities steps the counter back to 1 and stops paging.
                if (isHistoryOrder() && page > 1){
                    adapter.addOrderEntities(orderEntities);
                }else{
                    adapter.setOrderEntities(orderEntities);
                }
            }
        }.execute();
    }

}
