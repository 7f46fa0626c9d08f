/*
 * Plain holder of a public code string and a name string.
 */
package cn.com.belvetor.client.model.pojo;

public class CityProvincePOJO {
    public String code;
    public String name;
}
