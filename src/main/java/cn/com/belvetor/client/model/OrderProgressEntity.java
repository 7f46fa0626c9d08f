package cn.com.belvetor.client.model;

/**
 * One step in the progress of an order.
 */
public class OrderProgressEntity {
    public String description;
    public String updateTime;
}
