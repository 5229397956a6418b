/*
 * Holds a user profile as string fields, plus an int certification flag, and counts how many of
 * the required profile fields are missing.
 */
package com.telnonor.http;

import android.text.TextUtils;

public class UserEntity {
	public String user_login;
	public String user_icon;
	public String login_type;// 登录类型
	public String user_cars;

	public String user_nicename;
	public String user_age;

	public String user_sex;
	public String user_income;

	public String user_skill;
	public String user_job;

	public String user_emotion;
	public String user_region;
	public String car_desc;
	public String car_licence;
	public String car_name;
	public String car_id;
	public String driving_licence;
	public String user_level;
	public String user_id_card;

	public String user_driving_years;
	public int user_certified;

	//所需用户信息为空的个数
	public int getEmptyInfo() {
		// Checks only six fields: car_name, user_age, user_skill, user_job, user_income and
		// user_emotion. A field counts as missing if it is empty, null or the literal text "null",
		// so the result runs from 0 to 6. For example, a null user_age and a car_name of "null"
		// give 2.
		int info_empty_num = 0;
		if (TextUtils.isEmpty(car_name) || "null".equals(car_name)) {
			info_empty_num++;
		}
		if (TextUtils.isEmpty(user_age) || "null".equals(user_age)) {
			info_empty_num++;
		}
		if (TextUtils.isEmpty(user_skill) || "null".equals(user_skill)) {
			info_empty_num++;
		}
		if (TextUtils.isEmpty(user_job) || "null".equals(user_job)) {
			info_empty_num++;
		}
		if (TextUtils.isEmpty(user_income) || "null".equals(user_income)) {
			info_empty_num++;
		}
		if (TextUtils.isEmpty(user_emotion) || "null".equals(user_emotion)) {
			info_empty_num++;
		}
		return info_empty_num;
	}

}
