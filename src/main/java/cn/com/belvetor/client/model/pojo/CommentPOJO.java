/*
 * Plain public-field record of one order comment, its star rating and ids.
 */
package cn.com.belvetor.client.model.pojo;

public class CommentPOJO {
    public String orderId;
    public String content;
    public String createTime;
    public int star;
    public long clientId;
    public long engineerId;
}
