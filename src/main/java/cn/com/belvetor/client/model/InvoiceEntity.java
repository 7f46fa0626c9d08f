package cn.com.belvetor.client.model;

/**
 * An invoice request; createTime is set by the server.
 */
public class InvoiceEntity {
    public float amount;
    public String category;
    public String title;
    public String address;
    public String mobileNumber;
    public String contactName;
    public String createTime;
}
