/*
 * Home map screen that switches between a repair-report panel and a service panel for one tracked
 * request, and shows a banner summarising the user's orders. When resumed while logged in, and on
 * every push event, loadRequestOrder starts three independent background loads (scheduled,
 * current, waiting payment) plus, if an order id is stored, a lookup of that order. Each list
 * reply fills its own field and redraws the banner from whichever lists are present. reportSuccess
 * stores the new order id so later reloads keep the service panel. EventBus registration spans
 * onCreate to onDestroy.
 */
package cn.com.belvetor.client.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.belvetor.client.R;
import cn.com.belvetor.client.model.AddressEntity;
import cn.com.belvetor.client.model.OrderEntity;
import cn.com.belvetor.client.model.OrderState;
import cn.com.belvetor.client.model.event.LoginEvent;
import cn.com.belvetor.client.model.event.PushEvent;
import cn.com.belvetor.client.net.OrdersApi;
import cn.com.belvetor.client.net.api.ApiAsyncTask;
import cn.com.belvetor.client.net.api.ApiException;
import cn.com.belvetor.client.ui.base.BaseMapFragment;
import cn.com.belvetor.client.ui.settings.OrderGuideDialog;

import com.afollestad.materialdialogs.MaterialDialog;
import com.amap.api.maps2d.model.CameraPosition;

import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 首页。
 */
public class HomeMapFragment extends BaseMapFragment {

    /**
     * Request code matched in onActivityResult; a result returned under any other code is ignored.
     */
    public static final int REQUEST_LOCATION = 1;

    /**
     * 报修信息显示控件。
     */
    private ReportInfoController reportInfoController;
    /**
     * 服务信息显示控件。
     */
    private ServiceInfoController serviceInfoController;

    /**
     * Banner view; refreshOrderState hides it whenever no message applies.
     */
    private TextView tvOrderState;

    /**
     * Each list is filled only by its own loadOrders call and stays null until that request first
     * succeeds; refreshOrderState counts null as zero.
     */
    private List<OrderEntity> scheduledOrders;
    private List<OrderEntity> currentOrders;
    private List<OrderEntity> waitPayOrders;

    /**
     * Shared by both business tabs; a tap only shows a "not yet available" dialog and changes no
     * state.
     */
    private View.OnClickListener tabOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new MaterialDialog.Builder(getContext())
                    .title("提示")
                    .content("暂未开通，敬请期待！")
                    .positiveText("返回首页")
                    .show();
        }
    };

    @Override
    public View getCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        View root = layoutInflater.inflate(R.layout.fragment_home_map, viewGroup, false);

        initTabs(root);
        reportInfoController = new ReportInfoController(this, root.findViewById(R.id.widget_report));
        serviceInfoController = new ServiceInfoController(this, root.findViewById(R.id.widget_order));
        tvOrderState = (TextView) root.findViewById(R.id.tv_order_state);
        // Recentres the map through the base class; the camera move then reaches
        // onCameraChangeFinish like any other move.
        root.findViewById(R.id.btn_reset_position).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToCurrentPosition();
            }
        });
        return root;
    }

    @Override
    public void onCameraChangeFinish(CameraPosition position) {
        // Every finished camera move hands the new centre to the report panel, so the map centre
        // follows the user's panning.
        reportInfoController.setCenterLocation(position);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without an intent leaves the report panel's address
        // unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_LOCATION && data != null) {
            AddressEntity entity = data.getParcelableExtra("address");
            reportInfoController.setAddressEntity(entity);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here redraws the panels and banner each time the user returns to this screen.
        if (isLogin()) loadRequestOrder();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the fragment's whole lifetime, not only while it is visible, so events
        // still arrive in the background.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * 登录成功消息。
     *
     * @param event 登录成功事件。
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginEvent(LoginEvent event) {
        reportInfoController.loginSuccess(event.profile);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPushEvent(PushEvent event) {
        // The event's content is not read; any push triggers a full reload.
        loadRequestOrder();
    }

    /**
     * 报修成功回调。
     *
     * @param order 报修成功的订单。
     */
    public void reportSuccess(OrderEntity order) {
        // The id is saved first so a later loadRequestOrder fetches this order; the panels switch
        // at once without waiting for that fetch.
        OrderEntity.keepRequestOrder(getContext(), order.orderId);
        reportInfoController.hide();
        serviceInfoController.show();
        serviceInfoController.setRequestOrder(order);
        OrderGuideDialog.show(getContext(), getActivity().getFragmentManager());
    }

    /**
     * Orders in progress take priority over unpaid ones. Example: scheduled 1, current 0, waiting
     * 3 gives runningCount 1, so the banner names the scheduled order's id and state, and the red
     * point shows because 1 + 3 > 0. With running 2 the banner shows a count instead. With all
     * zero both banner and red point are hidden.
     */
    private void refreshOrderState() {
        int scheduledCount = scheduledOrders == null ? 0 : scheduledOrders.size();
        int currentCount = currentOrders == null ? 0 : currentOrders.size();
        int waitPayCount = waitPayOrders == null ? 0 : waitPayOrders.size();

        int runningCount = scheduledCount + currentCount;

        String orderState = null;
        if (runningCount > 1) {
            orderState = String.format(Locale.ENGLISH, "您有%1$d个订单正在处理，请到我的订单详情查看。", runningCount);
        } else if (runningCount == 1) {
            // runningCount of 1 means exactly one of the two lists holds a single order, so one of
            // these branches always applies.
            if (scheduledCount == 1) {
                OrderEntity entity = scheduledOrders.get(0);
                orderState = String.format(Locale.ENGLISH, "%1$s号订单 %2$s，请到我的订单详情查看。", entity.orderId, OrderState.getMessageByCode(entity.state));
            } else if (currentCount == 1) {
                OrderEntity entity = currentOrders.get(0);
                orderState = String.format(Locale.ENGLISH, "%1$s号订单 %2$s，请到我的订单详情查看。", entity.orderId, OrderState.getMessageByCode(entity.state));
            }
        } else if (waitPayCount >= 1) {
            orderState = String.format(Locale.ENGLISH, "您有%1$d个订单等待付款，请到我的订单详情查看。", waitPayCount);
        }

        if (TextUtils.isEmpty(orderState)) {
            tvOrderState.setVisibility(View.GONE);
        } else {
            tvOrderState.setVisibility(View.VISIBLE);
            tvOrderState.setText(orderState);
        }
        // A reply that arrives after the screen was left finds no activity for the red point.
        if (getActivity() == null) {
            return;
        }
        // The host must be MainActivity; the red point reflects any running or unpaid order, even
        // when the banner shows only running ones.
        if (runningCount + waitPayCount > 0) {
            ((MainActivity) getActivity()).showRedPoint();
        } else {
            ((MainActivity) getActivity()).hideRedPoint();
        }
    }

    /**
     * The same key picks both the API call and the field to fill, so the three loads never
     * overwrite each other. A failed load keeps the field's previous list and skips the redraw.
     * Because replies arrive in any order, the banner may redraw up to three times per round, each
     * time mixing new lists with lists from an earlier round.
     */
    private void loadOrders(final String key) {
        new ApiAsyncTask<List<OrderEntity>>() {
            @Override
            protected List<OrderEntity> doInBackground() throws ApiException {
                List<OrderEntity> orderEntities = null;
                switch (key) {
                    case "scheduled":
                        orderEntities = OrdersApi.getInstance(getActivity()).scheduled();
                        break;
                    case "current":
                        orderEntities = OrdersApi.getInstance(getActivity()).current();
                        break;
                    case "waitPay":
                        orderEntities = OrdersApi.getInstance(getActivity()).waitPay();
                        break;
                }
                return orderEntities;
            }

            @Override
            protected void onPostExecute(List<OrderEntity> orderEntities) {
                super.onPostExecute(orderEntities);
                if (!isError()) {
                    switch (key) {
                        case "scheduled":
                            scheduledOrders = orderEntities;
                            break;
                        case "current":
                            currentOrders = orderEntities;
                            break;
                        case "waitPay":
                            waitPayOrders = orderEntities;
                            break;
                    }
                    refreshOrderState();
                }
            }
        }.execute();
    }

    /**
     * With no stored order id the report panel shows at once; otherwise the panels are chosen only
     * when the lookup returns.
     */
    public void loadRequestOrder() {
        loadOrders("scheduled");
        loadOrders("current");
        loadOrders("waitPay");
        final String orderId = OrderEntity.readRequestOrder(getContext());
        if (TextUtils.isEmpty(orderId)) {
            reportInfoController.show();
            serviceInfoController.hide();
        } else {
            new ApiAsyncTask<OrderEntity>() {
                @Override
                protected OrderEntity doInBackground() throws ApiException {
                    return OrdersApi.getInstance(getContext()).requestInfo(orderId);
                }

                @Override
                protected void onPostExecute(OrderEntity orderEntity) {
                    super.onPostExecute(orderEntity);
                    // A network error leaves both panels as they were rather than discarding the
                    // saved order id; so does a reply that arrives after the screen was left.
                    if (!isError() && getContext() != null) {
                        // The service panel stays only while the order's state equals the CR code;
                        // a null reply or any other state clears the stored order and returns to
                        // the report panel.
                        if (orderEntity != null && orderEntity.state.equals(OrderState.CR.code)) {
                            reportInfoController.hide();
                            serviceInfoController.show();
                            serviceInfoController.setRequestOrder(orderEntity);
                        } else {
                            OrderEntity.clear(getContext());
                            reportInfoController.show();
                            serviceInfoController.hide();
                        }
                    }
                }
            }.execute();
        }
    }

    /**
     * Both tabs get the same placeholder listener.
     */
    private void initTabs(View root) {
        View tabMobile = root.findViewById(R.id.tv_tab_mobile);
        View tabElectric = root.findViewById(R.id.tv_tab_electric);
        tabMobile.setOnClickListener(tabOnClickListener);
        tabElectric.setOnClickListener(tabOnClickListener);
    }
}
