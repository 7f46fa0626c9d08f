package cn.com.belvetor.client.model;

import cn.com.belvetor.client.R;

/**
 * channel is the value sent to createCharge. iconRes and payNameRes are resources for showing
 * the method in the UI.
 */
public enum PayChannel {
     ALI_PAY("alipay", R.drawable.ic_alipay, R.string.prompt_pay_alipay),
     WEIXIN_PAY("wx", R.drawable.ic_wechat, R.string.prompt_pay_wechat),
     UNION_PAY("unionPay", R.drawable.ic_unionpay, R.string.prompt_pay_unionpay),
     CASH_PAY("cash", R.drawable.ic_cash, R.string.prompt_pay_cash);

    public String channel;
    public int iconRes;
    public int payNameRes;

    PayChannel(String channel, int iconRes, int payNameRes) {
        this.channel = channel;
        this.iconRes = iconRes;
        this.payNameRes = payNameRes;
    }

    public String getChannel() {
        return channel;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getPayNameRes() {
        return payNameRes;
    }
}
