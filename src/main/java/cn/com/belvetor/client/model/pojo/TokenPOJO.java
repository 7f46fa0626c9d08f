/*
 * Holds a token string and its expiry, both kept as strings.
 */
package cn.com.belvetor.client.model.pojo;

/**
 * <p>
 * 登陆认证Token相关数据
 */
public class TokenPOJO {
    public String token;
    public String expireAt;
}
