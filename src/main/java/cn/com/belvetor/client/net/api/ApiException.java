package cn.com.belvetor.client.net.api;

/**
 * A failed API call: the server's or ApiClient's error code and the text to show.
 */
public class ApiException extends Exception {

    private int code;

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
