/*
 * Feeds order cards to a RecyclerView and keeps the paging state that its fragment reads between
 * requests. getPage advances a page counter before each request. setOrderEntities replaces the
 * list on a first or refreshed load, while addOrderEntities appends later pages or, on an empty
 * page, rolls the counter back and marks the end. toRefresh must run before a reload so that the
 * next getPage returns 1 again. Each bound row shows status, times, repair summary, total price
 * and an engineer avatar, and opens the order detail screen on tap.
 */
package cn.com.belvetor.client.ui.order;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.belvetor.client.R;
import cn.com.belvetor.client.model.OrderEntity;
import cn.com.belvetor.client.model.OrderState;
import cn.com.belvetor.client.model.RepairEntity;
import cn.com.belvetor.client.ui.order.detail.OrderDetailActivity;
import cn.com.belvetor.client.utils.TimeHelper;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

/**
 * 订单列表适配器
 *
 */
public class OrdersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Null until the first set or add, and getItemCount reports 0 while it is null.
     * setOrderEntities keeps the caller's list reference rather than copying it, so later pages
     * from addOrderEntities are appended into that same list.
     */
    private List<OrderEntity> orderEntities;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayAvatarOptions;
    private Context context;

    /**
     * Number of the last page handed out by getPage. 0 means no request yet, so the first request
     * gets page 1.
     */
    private int page = 0;
    /**
     * Cleared only by addOrderEntities on an empty or null page, and set back to true only by
     * toRefresh.
     */
    private boolean hasNextPage = true;

    public OrdersAdapter(Context context) {
        this.context = context;
        // Avatars fall back to the default drawable when the URL is empty or loading fails. They
        // are cached in memory and on disk, decoded as RGB_565 and not scaled. Resetting the view
        // before loading keeps a recycled row from showing the previous order's avatar while the
        // new one loads.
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
    }

    public boolean isLoadMore(){
        // True from the second page on, because getPage has already incremented the counter when a
        // request starts.
        return page > 1;
    }

    public boolean hasNextPage(){
        return hasNextPage;
    }

    public void toRefresh(){
        page = 0;
        hasNextPage = true;
    }

    public int getPage(){
        // Pre-increments, so each call both advances the counter and returns the page to request.
        // After toRefresh the calls yield 1, 2, 3 and so on.
        return ++page;
    }

    public void setOrderEntities(List<OrderEntity> orderEntities){
        this.orderEntities = orderEntities;
        notifyDataSetChanged();
    }

    public void addOrderEntities(List<OrderEntity> orderEntities){
        // A null or empty page means the end of the data. The counter is stepped back so it again
        // names the last page that had rows; for example, requesting page 3 and getting nothing
        // leaves page at 2. hasNextPage then turns false.
        if (orderEntities != null && orderEntities.size() != 0){
            if (this.orderEntities == null) {
                this.orderEntities = new ArrayList<>();
            }
            this.orderEntities.addAll(orderEntities);
            notifyDataSetChanged();
        }else{
            page--;
            hasNextPage = false;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new OrderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_orders, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindOrderView(holder, position);
    }

    private void bindOrderView(RecyclerView.ViewHolder viewHolder, int position){
        // position stays within the list because getItemCount sizes the adapter from it.
        final OrderEntity orderEntity = orderEntities.get(position);
        OrderViewHolder holder = (OrderViewHolder)viewHolder;

        holder.tvOrderStatus.setText(OrderState.getMessageByCode(orderEntity.state));
        holder.tvOrderStatusTime.setText(String.format(context.getResources().getString(R.string.prompt_order_time),
                TimeHelper.parseToYYYYMMDDHHMM(orderEntity.updateTime)));
        String repairName = RepairEntity.getRepairMaxPriceLabel(orderEntity.repairItems);
        // An empty label falls back to a fixed text saying there are no repair items yet.
        if (!TextUtils.isEmpty(repairName)){
            holder.tvName.setText(repairName);
        }else{
            holder.tvName.setText("暂时没有维修项目");
        }
        holder.tvDetail.setText(RepairEntity.getRepairDetail(orderEntity.repairItems));
        holder.tvTime.setText(String.format(context.getResources().getString(R.string.prompt_order_time),
                TimeHelper.parseToYYYYMMDDHHMM(orderEntity.createTime)));
        holder.tvPrice.setText(RepairEntity.getTotalPriceSpannable(context, orderEntity.repairItems));
        imageLoader.displayImage(orderEntity.engineerProfile.avatar, holder.imgEngineerAvatar, displayAvatarOptions);

        // The listener is replaced on every bind, so a recycled card opens the order it now shows,
        // which is captured in the final local.
        holder.listItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OrderDetailActivity.launch(context, orderEntity.orderId);
            }
        });
    }

    @Override
    public int getItemCount() {
        return orderEntities == null ? 0 : orderEntities.size();
    }

    private class OrderViewHolder extends RecyclerView.ViewHolder{

        private TextView tvOrderStatus;
        private TextView tvOrderStatusTime;
        private TextView tvName;
        private TextView tvDetail;
        private TextView tvTime;
        private TextView tvPrice;
        private ImageView imgEngineerAvatar;
        private CardView listItem;

        public OrderViewHolder(View itemView){
            super(itemView);
            listItem = (CardView) itemView.findViewById(R.id.list_item);
            tvOrderStatus = (TextView) itemView.findViewById(R.id.tv_order_status);
            tvOrderStatusTime = (TextView) itemView.findViewById(R.id.tv_order_status_time);
            tvPrice = (TextView) itemView.findViewById(R.id.tv_price);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            tvDetail = (TextView) itemView.findViewById(R.id.tv_detail);
            tvTime = (TextView) itemView.findViewById(R.id.tv_time);
            imgEngineerAvatar = (ImageView) itemView.findViewById(R.id.img_engineer_avatar);
        }
    }

}
