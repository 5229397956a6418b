/*
 * Plain field holder for one signup: the user, status, car and trip id.
 */
package com.telnonor.http;

public class SignInfoEntity {
	public String user_login;
	public String user_nicename;
	public String user_icon;
	public int signup_status;
	public String user_level;
	public String car_id;
	public String car_name;
	public long trip_id;
}
