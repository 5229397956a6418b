/*
 * Key names for the values a share request carries: title, description, image path, URL, and
 * separate Weibo text, local image and default-URL flag.
 */
package com.telnonor.datefordrive.config;

public class ShareConstant {
    /**
     * 文字
     */
    public static final String KEY_TITLE = "KEY_TITLE";
    /**
     * 描述
     */
    public static final String KEY_DESCRIPTION = "KEY_DESCRIPTION";
    /**
     * 图片
     */
    public static final String KEY_IMAGE_PATH = "KEY_IMAGE_PATH";
    /**
     * Url
     */
    public static final String KEY_URL = "KEY_URL";

    /**
     * 微博
     * 分享文字
     */
    public static final String KEY_TEXT_FOR_WEIBO = "KEY_TITLE_FOR_WEIBO";
    /**
     * 微博
     * 本地图片
     */
    public static final String KEY_IMAGE_PATH_FOR_WEIBO = "KEY_IMAGE_PATH_FOR_WEIBO";
    /**
     * 微博
     * 显示默认的Url
     */
    public static final String KEY_SHOW_DEFAULT_URL_WEIBO = "KEY_SHOW_DEFAULT_URL_WEIBO";

}
