package cn.com.belvetor.client.net.api;

import android.content.Context;

import java.io.File;
import java.util.UUID;

/**
 * Uploads image files to the object storage under a new key.
 */
public class ALiYunApi extends AbstractApi {

    private static final String OSS_URL = "http://api.example/oss/";

    private static ALiYunApi apiInstance;

    private ALiYunApi(Context context) {
        super(context);
    }

    public static ALiYunApi getInstance(Context context) {
        if (apiInstance == null) {
            apiInstance = new ALiYunApi(context);
        }
        return apiInstance;
    }

    /**
     * 上传头像
     *
     * @param path 图片文件路径
     * @return 对象的key
     */
    public String uploadAvatar(String path) throws ApiException {
        return put("avatar/", path);
    }

    /**
     * 上传图片
     *
     * @param path 图片文件路径
     * @return 对象的路径
     */
    public String upload(String path) throws ApiException {
        return OSS_URL + put("image/", path);
    }

    private String put(String folder, String path) throws ApiException {
        String key = folder + UUID.randomUUID().toString();
        ApiClient.getInstance(context).put(OSS_URL + key, new File(path));
        return key;
    }
}
