/*
 * Plain public-field payment record for an order; every amount is kept as a string rather than a
 * number.
 */
package cn.com.belvetor.client.model.pojo;

public class PaymentPOJO {
    public String orderId;
    public String orderAmount;
    public String couponAmount;
    public String actualAmount;
    public String channel;
    public String transactionNo;
    public String body;
    public String subject;
    public String createTime;
}
