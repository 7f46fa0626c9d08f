/*
 * Drives service requests and orders over HTTP through ApiClient: posting, reading and cancelling
 * a request, reading and cancelling orders, creating a payment charge, rating, and listing
 * progress and orders by state. Request replies are mapped from "clientRequest", order detail from
 * "order" and progress from "progresses", while every order list goes through resolveOrderList
 * with the "orders" key. createCharge alone returns the raw body from postBase instead of a mapped
 * object. One lazily created instance is kept per process.
 */
package cn.com.belvetor.client.net;

import android.content.Context;

import cn.com.belvetor.client.model.OrderEntity;
import cn.com.belvetor.client.model.OrderProgressEntity;
import cn.com.belvetor.client.net.api.AbstractApi;
import cn.com.belvetor.client.net.api.ApiClient;
import cn.com.belvetor.client.net.api.ApiException;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;

public class OrdersApi extends AbstractApi {

    private static OrdersApi apiInstance;

    private OrdersApi(Context context) {
        super(context);
    }

    public static OrdersApi getInstance(Context context) {
        if (apiInstance == null) {
            apiInstance = new OrdersApi(context);
        }
        return apiInstance;
    }

    /**
     * 发布需求
     *
     * @param mobile       手机号码
     * @param cityCode     城市编码
     * @param lat          纬度
     * @param lng          经度
     * @param address      地址
     * @param scheduleTime 预约时间
     */
    public OrderEntity requests(String mobile, String cityCode, double lat, double lng, String address, String scheduleTime) throws ApiException {
        JsonObject params = new JsonObject();
        // The service type is fixed to "it" for every request made here.
        params.add("serviceType", new JsonPrimitive("it"));
        params.add("mobileNumber", new JsonPrimitive(mobile));
        params.add("cityCode", new JsonPrimitive(cityCode));
        // Coordinates are sent as strings, so lng 121.47 becomes "121.47".
        params.add("lat", new JsonPrimitive(String.valueOf(lat)));
        params.add("lng", new JsonPrimitive(String.valueOf(lng)));
        params.add("address", new JsonPrimitive(address));
        params.add("scheduleTime", new JsonPrimitive(scheduleTime));
        String response = ApiClient.getInstance(context).post("http://api.example/requests", params.toString());
        return fromJson(response, "clientRequest", OrderEntity.class);
    }

    /**
     * 取消需求
     *
     * @param id id
     */
    public void cancel(String id) throws ApiException {
        // Targets the request path, not the order path that cancelOrder uses; the id is inserted
        // verbatim through %1$s.
        ApiClient.getInstance(context).post(String.format("http://api.example/requests/%1$s/cancel", id));
    }

    /**
     * 查询需求详情
     *
     * @param requestId 请求id
     */
    public OrderEntity requestInfo(String requestId) throws ApiException {
        // No Locale is given, which does not change the result for %s, since the id string is
        // inserted as is.
        String response = ApiClient.getInstance(context).get(String.format("http://api.example/requests/%1$s", requestId));
        return fromJson(response, "clientRequest", OrderEntity.class);
    }

    /**
     * 订单详情
     *
     * @param id id
     */
    public OrderEntity detail(String id) throws ApiException {
        String response = ApiClient.getInstance(context).get(String.format("http://api.example/orders/%1$s", id));
        return fromJson(response, "order", OrderEntity.class);
    }

    /**
     * 取消订单
     *
     * @param id id
     */
    public void cancelOrder(String id) throws ApiException {
        // Posts with no body to the orders path; the reply is ignored and only an ApiException
        // signals failure.
        ApiClient.getInstance(context).post(String.format(Locale.ENGLISH, "http://api.example/orders/%1$s/cancel", id));
    }

    /**
     * 生成付钱的charge请求
     *
     * @param id      id
     * @param channel 支付方式
     */
    public String createCharge(String id, String channel) throws ApiException {
        JsonObject params = new JsonObject();
        params.add("channel", new JsonPrimitive(channel));
        // postBase's result is returned unparsed, leaving the caller to read the charge data.
        return ApiClient.getInstance(context).postBase(String.format(Locale.ENGLISH, "http://api.example/orders/%1$s/createCharge", id), params.toString());
    }

    /**
     * 服务评价
     *
     * @param orderId orderId
     * @param star    star
     * @param content content
     */
    public void comment(String orderId, int star, String content) throws ApiException {
        JsonObject params = new JsonObject();
        // The rating goes out as a string, so star 5 becomes "5".
        params.add("star", new JsonPrimitive(String.valueOf(star)));
        params.add("content", new JsonPrimitive(content));
        ApiClient.getInstance(context).post(String.format(Locale.ENGLISH, "http://api.example/orders/%1$s/comment", orderId), params.toString());
    }

    /**
     * 订单进度列表
     *
     * @param id 订单id
     */
    public List<OrderProgressEntity> progresses(String id) throws ApiException {
        String response = ApiClient.getInstance(context).get(String.format(Locale.ENGLISH, "http://api.example/orders/%1$s/progress", id));
        Type listType = new TypeToken<List<OrderProgressEntity>>(){}.getType();
        // TypeToken carries the element type past erasure so fromJsonList can build
        // OrderProgressEntity items.
        return fromJsonList(response, "progresses", listType);
    }

    /**
     * 预约订单
     */
    public List<OrderEntity> scheduled() throws ApiException {
        String response = ApiClient.getInstance(context).get("http://api.example/orders/scheduled");
        // scheduled, current and waitPay differ only in their path; all three parse through
        // resolveOrderList.
        return resolveOrderList(response);
    }

    /**
     * 正在进行中的订单
     */
    public List<OrderEntity> current() throws ApiException {
        String response = ApiClient.getInstance(context).get("http://api.example/orders/current");
        return resolveOrderList(response);
    }

    /**
     * 待支付订单
     */
    public List<OrderEntity> waitPay() throws ApiException {
        String response = ApiClient.getInstance(context).get("http://api.example/orders/waitPay");
        return resolveOrderList(response);
    }

    /**
     * 历史订单
     *
     * @param page page
     */
    public List<OrderEntity> history(int page) throws ApiException {
        // The page is formatted in ASCII digits, so page 3 gives .../orders/history/page/3.
        String response = ApiClient.getInstance(context).get(String.format(Locale.ENGLISH, "http://api.example/orders/history/page/%1$d", page));
        return resolveOrderList(response);
    }

    /**
     * Shared parser for every order list: maps the reply's "orders" part into OrderEntity items.
     */
    private List<OrderEntity> resolveOrderList(String response) throws ApiException {
        Type listType = new TypeToken<List<OrderEntity>>(){}.getType();
        return fromJsonList(response, "orders", listType);
    }

}
