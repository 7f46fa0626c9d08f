/*
 * Lists the order states the server reports, each pairing a two-letter code with the Chinese text
 * shown to the user; getMessageByCode looks the text up by code.
 */
package cn.com.belvetor.client.model;

/**
 * 订单状态，code 为服务器返回的简写状态码
 */
public enum OrderState {
    CR("cr", "等待受理"),
    WA("wa", "等待分配工程师"),
    OG("og", "已接单"),
    EA("ea", "分配了工程师"),
    ES("es", "工程师已出发"),
    EV("ev", "工程师已到达"),
    EP("ep", "正在维修"),
    RS("rs", "在现场维修"),
    RF("rf", "需要去工厂维修"),
    WP("wp", "等待付款"),
    OC("oc", "支付完成"),
    CC("cc", "顾客取消了维修申请");

    public final String code;
    public final String message;

    OrderState(String code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * An unknown code gives an empty text.
     */
    public static String getMessageByCode(String code) {
        // Linear scan in declaration order; matching is case-sensitive, and a null code matches
        // nothing.
        for (OrderState state : values()) {
            if (state.code.equals(code)) {
                return state.message;
            }
        }
        return "";
    }
}
