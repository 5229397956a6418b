/*
 * Adds a signup list that starts empty instead of null, so it can be iterated straight away.
 */
package com.telnonor.http;

import java.util.ArrayList;
import java.util.List;

public class TripInfoEntity extends TripEntity{
	public List<SignupEntity> signUpList = new ArrayList<SignupEntity>();
	public static class SignupEntity {
		public String user_icon;
		public int user_sex;
		public int signup_status;
		public String user_login;
		public int car_id;
		public String user_nicename;
	}
}
