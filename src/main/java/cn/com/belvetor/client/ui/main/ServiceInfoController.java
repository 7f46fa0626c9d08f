/*
 * Shows an order the user has already submitted, with its appointment time, submit time and
 * address. It also lets the user cancel that order or ask the fragment to reload it. The fragment
 * hands the order in through setRequestOrder, and the cancel button works only on the order stored
 * there.
 */
package cn.com.belvetor.client.ui.main;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.TextView;

import cn.com.belvetor.client.R;
import cn.com.belvetor.client.model.OrderEntity;
import cn.com.belvetor.client.net.OrdersApi;
import cn.com.belvetor.client.net.api.ApiAsyncTask;
import cn.com.belvetor.client.net.api.ApiException;
import cn.com.belvetor.client.utils.TimeHelper;
import cn.com.belvetor.client.utils.ToastHelper;

public class ServiceInfoController {
    private Context context;
    private HomeMapFragment fragment;
    private View root;

    private TextView tvAppointmentTime;//预约时间
    private TextView tvTime;//提交订单时间
    private TextView tvAddress;//订单地址

    private OrderEntity orderEntity;

    public ServiceInfoController(HomeMapFragment fragment, View root) {
        this.fragment = fragment;
        context = fragment.getContext();
        this.root = root;
        init();
    }

    private void init() {
        tvAppointmentTime = (TextView) root.findViewById(R.id.tv_appointment_time);
        tvTime = (TextView) root.findViewById(R.id.tv_time);
        tvAddress = (TextView) root.findViewById(R.id.tv_address);

        root.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCancelReport();
            }
        });

        root.findViewById(R.id.img_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh just asks the fragment to load the current order again; this controller
                // does not fetch anything itself.
                fragment.loadRequestOrder();
            }
        });

    }

    public void hide() {
        root.setVisibility(View.GONE);
    }

    public void show() {
        root.setVisibility(View.VISIBLE);
    }

    /**
     * The order must not be null, since its fields are read at once; it is kept for the cancel
     * button.
     */
    public void setRequestOrder(OrderEntity order) {
        orderEntity = order;
        String appointmentTime = "预约时间："
                + TimeHelper.parseToYYYYMMDDHHMM(TextUtils.isEmpty(order.scheduleTime) ? order.createTime : order.scheduleTime);
        SpannableStringBuilder builder = new SpannableStringBuilder(appointmentTime);
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(context.getResources().getDimensionPixelSize(R.dimen.font_normal));
        // The font_normal size covers everything but the last five characters, which keep the
        // view's own text size; for a 20-character string the span covers characters 0 to 14.
        builder.setSpan(sizeSpan, 0, appointmentTime.length() - 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvAppointmentTime.setText(builder);

        tvTime.setText(TimeHelper.parseToYYYYMMDDHHMM(order.createTime));
        tvAddress.setText(order.address);
    }

    private void doCancelReport() {
        if (orderEntity != null && !TextUtils.isEmpty(orderEntity.orderId)) {
            ApiAsyncTask orderTask = new ApiAsyncTask<Void>(context, "正在为您取消预约，请稍等……") {
                @Override
                protected Void doInBackground() throws ApiException {
                    OrdersApi.getInstance(context).cancel(orderEntity.orderId);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    // The fragment reloads the order whether or not the cancel worked, so the
                    // screen shows the server's current state.
                    fragment.loadRequestOrder();
                    if (isError()) {
                        ToastHelper.makeText(context, message);
                    } else {
                        ToastHelper.makeText(context, "已成功取消预约！");
                        // Only after a successful cancel is OrderEntity.clear called with the
                        // context.
                        OrderEntity.clear(context);
                    }

                }
            };
            orderTask.execute();
        }
    }

}
