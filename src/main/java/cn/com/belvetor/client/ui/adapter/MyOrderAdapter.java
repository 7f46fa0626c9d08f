/*
 * Renders a list of OrderEntity items in a RecyclerView, where a null entry in the list becomes a
 * progress-row placeholder and every other entry becomes an order card. The constructor hooks a
 * scroll listener onto a RecyclerView backed by a LinearLayoutManager. When the last visible
 * position comes within visibleThreshold of the end and no load is pending, the listener calls the
 * LoadMoreListener and sets the loading flag, which stays set until the host calls setLoaded. The
 * host supplies rows through setOrderEntities, and updateOrderStatePaySuccess changes an entry's
 * state in place. An order card shows its price split into integer and decimal parts and a pay
 * button for "wp" orders, or a status text and engineer avatar otherwise; tapping the card opens
 * the detail screen.
 */
package cn.com.belvetor.client.ui.adapter;

import android.graphics.Bitmap;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.belvetor.client.R;
import cn.com.belvetor.client.model.EngineerProfile;
import cn.com.belvetor.client.model.OrderEntity;
import cn.com.belvetor.client.model.RepairEntity;
import cn.com.belvetor.client.ui.order.MyOrderDetailActivity;
import cn.com.belvetor.client.ui.order.OrderPayActivity;
import cn.com.belvetor.client.utils.TimeHelper;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

/**
 * <p>
 * RecyclerView LinearLayoutManager Adapter
 *
 */
public class MyOrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type for an order card, and also what getItemViewType returns when the list is null or
     * empty.
     */
    private static final int VIEW_ORDER = 1;
    private static final int VIEW_PROGRESS = 2;
    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private int visibleThreshold = 2;
    /**
     * Both values are refreshed from the layout manager on each scroll event and are read only by
     * the load-more check.
     */
    private int lastVisibleItem, totalItemCount;
    /**
     * Set when a load is triggered and cleared only by setLoaded, so no new load is triggered
     * while it is true.
     */
    private boolean loading;
    private LoadMoreListener onLoadMoreListener;
    /**
     * Null until setOrderEntities is called; a null element in it marks the progress row.
     */
    private List<OrderEntity> orderEntities;
    private ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance
    private DisplayImageOptions displayAvatarOptions;

    public MyOrderAdapter(RecyclerView recyclerView) {
        // One option set is shared by all cards. A corner radius of 1000 rounds the avatar, the
        // default avatar shows for an empty URI or a failed load, and RGB_565 stores two bytes per
        // pixel.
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

        // The scroll listener is installed only for a LinearLayoutManager; with any other layout
        // manager onLoadMore is never called.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {

            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView
                    .getLayoutManager();

            // setOnScrollListener keeps a single listener, so this replaces any scroll listener
            // set on the RecyclerView earlier.
            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager
                            .findLastVisibleItemPosition();
                    // Example: with 10 items and the last visible position at 8, 10 <= 8 + 2 holds
                    // and a load is triggered; at position 7, 10 <= 9 fails. The flag is set even
                    // when no listener is registered.
                    if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                        loading = true;
                    }
                }
            });
        }
    }

    /**
     * Keeps the caller's list reference, not a copy, and redraws every row. A null element added
     * to this list shows as a progress row.
     */
    public void setOrderEntities(List<OrderEntity> orderEntities) {
        this.orderEntities = orderEntities;
        this.notifyDataSetChanged();
    }

    /**
     * Needs setOrderEntities to have been called, since the list is iterated directly. Only the
     * first order whose id matches is set to "oc" and redrawn; an unknown id changes nothing.
     */
    public void updateOrderStatePaySuccess(String orderId) {
        for (final OrderEntity order : orderEntities) {
            if (order.orderId.equals(orderId)) {
                order.state = "oc";
                this.notifyDataSetChanged();
                break;
            }
        }
    }

    public void setOnLoadMoreListener(LoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    @Override
    public int getItemViewType(int position) {
        // No row is bound for a null or empty list because getItemCount is then 0, so the fallback
        // value here is never used to build a row.
        int viewType = VIEW_ORDER;
        if (orderEntities != null && orderEntities.size() != 0) {

            OrderEntity orderEntity = orderEntities.get(position);
            if (orderEntity == null) {
                viewType = VIEW_PROGRESS;
            }
        }
        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        // Any type other than VIEW_PROGRESS, including VIEW_ORDER, inflates an order card.
        switch (viewType) {
            case VIEW_PROGRESS:
                vh = new ProgressViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_progress, parent, false));
                break;
            default:
                vh = new OrderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_my_order, parent, false));
                break;
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Progress rows carry no data; an indeterminate bar spins without showing a value.
        if (holder instanceof OrderViewHolder) {
            bindOrderView(holder, position);
        } else {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    private void bindOrderView(final RecyclerView.ViewHolder holder, int position) {
        final OrderEntity order = orderEntities.get(position);
        final OrderViewHolder orderViewHolder = (OrderViewHolder) holder;
        // The total is split at the decimal point so the two parts can be styled separately. For
        // example, "128.50" gives "128." and "50". A total without exactly one dot skips both
        // texts but still shows the price block.
        String totalPrice = RepairEntity.getRepairTotalPrice(order.getRepairItems());
        if (!TextUtils.isEmpty(totalPrice)) {
            String[] prices = totalPrice.split("\\.");
            if (prices.length == 2) {
                orderViewHolder.text_price_integer.setText(String.format("%s.", prices[0]));
                orderViewHolder.text_price_decimal.setText(prices[1]);
            }
            orderViewHolder.ll_price.setVisibility(View.VISIBLE);
        } else {
            orderViewHolder.ll_price.setVisibility(View.INVISIBLE);
        }

        // The title is the first repair item's label, so every order needs at least one repair
        // item.
        orderViewHolder.text_name.setText(order.getRepairItems().get(0).getCategoryLabel());
        orderViewHolder.text_detail.setText(getRepairDetail(order.getRepairItems()));
        orderViewHolder.text_time.setText(
                String.format(orderViewHolder.text_time.getContext().getResources()
                                .getString(R.string.prompt_order_time),
                        TimeHelper.parseToYYYYMMDDHHMM(order.getCreateTime())));

        // "wp": order is waiting for payment
        if (order.state.equals("wp")) {
            // An unpaid order swaps the status area for a pay button, which opens the payment
            // screen with this order's id, engineer and items.
            orderViewHolder.view_status.setVisibility(View.GONE);
            orderViewHolder.btn_pay.setVisibility(View.VISIBLE);
            orderViewHolder.btn_pay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OrderPayActivity.launch(v.getContext(), order.orderId, order.getEngineerProfile(), order.getRepairItems());
                }
            });
        } else {
            // Every other state shows the entity's status text and the engineer avatar. Setting
            // the default image explicitly when there is no engineer or no avatar URL keeps a
            // recycled card from showing another order's avatar.
            orderViewHolder.btn_pay.setVisibility(View.GONE);
            orderViewHolder.view_status.setVisibility(View.VISIBLE);
            orderViewHolder.text_status.setText(order.getOrderStatusString());
            EngineerProfile engineerEntity = order.getEngineerProfile();
            if (engineerEntity != null && !TextUtils.isEmpty(engineerEntity.getAvatar())) {
                imageLoader.displayImage(engineerEntity.getAvatar(), orderViewHolder.image_engineer_avatar, displayAvatarOptions);
            } else {
                orderViewHolder.image_engineer_avatar.setImageResource(R.drawable.default_avatar);
            }
        }
        // Tapping anywhere on the card opens this order's detail screen, whatever its state.
        orderViewHolder.list_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyOrderDetailActivity.launch(v.getContext(), order.getOrderId());
            }
        });
    }

    /**
     * Joins every item's category label with "+", so labels A, B and C give "A+B+C"; deleteCharAt
     * removes the trailing "+". Null or empty input gives an empty string.
     */
    private String getRepairDetail(final List<RepairEntity> categoryEntities) {
        String repairDetail = "";
        if (categoryEntities != null && categoryEntities.size() != 0) {
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < categoryEntities.size(); i++) {
                stringBuilder.append(categoryEntities.get(i).getCategoryLabel()).append("+");
            }
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            repairDetail = stringBuilder.toString();
        }
        return repairDetail;
    }

    @Override
    public int getItemCount() {
        return orderEntities == null ? 0 : orderEntities.size();
    }

    /**
     * The host must call this when a load-more request finishes; until then the scroll listener
     * triggers no further loads.
     */
    public void setLoaded() {
        loading = false;
    }

    /**
     * Looks up each child view once when the holder is created, so binding a recycled card does
     * not repeat findViewById.
     */
    public static class OrderViewHolder extends RecyclerView.ViewHolder {
        private CardView list_item;
        public TextView text_price_integer;
        public TextView text_price_decimal;
        public TextView text_name;
        public TextView text_detail;
        public TextView text_time;
        private View ll_price;
        public View view_status;
        public TextView text_status;
        public ImageView image_engineer_avatar;
        public Button btn_pay;

        public OrderViewHolder(View itemView) {
            super(itemView);
            list_item = (CardView) itemView.findViewById(R.id.list_item);
            text_price_integer = (TextView) itemView.findViewById(R.id.text_price_integer);
            text_price_decimal = (TextView) itemView.findViewById(R.id.text_price_decimal);
            text_name = (TextView) itemView.findViewById(R.id.text_name);
            text_detail = (TextView) itemView.findViewById(R.id.text_detail);
            text_time = (TextView) itemView.findViewById(R.id.text_time);
            ll_price = itemView.findViewById(R.id.ll_price);
            view_status = itemView.findViewById(R.id.view_status);
            text_status = (TextView) itemView.findViewById(R.id.text_status);
            image_engineer_avatar = (ImageView) itemView.findViewById(R.id.image_engineer_avatar);
            btn_pay = (Button) itemView.findViewById(R.id.btn_pay);
        }
    }

    private static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        }
    }

    /**
     * Invoked from the scroll listener, at most once per loading cycle between setLoaded calls.
     */
    public interface LoadMoreListener {
        void onLoadMore();
    }
}
