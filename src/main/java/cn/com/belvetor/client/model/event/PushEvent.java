package cn.com.belvetor.client.model.event;

import cn.com.belvetor.client.model.OrderState;

/**
 * Immutable event bundling an order id, its OrderState and an alert text, all set once through the
 * constructor.
 */
public class PushEvent {

    public final String orderId;
    public final OrderState orderState;
    public final String alert;

    public PushEvent(String orderId, OrderState orderState, String alert) {
        this.orderId = orderId;
        this.orderState = orderState;
        this.alert = alert;
    }

}
