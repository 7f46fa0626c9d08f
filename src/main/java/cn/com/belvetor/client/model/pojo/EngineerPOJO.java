/*
 * Plain public-field record of an engineer profile: a numeric id, contact, avatar and text fields,
 * and address with city and province codes.
 */
package cn.com.belvetor.client.model.pojo;

/**
 * <p>
 * 维修工
 */
public class EngineerPOJO {
    public long engineerId;
    public String mobileNumber;
    public String nickname;
    public String avatar;
    public String jobNumber;
    public String gender;
    public String signature;
    public String address;
    public String cityName;
    public String cityCode;
    public String provinceCode;
}
