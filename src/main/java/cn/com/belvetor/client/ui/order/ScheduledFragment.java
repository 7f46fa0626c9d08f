/*
 * Shows the user's scheduled orders as a pull-to-refresh list. Each row shows the appointment
 * time, requirement, address and, when an engineer is assigned, the engineer's name, job number,
 * avatar and a call button. The list is fetched once the view is created, again on each swipe
 * refresh, and again whenever a CancelEvent arrives on the EventBus. Results replace the adapter's
 * whole list. A failed fetch only shows a toast and leaves the current rows in place.
 */
package cn.com.belvetor.client.ui.order;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.belvetor.client.R;
import cn.com.belvetor.client.model.OrderEntity;
import cn.com.belvetor.client.model.event.CancelEvent;
import cn.com.belvetor.client.net.OrdersApi;
import cn.com.belvetor.client.net.api.ApiAsyncTask;
import cn.com.belvetor.client.net.api.ApiException;
import cn.com.belvetor.client.ui.base.BaseFragment;
import cn.com.belvetor.client.ui.order.detail.OrderDetailActivity;
import cn.com.belvetor.client.utils.TimeHelper;
import cn.com.belvetor.client.utils.ToastHelper;

import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScheduledFragment extends BaseFragment {

    private SuperRecyclerView recyclerView;
    private OrdersAdapter mAdapter;

    private ImageLoader imageLoader;
    private DisplayImageOptions displayAvatarOptions;

    /**
     * ImageLoader.getInstance returns the library's shared singleton, which every row uses for
     * avatar loads.
     */
    public ScheduledFragment() {
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Takes no arguments, so the fragment needs no Bundle state.
     */
    public static ScheduledFragment newInstance() {
        ScheduledFragment scheduledFragment = new ScheduledFragment();
        return scheduledFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here is paired with unregister in onDestroy, so the subscription outlives
        // view recreation but not the fragment itself.
        EventBus.getDefault().register(this);
        // RGB_565 stores 2 bytes per pixel with no alpha, and ImageScaleType.NONE decodes avatars
        // at full size. An empty URI or a failed load falls back to default_avatar.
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_orders, container, false);
        // A new adapter is built with each view and starts with no list; rows appear once
        // loadReserveOrders returns.
        mAdapter = new OrdersAdapter();

        recyclerView= (SuperRecyclerView) rootView.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        recyclerView.setRefreshingColorResources(R.color.colorPrimary, R.color.colorAccent, R.color.red_normal, R.color.purple_c11);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadReserveOrders();
            }
        });

        // The first load is started here, so a recreated view refetches instead of reusing old
        // data.
        loadReserveOrders();

        return rootView;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * MAIN mode delivers the event on the UI thread, so the reload and the later adapter update
     * run there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCancelEvent(CancelEvent orderEvent) {
        loadReserveOrders();
    }


    /**
     * Called from view creation, swipe refresh and cancel events; each call starts an independent
     * request, and whichever finishes last sets the list.
     */
    private void loadReserveOrders() {

        new ApiAsyncTask<List<OrderEntity>>() {

            @Override
            protected List<OrderEntity> doInBackground() throws ApiException {
                return OrdersApi.getInstance(getActivity()).scheduled();
            }

            @Override
            protected void onPostExecute(List<OrderEntity> orderEntities) {
                super.onPostExecute(orderEntities);
                // The spinner is stopped before the error check, so it clears on success and on
                // failure alike.
                recyclerView.setRefreshing(false);
                // isError and message come from ApiAsyncTask; on error the adapter keeps its
                // previous list.
                if (isError()) {
                    ToastHelper.makeText(getActivity(), message);
                } else {
                    mAdapter.setOrderEntities(orderEntities);
                }
            }

        }.execute();
    }


    private class OrdersAdapter extends RecyclerView.Adapter<ReserveViewHolder> {

        /**
         * Null until the first successful load; getItemCount treats null as zero rows.
         */
        public List<OrderEntity> orderEntities;

        public void setOrderEntities(List<OrderEntity> data) {
            this.orderEntities = data;
            notifyDataSetChanged();
        }

        @Override
        public ReserveViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_order_scheduled, parent, false);

            return new ReserveViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ReserveViewHolder holder, int position) {

            // Held in a final local so the click listeners below capture this row's order, not
            // whatever the recycled holder shows later.
            final OrderEntity entity = orderEntities.get(position);

            // Every field is reset, and a pending avatar load cancelled, before the engineer check
            // because rows are recycled; without this a row with no engineer would show the
            // previous row's name, avatar and call button.
            holder.tvAppointmentTime.setText(TimeHelper.parseToHHMM(entity.scheduleTime));
            holder.tvServiceContent.setText(entity.requirement);
            holder.tvServiceAddress.setText(entity.address);
            holder.btnCallEngineer.setVisibility(View.INVISIBLE);
            holder.tvEngineerName.setText("");
            holder.tvEngineerJobNumber.setText("");
            imageLoader.cancelDisplayTask(holder.imgEngineerAvatar);
            holder.imgEngineerAvatar.setImageResource(R.drawable.default_avatar);

            if (entity.engineerProfile != null && entity.engineerProfile.engineerId != 0) {
                holder.tvEngineerName.setText(entity.engineerProfile.nickname);
                holder.tvEngineerJobNumber.setText(entity.engineerProfile.jobNumber);
                // With an empty avatar URL the default_avatar set above stays in place.
                if (!TextUtils.isEmpty(entity.engineerProfile.avatar)) {
                    imageLoader.displayImage(entity.engineerProfile.avatar,
                            holder.imgEngineerAvatar, displayAvatarOptions);
                }
                holder.btnCallEngineer.setVisibility(View.VISIBLE);
                // A listener is attached only for rows with an engineer; on other rows the button
                // is INVISIBLE, keeping its layout space.
                holder.btnCallEngineer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent();
                        intent.setAction("cn.com.belvetor.client.action.call_tel");
                        // The engineer's mobile number travels as the extra; the receiver for this
                        // action is registered elsewhere in the app.
                        intent.putExtra("cn.com.belvetor.client.extra.message", entity.engineerProfile.mobileNumber);
                        // LocalBroadcastManager delivers only to receivers registered in this app
                        // process.
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

                    }
                });
            }

            // Every row, with or without an engineer, opens the order detail screen for its
            // orderId.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OrderDetailActivity.launch(getContext(), entity.orderId);
                }
            });

        }

        @Override
        public int getItemCount() {
            return orderEntities == null ? 0 : orderEntities.size();
        }

        @Override
        public long getItemId(int position) {
            // The adapter position itself serves as the item id.
            return position;
        }

    }

    /**
     * Looks up each row view once when the holder is created, so binding only sets values.
     */
    private class ReserveViewHolder extends RecyclerView.ViewHolder {

        public View rootView;
        public TextView tvAppointmentTime;
        public ImageView imgEngineerAvatar;
        public TextView tvEngineerName;
        public TextView tvEngineerJobNumber;
        public TextView btnCallEngineer;
        public TextView tvServiceContent;
        public TextView tvServiceAddress;

        public ReserveViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            tvAppointmentTime = (TextView) itemView.findViewById(R.id.tv_appointment_time);
            imgEngineerAvatar = (ImageView) itemView.findViewById(R.id.img_engineer_avatar);
            tvEngineerName = (TextView) itemView.findViewById(R.id.tv_engineer_name);
            tvEngineerJobNumber = (TextView) itemView.findViewById(R.id.tv_engineer_job_number);
            btnCallEngineer = (TextView) itemView.findViewById(R.id.btn_call_engineer);
            tvServiceContent = (TextView) itemView.findViewById(R.id.tv_service_content);
            tvServiceAddress = (TextView) itemView.findViewById(R.id.tv_service_address);

        }
    }
}
