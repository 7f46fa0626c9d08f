package cn.com.belvetor.client.model.event;

/**
 * Immutable event payload holding one order id string, set once.
 */
public class PayEvent {
    public final String orderId;

    public PayEvent(String orderId) {
        this.orderId = orderId;
    }

}
