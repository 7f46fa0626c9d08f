package cn.com.belvetor.client.model.pojo;

/**
 * 维修工的地理位置
 */
public class EngineerPositionPOJO {
    /**
     * 纬度
     */
    public double lat;

    /**
     * 经度
     */
    public double lng;
}
