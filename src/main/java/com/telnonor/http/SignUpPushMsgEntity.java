/*
 * Same fields as PushMsgEntity, kept as a separate type for signup pushes.
 */
package com.telnonor.http;

public class SignUpPushMsgEntity {

	public String msg_title;
	public String msg_content;
	public long msg_time;
	//报名专用
	public long trip_id;
}
