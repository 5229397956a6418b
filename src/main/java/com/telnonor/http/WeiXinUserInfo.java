/*
 * Field holder for a user profile; privilege is the only array field and stays null unless
 * assigned.
 */
package com.telnonor.http;

public class WeiXinUserInfo {
	public String openid;
	public String unionid;
	public String nickname;
	public String sex;
	public String language;
	public String city;
	public String country;
	public String province;
	public String headimgurl;
	public String[] privilege;
}
