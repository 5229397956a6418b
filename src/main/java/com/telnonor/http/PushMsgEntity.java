/*
 * Plain field holder for a pushed message, with a trip id.
 */
package com.telnonor.http;

public class PushMsgEntity {

	public String msg_title;
	public String msg_content;
	public long msg_time;
	//行程专用
	public long trip_id;
}
