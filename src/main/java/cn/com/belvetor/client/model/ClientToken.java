/*
 * Holds an access token string with its expiry time, and saves the pair in a private
 * SharedPreferences file. keep writes both values, with the expiry as ISO-8601 text, read rebuilds
 * a token from them through the string setter, and clear wipes the file. Writes go through apply,
 * so they are committed asynchronously. isSessionValid checks only the in-memory fields, so a
 * token returned by read reflects whatever keep last stored.
 */
package cn.com.belvetor.client.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class ClientToken {

    private static final String TAG = ClientToken.class.getSimpleName();
    private static final String SP_FILE = "cn_com_belvetor_client_token";
    private static final String SP_KEY_TOKEN = "token";
    private static final String SP_KEY_EXPIRE_AT = "expire_at";

    /**
     * Shared by keep and read so that stored expiry text round-trips through one ISO date-time
     * format, with milliseconds and a zone offset.
     */
    private static DateTimeFormatter FORMAT_ISO_DATETIME = ISODateTimeFormat.dateTime();

    private String token;
    private DateTime expireAt;

    /**
     * Leaves expireAt null; only the token starts as an empty string.
     */
    public ClientToken() {
        token = "";
    }

    public ClientToken(String token, String expireAt) {
        setToken(token);
        setExpireAt(expireAt);
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public DateTime getExpireAt() {
        return expireAt;
    }

    public void setExpireAt(DateTime expireAt) {
        this.expireAt = expireAt;
    }

    /**
     * Null or empty text is ignored and the previous expiry is kept. Any other text must parse as
     * an ISO date-time, or parseDateTime throws IllegalArgumentException.
     */
    public void setExpireAt(String expireAtString) {
        if (!TextUtils.isEmpty(expireAtString)) {
            setExpireAt(FORMAT_ISO_DATETIME.parseDateTime(expireAtString));
        }
    }

    /**
     * Valid only when a token is present and the expiry is now or later.
     */
    public boolean isSessionValid() {
        return !TextUtils.isEmpty(token) && !expireAt.isBeforeNow();
    }

    public static void keep(Context context, ClientToken token) {
        SharedPreferences sp = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(SP_KEY_TOKEN, token.getToken());
        editor.putString(SP_KEY_EXPIRE_AT, token.getExpireAt().toString(FORMAT_ISO_DATETIME));
        editor.apply();
    }

    public static ClientToken read(Context context) {
        ClientToken token = new ClientToken();
        SharedPreferences sp = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        // Missing keys fall back to empty strings, so a token that was never saved reads back with
        // an empty token string and no expiry set.
        token.setToken(sp.getString(SP_KEY_TOKEN, ""));
        token.setExpireAt(sp.getString(SP_KEY_EXPIRE_AT, ""));
        return token;
    }

    /**
     * Removes every key in the file, not just the two that keep writes.
     */
    public static void clear(Context context) {
        SharedPreferences pref = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.apply();
    }
}
