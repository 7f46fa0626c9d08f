package cn.com.belvetor.client.model;

/**
 * A released version of the app: its version code, name and download url.
 */
public class AppVersionEntity {
    public int code;
    public String label;
    public String url;
}
