/*
 * Field holder for one chat message; every field is a string.
 */
package com.telnonor.http;

public class UserChatEntity {

	public String msg_sender;
	public String msg_receiver;
	public String send_time;
	public String msg_recved;
	public String msg_read;
	public String msg_content;
	public String user_chat_id;
}
