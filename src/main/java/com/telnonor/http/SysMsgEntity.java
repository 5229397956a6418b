/*
 * Plain field holder for one system message and its ids.
 */
package com.telnonor.http;

public class SysMsgEntity {
	public long msg_id;
	public String send_date;
	public String msg_title;
	public String msg_content;
	public String sys_msg_id;
	public String user_login;
}
