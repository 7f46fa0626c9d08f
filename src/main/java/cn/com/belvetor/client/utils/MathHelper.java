package cn.com.belvetor.client.utils;

import java.math.BigDecimal;

public class MathHelper {

    public static float formatterMoney(float value) {
        // new BigDecimal(float) keeps the binary error of the float, so a value that looks like an
        // exact .xx5 may round down instead of up.
        return new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
    }
}
