/*
 * Stores strings in one private SharedPreferences file. writeAccessToken and readAccessToken move
 * openid between that file and Constants.UserInfo, so openid must be set before writing. Reading
 * also loads Constants.LOCATION. The by-key helpers give general string access to the same file.
 */
package com.telnonor.datefordrive.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class TokenKeeper {

    private static final String PREFERENCES_NAME = "com_yuejia";

    public static final String KEY_LOCATION_MANUAL = "location_manual";
    public static final String KEY_LOCATION = "location";

    /**
     * 保存 openid 到 SharedPreferences。
     *
     * @param context 应用程序上下文环境
     */
    public static void writeAccessToken(Context context) {
        if (null == context) {
            return;
        }

        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // commit() writes synchronously, so the value is on disk when this method returns.
        editor.putString("openid", Constants.UserInfo.openid);
        editor.commit();
    }

    /**
     * 从 SharedPreferences 读取 openid 和位置信息。
     *
     * @param context 应用程序上下文环境
     */
    public static void readAccessToken(Context context) {
        if (null == context) {
            return;
        }

        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (pref == null) {
            return;
        }
        Constants.UserInfo.openid = pref.getString("openid", "");

        // A manually chosen location wins; the stored location is used only when the manual one is
        // empty. For example, manual "" and location "X" give LOCATION = "X".
        Constants.LOCATION = pref.getString(KEY_LOCATION_MANUAL, "");
        if (TextUtils.isEmpty(Constants.LOCATION)) {
            Constants.LOCATION = pref.getString(KEY_LOCATION, "");
        }
    }

    public static void writeSpByKey(Context context,String key,String value) {
        if (null == context) {
            return;
        }

        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key,value);
        editor.commit();
    }

    /**
     * Returns "" for a null context, a null preferences object, or an absent key, so an absent key
     * looks the same as a stored empty string.
     */
    public static String readSpByKey(Context context,String key) {
        if(null == context) {
            return "";
        }
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME,Context.MODE_PRIVATE);
        if(null == pref) {
            return "";
        }
        return pref.getString(key,"");
    }
}
