/*
 * String keys shared between components: an intent action broadcast on login, another on publish,
 * and preference and extra keys for person-info counts and trip IDs.
 */
package com.telnonor.datefordrive.config;

public class ConstantKeys {
    /**
     * 登录成功Intent
     */
    public static final String INTENT_LOGIN_SUCCESS = "com.telnonor.intent.action.LOGIN_SUCCESS";
    public static final String INTENT_PUBLISH_SUCCESS = "com.telnonor.intent.action.PUBLISH_SUCCESS";
    public static final String KEY_PERSON_INFO_TIMES = "person_info_times";
    /**
     * 行程ID Key
     */
    public static final String KEY_TRIP_ID = "trip_id";
}
