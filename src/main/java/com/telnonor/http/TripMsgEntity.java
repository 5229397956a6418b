/*
 * Field holder for a trip message. send_time is a boxed Long and can be null, unlike trip_id.
 */
package com.telnonor.http;

public class TripMsgEntity {
	public String msg_sender;
	public String msg_sender_icon;
	public String msg_sender_nicename;
	public long trip_id;
	public String trip_msg_id;
	public Long send_time;
	public String msg_title;
	public String msg_content;
	public int error_num;
}
