/*
 * Plain public-field record of one order that nests the engineer profile, a list of repair items,
 * and payment and comment records, plus state, address, coordinates and creation time.
 */
package cn.com.belvetor.client.model.pojo;

import java.util.ArrayList;

/**
 * <p>
 * 一个维修订单
 */
public class OrderPOJO {
    public String orderId;
    public String state;
    public EngineerPOJO engineerProfile;
    public ArrayList<RepairPOJO> repairItems;
    public String address;
    public String cityCode;
    public double lat;
    public double lng;
    public PaymentPOJO orderPayment;
    public CommentPOJO orderComment;
    public String createTime;
    public boolean hasCommented;
}
