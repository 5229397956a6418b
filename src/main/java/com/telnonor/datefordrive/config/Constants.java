/*
 * Process-wide mutable state kept in static fields: the login identity in UserInfo, location
 * strings, the last user entity, and a lazily parsed table of error messages. Other classes read
 * and write these fields directly, so values last only as long as the process. TokenKeeper fills
 * openid and LOCATION from preferences, and setUserInfo fills the profile fields from a server
 * entity.
 */
package com.telnonor.datefordrive.config;

import android.content.Context;
import android.os.Environment;

import com.telnonor.datefordrive.R;
import com.telnonor.http.NewMsgTagEntity;
import com.telnonor.http.UserEntity;

import org.json.JSONObject;

public class Constants {
    /* 微信参数 */
    public static String APP_ID = "YOUR_WECHAT_APP_ID"; // 微信的appid
    public static final String USER_TYPE_WX = "weixin";
    public static final String USER_TYPE_WB = "weibo";
    /* 定位参数 */
    public static String LOCATION = "";
    public static String NOW_LOCATION = "";
    public static NewMsgTagEntity NEW_MSG_TAG = null;
    public static JSONObject ERROR_JSON = null;

    public static String IMAGE_CACHE_PATH = ".yuajia/imageloader/cache";
    /**
     * Built once, when the class is first loaded, from the external storage root plus a fixed
     * relative path.
     */
    public static String SHARE_IMAGE_PATH = Environment
            .getExternalStorageDirectory().getAbsolutePath() + "/.yuajia/imageloader/yuejia_icon.png";

    public static UserEntity USER_INFO_MORE = null;

    public static class UserInfo {
        public static String type = "";
        public static String token = "";
        public static String openid = "";
        public static String unionid = "";
        // 微信系统
        public static String nickname = "";
        public static String headimgurl = "";
        public static String sex = "";
        public static String country = "";
        public static String province = "";
        public static String city = "";

        // yuejia
        public static String car_name = "";
    }

    public static class ShowMsgActivity {

        public static final String STitle = "showmsg_title";
        public static final String SMessage = "showmsg_message";
        public static final String BAThumbData = "showmsg_thumb_data";
    }

    /**
     * Copies the name, icon and car name into UserInfo and keeps the whole entity too; ue must be
     * non-null or this throws.
     */
    public static void setUserInfo(UserEntity ue) {
        UserInfo.nickname = ue.user_nicename;
        UserInfo.headimgurl = ue.user_icon;
        UserInfo.car_name = ue.car_name;
        USER_INFO_MORE = ue;
    }

    /**
     * Parses the error_json string resource on first use and caches it in ERROR_JSON. The int key
     * is looked up as its decimal text, so 1001 reads entry "1001". A missing entry gives "", and
     * any exception also returns "". If parsing fails, ERROR_JSON stays null and the next call
     * tries again.
     */
    public static String getErrorString(Context context, int key) {
        String error = "";
        try {
            if (ERROR_JSON == null) {
                String json = context.getString(R.string.error_json);
                ERROR_JSON = new JSONObject(json);
            }
            error = ERROR_JSON.optString(key + "");
        } catch (Exception e) {
        }
        return error;
    }
}
