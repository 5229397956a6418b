/*
 * Holds three message counts; getNewMsgNum adds them, so 2, 1 and 0 give 3.
 */
package com.telnonor.http;

public class NewMsgTagEntity {

	public int sys_msg;
	public int trip_msg;
	public int signup;
	public int getNewMsgNum(){
		return sys_msg + trip_msg + signup;
	}
}
