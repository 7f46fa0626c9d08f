/*
 * Wraps the repair service's client order endpoints. Each method builds a JSON body with Gson's
 * tree types and sends it through the shared ApiClient singleton, then maps the JSON reply into
 * order and engineer-location model objects. Server and transport errors arrive as ApiException
 * from ApiClient and pass through unchanged. Replies are read by member name (order, orders,
 * engineerPosition) and converted through the POJO classes into entities. Order creation and the
 * current-order query share one reply shape and one parser.
 */
package cn.com.belvetor.client.api;

import android.content.Context;

import cn.com.belvetor.client.model.CreateOrderEntity;
import cn.com.belvetor.client.model.EngineerLocationEntity;
import cn.com.belvetor.client.model.OrderEntity;
import cn.com.belvetor.client.model.PayChannel;
import cn.com.belvetor.client.model.pojo.EngineerPositionPOJO;
import cn.com.belvetor.client.model.pojo.OrderPOJO;
import cn.com.belvetor.client.net.api.AbstractApi;
import cn.com.belvetor.client.net.api.ApiClient;
import cn.com.belvetor.client.net.api.ApiException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Gets gson and parser from AbstractApi; instances come only from getInstance because the
 * constructor is private.
 */
public class OrderApi extends AbstractApi {
    private static OrderApi apiInstance;

    /**
     * Lazily creates the one instance; the context given on the first call is the one used for
     * every later request, and later arguments are ignored.
     */
    public static OrderApi getInstance(Context context) {
        if (apiInstance == null) {
            apiInstance = new OrderApi(context);
        }
        return apiInstance;
    }

    private OrderApi(Context context) {
        super(context);
    }

    /**
     * Asks the server to create a payment charge for the order in the chosen channel, sending the
     * channel's getChannel string; the reply body is returned unparsed, so the caller interprets
     * it.
     */
    public String getPayCharge(String orderNo, PayChannel channel) throws ApiException {
        JsonObject json = new JsonObject();
        json.add("channel", new JsonPrimitive(channel.getChannel()));
        return ApiClient.getInstance(this.context).post(
                String.format("https://api.repair-service.example/client/orders/%s/createCharge", orderNo),
                json.toString()
        );
    }

    /**
     * Coordinates go out as JSON numbers, and the address and city code as strings; the reply
     * holds the new order and possibly an engineer position, both read by
     * resolveCreateOrderEntity.
     */
    public CreateOrderEntity createOrder(double lat, double lng, String loc, String cityCode) throws ApiException {
        JsonObject json = new JsonObject();
        json.add("lat", new JsonPrimitive(lat));
        json.add("lng", new JsonPrimitive(lng));
        json.add("address", new JsonPrimitive(loc));
        json.add("cityCode", new JsonPrimitive(cityCode));
        return this.resolveCreateOrderEntity(ApiClient.getInstance(this.context).post("https://api.repair-service.example/client/orders/create", json.toString()));
    }

    /**
     * A GET with no body; the reply has the same order and engineerPosition shape as order
     * creation, so it reuses the same resolver.
     */
    public CreateOrderEntity currentOrder() throws ApiException {
        String body = ApiClient.getInstance(this.context).get("https://api.repair-service.example/client/orders/current");
        return this.resolveCreateOrderEntity(body);
    }

    /**
     * Each lookup parses the body again and reads one member. When engineerPosition is absent,
     * Gson yields null and the location side of the result is null. The order side is always
     * wrapped in an OrderEntity, whatever the order member holds.
     */
    private CreateOrderEntity resolveCreateOrderEntity(String body) {
        EngineerPositionPOJO engineerPositionPOJO = gson.fromJson(
                ((JsonObject) this.parser.parse(body)).getAsJsonObject("engineerPosition"),
                EngineerPositionPOJO.class
        );

        OrderPOJO orderPOJO = gson.fromJson(
                ((JsonObject) this.parser.parse(body)).get("order"),
                OrderPOJO.class
        );

        return new CreateOrderEntity(
                engineerPositionPOJO == null ? null : new EngineerLocationEntity(engineerPositionPOJO),
                new OrderEntity(orderPOJO)
        );
    }

    /**
     * Formats the numeric id into the path (id 42 gives .../engineers/42/position), reads only the
     * engineerPosition member and wraps it directly in an EngineerLocationEntity.
     */
    public EngineerLocationEntity refreshEngineerPosition(long engineerId) throws ApiException {
        String body = ApiClient.getInstance(this.context).get(String.format("https://api.repair-service.example/client/engineers/%d/position", engineerId));
        EngineerPositionPOJO engineerPositionPOJO = gson.fromJson(
                ((JsonObject) this.parser.parse(body)).getAsJsonObject("engineerPosition"),
                EngineerPositionPOJO.class
        );
        return new EngineerLocationEntity(engineerPositionPOJO);
    }

    /**
     * @param orderNo 订单号
     * @param paymentMethod 支付方式
     * @param paymentReceipt 支付凭证
     * @param couponId 优惠券
     * @param money 金额
     */
    public OrderEntity uploadPayment(
            String orderNo,
            PayChannel paymentMethod,
            String paymentReceipt,
            long couponId,
            double money
    ) throws ApiException {
        // Reports a finished payment: method, receipt, coupon id and amount go out as one JSON
        // object, and the updated order from the reply's order member is returned.
        JsonObject json = new JsonObject();
        // Sends the enum constant name (for example "ALI_PAY"), unlike getPayCharge, which sends the
        // channel string.
        json.add("paymentMethod", new JsonPrimitive(paymentMethod.toString()));
        json.add("paymentReceipt", new JsonPrimitive(paymentReceipt));
        json.add("couponId", new JsonPrimitive(couponId));
        json.add("paymentAmount", new JsonPrimitive(money));
        String body = ApiClient.getInstance(this.context).post(String.format("https://api.repair-service.example/client/order/%s/payment", orderNo), json.toString());
        JsonObject rsp = (JsonObject) this.parser.parse(body);
        OrderPOJO orderPOJO = gson.fromJson(rsp.get("order"), OrderPOJO.class);

        return new OrderEntity(orderPOJO);
    }

    /**
     * 取消订单
     */
    public void cancelOrder(String orderNo) throws ApiException {
        // Uses the body-less post, which sends an empty string; the reply is discarded, so success
        // means only that no ApiException was thrown.
        ApiClient.getInstance(this.context).post(String.format("https://api.repair-service.example/client/orders/%s/cancel", orderNo));
    }

    /**
     * 提交评论
     *
     * @param content 评价内容
     * @param star 打分
     */
    public void commentOrder(String orderNo, String content, int star) throws ApiException {
        // The star score is sent unchanged as a JSON integer, and the reply is discarded.
        JsonObject json = new JsonObject();
        json.add("content", new JsonPrimitive(content));
        json.add("star", new JsonPrimitive(star));
        ApiClient.getInstance(this.context).post(String.format("https://api.repair-service.example/client/orders/%s/comment", orderNo), json.toString());
    }

    /**
     * 返回订单列表
     */
    public List<OrderEntity> getOrderList(int page) throws ApiException {
        // The page number is formatted into the path; for example, page 2 gives .../orders/page/2.
        String body = ApiClient.getInstance(this.context).get(String.format("https://api.repair-service.example/client/orders/page/%d", page));
        JsonElement element = ((JsonObject) this.parser.parse(body)).get("orders");
        // The TypeToken subclass carries the List<OrderPOJO> element type past erasure, so Gson
        // builds OrderPOJO items rather than maps; OrderEntity.fromPOJO then converts the list.
        List<OrderPOJO> orderPOJOList = this.gson.fromJson(element, new TypeToken<List<OrderPOJO>>(){}.getType());
        return OrderEntity.fromPOJO(orderPOJOList);
    }

    /**
     * 返回订单详情
     */
    public OrderEntity getOrderDetail(String orderNo) throws ApiException {
        // Fetches one order by its number and wraps the reply's order member.
        String body = ApiClient.getInstance(this.context).get(String.format("https://api.repair-service.example/client/orders/%s", orderNo));
        OrderPOJO orderPOJO = gson.fromJson(((JsonObject) this.parser.parse(body)).get("order"), OrderPOJO.class);
        return new OrderEntity(orderPOJO);
    }

    /**
     * 订单状态列表，简写状态码
     */
    public class OrderState {

        /**
         * 等待分配工程师
         */
        public static final String WAITING_TO_BE_ASSIGNED = "wa";

        /**
         * 等待付款
         */
        public static final String WAITING_TO_BE_PAID = "wp";

        /**
         * 分配了工程师
         */
        public static final String ENGINEER_ASSIGNED = "ea";

        /**
         * 顾客取消了维修申请
         */
        public static final String CLIENT_CANCELED = "cc";

        /**
         * 在现场维修
         */
        public static final String REPAIRING_AT_SITE = "rs";

        /**
         * 需要去工厂维修
         */
        public static final String REPAIRING_AT_FACTORY = "rf";

        /**
         * 支付完成
         */
        public static final String PAY_COMPLETE = "oc";

    }

}
