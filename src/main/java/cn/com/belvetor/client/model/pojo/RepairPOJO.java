/*
 * Plain record of one repair item: category code and label, content, an integer count and a string
 * price.
 */
package cn.com.belvetor.client.model.pojo;

/**
 * <p>
 * 一个维修订单中包含的维修项目<br>
 * 一个RepairPOJO仅包含一个对应的维修项目
 */
public class RepairPOJO {
    public String itemId;
    public String categoryCode;
    public String categoryLabel;
    public String content;
    public int count;
    public String price;
}
