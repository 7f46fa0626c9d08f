/*
 * Performs every HTTP call for the API wrappers through one shared OkHttpClient with ten-second
 * timeouts and an in-memory cookie store. get, post and put build a request carrying the stored
 * token when the session is valid, then doHttpRequest runs it synchronously and returns the body
 * text. Failures become ApiException: non-2xx statuses, an error object with a positive code
 * inside a 2xx body, malformed JSON (code 20001) and I/O failures (code 99999). Messages come from
 * a table loaded from string resources when the singleton is first created.
 */
package cn.com.belvetor.client.net.api;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import cn.com.belvetor.client.R;
import cn.com.belvetor.client.model.ClientToken;

import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
    private static final String TAG = ApiClient.class.getSimpleName();
    
    private static ApiClient apiClient; // 单例
    private static OkHttpClient client = new OkHttpClient();
    private static final String HEADER_TOKEN = "Token";
    private static final String JSON_ERROR = "error";
    private static final String JSON_ERROR_CODE = "code";
    private static final String JSON_ERROR_MESSAGE = "message";
    /**
     * Maps an HTTP status or server error code to local text; it is static but filled by the
     * instance constructor, so it stays null until getInstance has run once.
     */
    private static SparseArray<String> INTERNAL_ERROR_MESSAGE;
    private static String UNKNOWN_ERROR_MESSAGE;

    static {
        client.setConnectTimeout(10, TimeUnit.SECONDS);
        client.setWriteTimeout(10, TimeUnit.SECONDS);
        client.setReadTimeout(10, TimeUnit.SECONDS);
        // The CookieManager keeps cookies in memory and accepts all of them, so cookies set by one
        // reply go out on later requests until the process ends.
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        client.setCookieHandler(cookieManager);
    }

    protected Context context;

    private ApiClient(Context context) {
        this.context = context;
        initErrorMessage();
    }

    /**
     * The first caller's context is kept for resource lookups and token reads.
     */
    public static ApiClient getInstance(Context context) {
        if (apiClient == null) {
            apiClient = new ApiClient(context);
        }
        return apiClient;
    }

    private void initErrorMessage() {
        Resources res = this.context.getResources();
        INTERNAL_ERROR_MESSAGE = new SparseArray<>();
        INTERNAL_ERROR_MESSAGE.append(400, res.getString(R.string.error_message_400));
        INTERNAL_ERROR_MESSAGE.append(403, res.getString(R.string.error_message_403));
        INTERNAL_ERROR_MESSAGE.append(404, res.getString(R.string.error_message_404));
        INTERNAL_ERROR_MESSAGE.append(500, res.getString(R.string.error_message_500));
        INTERNAL_ERROR_MESSAGE.append(20001, res.getString(R.string.error_message_20001));
        INTERNAL_ERROR_MESSAGE.append(99999, res.getString(R.string.error_message_99999));
        UNKNOWN_ERROR_MESSAGE = res.getString(R.string.error_message_unknown);
    }

    public String get(String url) throws ApiException {
        Request request = this.newBuilderWithToken().url(url).build();
        return this.doHttpRequest(request);
    }

    /**
     * Still a POST with the JSON content type, only with an empty body, as cancelOrder uses it.
     */
    public String post(String url) throws ApiException {
        return this.post(url, "");
    }

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public String post(String url, String json) throws ApiException {
        // 参数可能包含密码，只记录长度
        Log.d(TAG, "post params length: " + json.length());
        RequestBody body = RequestBody.create(JSON, json);
        Request request = this.newBuilderWithToken()
                              .url(url)
                              .post(body)
                              .build();
        return this.doHttpRequest(request);
    }

    /**
     * Behaves exactly like post(url, json).
     */
    public String postBase(String url, String json) throws ApiException {
        return this.post(url, json);
    }

    /**
     * Streams the file as the raw request body with the octet-stream type.
     */
    public String put(String url, File file) throws ApiException {
        Request request = this.newBuilderWithToken()
                              .url(url)
                              .put(RequestBody.create(MediaType.parse("application/octet-stream"), file))
                              .build();
        return this.doHttpRequest(request);
    }

    /**
     * The token is read on every request rather than cached, so a token kept after login applies
     * to the very next call; when the session is not valid, no header is sent.
     */
    protected Request.Builder newBuilderWithToken() {
        ClientToken clientToken = ClientToken.read(this.context);
        if (clientToken.isSessionValid()) {
            return new Request.Builder().addHeader(HEADER_TOKEN, clientToken.getToken());
        } else {
            return new Request.Builder();
        }
    }

    private String doHttpRequest(Request request) throws ApiException {
        try {
            // The system property api.server sends every request to that server, keeping path and query.
            String server = System.getProperty("api.server");
            if (server != null) {
                HttpUrl url = request.httpUrl();
                request = request.newBuilder().url(HttpUrl.parse(server).newBuilder()
                        .encodedPath(url.encodedPath()).encodedQuery(url.encodedQuery()).build()).build();
            }
            Log.d(TAG, "request url: " + request.urlString());
            // execute blocks the calling thread until the reply arrives or a timeout hits, so
            // callers must run off the Android main thread.
            Response response = client.newCall(request).execute();
            // On a non-2xx status the body is closed unread. The status is mapped to a local message,
            // with the unknown message as fallback (for example 502 gives the unknown text).
            if (!response.isSuccessful()) { // 不包含200~300
                response.body().close();
                int code = response.code();
                String message = INTERNAL_ERROR_MESSAGE.get(code, UNKNOWN_ERROR_MESSAGE);
                throw new ApiException(code, message);
            } else {
                String body = response.body().string();
                // 响应可能包含token，只记录长度
                Log.d(TAG, "body length: " + body.length());
                // An empty body skips the error check and is returned as is.
                if (!TextUtils.isEmpty(body)) {
                    // A 2xx body may still report failure in an error object. For example, code
                    // 20001 throws with the local 20001 text, and code 12345 with message x throws
                    // ApiException(12345, x). Code 0 or a missing code lets the body through.
                    JSONObject error = new JSONObject(body).optJSONObject(JSON_ERROR);
                    if (error != null) {
                        int errorCode = error.optInt(JSON_ERROR_CODE);
                        String message = error.optString(JSON_ERROR_MESSAGE, UNKNOWN_ERROR_MESSAGE);
                        if (errorCode > 0) {
                            message = INTERNAL_ERROR_MESSAGE.get(errorCode, message);
                            throw new ApiException(errorCode, message);
                        }
                    }
                }
                return body;
            }
        } catch (JSONException e) {
            // A JSONException here comes from the body not being a JSON object, and is reported as
            // code 20001.
            e.printStackTrace();
            throw new ApiException(
                    20001,
                    INTERNAL_ERROR_MESSAGE.get(20001)
            );
        } catch (IOException e) {
            // Connection failures, timeouts and read errors all end here as code 99999.
            e.printStackTrace();
            throw new ApiException(
                    99999,
                    INTERNAL_ERROR_MESSAGE.get(99999)
            );
        }
    }

}
