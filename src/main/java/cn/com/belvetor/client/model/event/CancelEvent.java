/*
 * Immutable event payload holding one order id string, set once.
 */
package cn.com.belvetor.client.model.event;

public class CancelEvent {
    public final String orderId;

    public CancelEvent(String orderId) {
        this.orderId = orderId;
    }
}
