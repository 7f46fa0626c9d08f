/*
 * Static form checks by regular expression, each returning false on null. String.matches must
 * cover the whole string, so "13900000101" passes verifyMobileNumber and "139000001010" fails.
 */
package cn.com.belvetor.client.utils;

public class RegularHelper {

    /**
     * 手机号码：1 开头的 11 位数字
     */
    public static boolean verifyMobileNumber(String mobileNumber) {
        return mobileNumber != null && mobileNumber.matches("1\\d{10}");
    }

    /**
     * Phone numbers use the mobile number rule.
     */
    public static boolean verifyPhone(String phone) {
        return verifyMobileNumber(phone);
    }

    /**
     * 验证码：6 位数字
     */
    public static boolean verifyCode(String code) {
        return code != null && code.matches("\\d{6}");
    }

    /**
     * 密码：6 到 16 位，且与确认密码一致
     */
    public static boolean verifyPassword(String password, String passwordConfirm) {
        // A null confirmation fails through equals.
        return password != null && password.matches(".{6,16}") && password.equals(passwordConfirm);
    }
}
