/*
 * Plain public-field record of a client profile, keyed by a numeric clientId, with contact,
 * avatar, gender, signature and location strings.
 */
package cn.com.belvetor.client.model.pojo;

/**
 * <p>
 * 用户信息
 */
public class UserPOJO {
    public long clientId;
    public String mobileNumber;
    public String nickname;
    public String avatar;
    public String gender;
    public String signature;
    public String address;
    public String provinceCode;
    public String cityName;
    public String cityCode;
}
