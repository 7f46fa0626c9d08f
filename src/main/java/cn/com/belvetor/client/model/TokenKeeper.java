/*
 * Holds an access token and its ISO-8601 expiry string, and saves, loads or wipes them in a
 * private SharedPreferences file. keep writes both fields, read rebuilds an instance with empty
 * strings for absent keys, and clear removes every entry in that file. isSessionValid then judges
 * the values an instance holds.
 */
package cn.com.belvetor.client.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class TokenKeeper extends BaseModel {

    private static DateTimeFormatter FORMAT_ISO_DATETIME = ISODateTimeFormat.dateTime();

    private static final String SP_FILE = "cn_com_belvetor_client_token";
    private static final String SP_KEY_TOKEN = "token";
    private static final String SP_KEY_EXPIRE_AT = "expire_at";
    public String token;
    public String expireAt;

    public TokenKeeper() {
        this.token = "";
    }

    public DateTime getExpireAt() {
        // expireAt must match the Joda dateTime pattern yyyy-MM-dd'T'HH:mm:ss.SSSZZ; any other
        // text, including an empty string, makes parseDateTime throw IllegalArgumentException.
        return FORMAT_ISO_DATETIME.parseDateTime(expireAt);
    }

    public boolean isSessionValid() {
        // The token check runs first and short-circuits, so an instance with an empty token
        // returns false without parsing expireAt; an expiry equal to now still counts as valid.
        return !TextUtils.isEmpty(this.token) && !getExpireAt().isBeforeNow();
    }

    public static void keep(Context context, TokenKeeper token) {
        SharedPreferences sp = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(SP_KEY_TOKEN, token.token);
        editor.putString(SP_KEY_EXPIRE_AT, token.expireAt);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after this already sees the new values.
        editor.apply();
    }

    public static TokenKeeper read(Context context) {
        TokenKeeper token = new TokenKeeper();
        SharedPreferences sp = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        token.token = sp.getString(SP_KEY_TOKEN, "");
        token.expireAt = sp.getString(SP_KEY_EXPIRE_AT, "");
        return token;
    }

    public static void clear(Context context) {
        SharedPreferences pref = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.apply();
    }

}
