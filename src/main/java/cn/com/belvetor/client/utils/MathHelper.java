package cn.com.belvetor.client.utils;

import java.math.BigDecimal;

public class MathHelper {

    public static float formatterMoney(float value) {
        // Rounds the float's shortest decimal form, so a value shown as .xx5 rounds up, not by its
        // binary error.
        return new BigDecimal(Float.toString(value)).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
    }
}
