/*
 * Wraps each backend call the app makes in a method that returns at once and does the work on a
 * new thread. That thread builds a GET URL or a signed POST, parses the JSON reply into entity
 * objects and sends one Message to the caller's Handler. The Message's what is the matching
 * request code, and its obj holds the result. On failure, obj is null, or a ResultEntity with ret
 * false, or -1 for register and login. Write requests place a "msg" JSON string and its
 * Utils.shaEncode signature in a form or multipart field named "data". All requests share one
 * lazily created client, and several trip replies refresh the static SERVER_TIME.
 */
package com.telnonor.http;

import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class HttpProcess {
    /**
     * Seconds since the epoch. It starts from the device clock and is overwritten with the reply's
     * "server_now" by getTrips, get_trip_list and get_trip_info. optLong yields 0 when that field
     * is absent, so a reply without it sets this to 0. Worker threads write it with no locking, so
     * a reader on another thread may see the older value.
     */
    public static long SERVER_TIME = System.currentTimeMillis() / 1000;
    // Sign-up and sign-in carry the password, so they go over TLS.
    public final static String URL_REGISTER = "https://www.tripapp.example/api/user_register.php";
    public final static String URL_LOGIN = "https://www.tripapp.example/api/user_login.php";
    /**
     * Endpoints that end in "=" expect the caller's value to be appended directly, as in
     * URL_GET_USER_INFO + user. Endpoints without a query string get "?name=value" built by their
     * own method, and POST endpoints take a "data" form field.
     */
    public final static String URL_GET_USERINFO_WX = "http://www.tripapp.example/api2/get_userinfo_wx.php?code=";
    public final static String URL_GET_CREATED_TRIP_LIST = "http://www.tripapp.example/api2/get_created_trip_list.php?user=";
    public final static String URL_GET_PARTED_TRIP_LIST = "http://www.tripapp.example/api2/get_parted_trip_list.php?user=";
    public final static String URL_GET_TRIP_SIGNUP_LIST = "http://www.tripapp.example/api2/get_trip_signup_list.php?user=";
    public final static String URL_UPDATE_TRIP_SIGNUP = "http://www.tripapp.example/api2/update_trip_signup.php";
    public final static String URL_GET_USER_MSG_LIST = "http://www.tripapp.example/api2/get_user_msg_list.php?user=";
    public final static String URL_GET_USER_PUSH_MSG_LIST = "http://www.tripapp.example/api2/get_user_push_msg_list.php?user=";
    public final static String URL_GET_USER_THUMBS = "http://www.tripapp.example/api2/get_user_thumbs.php?user=";
    public final static String URL_UPDATE_USER_INFO = "http://www.tripapp.example/api2/update_user_info.php";
    public final static String URL_GET_USER_INFO = "http://www.tripapp.example/api2/get_user_info.php?user=";
    public final static String URL_GET_NEW_MSG_TAG = "http://www.tripapp.example/api2/get_new_msg_tag.php";
    public final static String URL_GET_TRIP_INFO = "http://www.tripapp.example/api2/get_trip_info.php?trip_id=";
    public final static String URL_CREATE_TRIP = "http://www.tripapp.example/api2/create_trip.php";
    public final static String URL_LEAVE_TRIP_MSG = "http://www.tripapp.example/api2/leave_trip_msg.php";
    public final static String URL_GET_TRIP_LIST = "http://www.tripapp.example/api2/get_trip_list.php";
    public final static String URL_THUMBUP_TRIP = "http://www.tripapp.example/api2/thumbup_trip.php";
    public final static String URL_PV_TRIP = "http://www.tripapp.example/api2/pv_trip.php";
    public final static String URL_GET_TRIP_MSG_LIST = "http://www.tripapp.example/api2/get_trip_msg_list.php";
    public final static String URL_GET_SCENE_LIST = "http://www.tripapp.example/api2/get_scene_list.php";
    public final static String URL_SIGNUP_TRIP = "http://www.tripapp.example/api2/signup_trip.php";
    public final static String URL_CANCEL_SIGNUP = "http://www.tripapp.example/api2/cancel_signup.php";
    public final static String URL_SEARCH_TRIP_LIST = "http://www.tripapp.example/api2/search_trip_list.php";
    public final static String URL_GET_USERINFO_WB="http://www.tripapp.example/api2/get_userinfo_wb.php";
    public final static String URL_USER_MSG_STATUS_UP="http://www.tripapp.example/api2/user_msg_status_up.php";
    
    /**
     * Created on first use by getHttpClient and then shared by every request thread. Reading this
     * field directly before that first call gives null, so code should go through getHttpClient.
     */
    public static HttpClient sHttpClient;

    /**
     * Request codes copied into Message.what, so one Handler can serve several requests and switch
     * on the code. Every value is distinct. get_trip_msg_list also uses arg1, which carries its
     * scroll value back unchanged.
     */
    public static final int register = 1;
    public static final int login = 2;
    public static final int get_created_trip_list = 3;
    public static final int get_parted_trip_list = 4;
    public static final int get_trip_signup_list = 5;
    public static final int update_trip_signup = 6;
    public static final int get_user_msg_list = 7;
    public static final int update_user_info = 8;
    public static final int get_user_info = 9;
    public static final int create_trip = 10;
    public static final int get_trip_list = 11;
    public static final int get_userinfo_wx = 12;
    public static final int signup_trip = 13;
    public static final int get_trip_msg_list = 14;
    public static final int leave_trip_msg = 15;
    public static final int user_msg_status_up = 16;
    public static final int get_scene_list = 17;
    public static final int get_trip_info = 19;
    public static final int get_userinfo_wb = 20;
    public static final int get_user_thumbs = 21;
    public static final int thumbs_trip = 22;
    public static final int pv_trip = 23;
    public static final int cancel_signup = 24;
    public static final int get_user_push_msg_list = 25;
    public static final int search_trip_list = 26;
    public static final int get_new_msg_tag = 27;
    
    public static final String TAG = "HttpProcess";
    public static final ExecutorService sExecutorService = Executors.newFixedThreadPool(3);
    
    /**
     * Every public request method ends here. Each call gets its own new Thread, so requests run in
     * parallel and their replies can reach the Handler in a different order from the one they were
     * issued in.
     */
    public static void runInThread(Runnable runner) {
        new Thread(runner).start();
    }
    
    /**
     * Common reply of the write requests. ret is true only when a parsed reply had errcode 0. When
     * no reply could be parsed, errcode stays -1 and errmsg keeps the method's default text. key
     * echoes request identifiers, and only update_trip_signup, thumbs_trip and pv_trip set it, so
     * the Handler can match a reply to the item that caused it.
     */
    public static class ResultEntity{
        public String errmsg;
        public int errcode;
        public boolean ret; // 请求是否成功
        public String key;
    }
    
    /**
     * Reply of create_trip. trip_id stays -1 when no 200 reply was parsed, and becomes 0 when a
     * reply lacked the "trip_id" field.
     */
    public static class TripResultEntity extends ResultEntity {
        public long trip_id;
    }
    
    /**
     * Reply of leave_trip_msg. entity is the very TripMsgEntity object the caller passed in, not a
     * copy built from the reply.
     */
    public static class TripMsgResultEntity extends ResultEntity {
        public TripMsgEntity entity;
    }
    
    /**
     * Unlike the other request methods this one is an instance method. It posts the signed name
     * and password and sends an Integer in obj. The Integer is 0 when the body is exactly "0", 1
     * for "-40001", and -1 for "-40002" or any other body or failure.
     */
    public void register(final String name, final String pass, final Handler h) {
        Runnable run = new Runnable() {
            public void run() {
                int ret = -1;
                JSONObject msg = new JSONObject();
                JSONObject param = new JSONObject();
                try {
                    // msg is serialized once into param and once more for the signature, and the
                    // server gets both strings. The two must match, so msg must not be changed
                    // between those two toString calls.
                    msg.put("user_login", name);
                    msg.put("user_pass", pass);
                    param.put("msg", msg.toString());
                    String signature = Utils.shaEncode(msg.toString());
                    param.put("signature", signature);
    
                    String result = postRequest(URL_REGISTER ,
                            param.toString());
                    // postRequest returns null on a non-200 status or network error, so this call
                    // throws, the empty catch swallows it and ret stays -1. "0" is compared
                    // untrimmed while the error codes are trimmed, so a body of " 0" also ends as
                    // -1.
                    if (result.equalsIgnoreCase("0")) {
                        ret = 0;
                    } else if (result.trim().equalsIgnoreCase("-40001")) {
                        ret = 1;
                    } else if (result.trim().equalsIgnoreCase("-40002")) {
                        ret = -1;
                    }
                } catch (Exception e) {
                }
                Message m = Message.obtain();
                m.what = register;
                m.obj = ret;
                h.sendMessage(m);
            }
        };
        runInThread(run);
    }

    /**
     * Same flow as register against URL_LOGIN, with different mapping: body "0" gives 0, "-40003"
     * gives 1, "-40004" gives 2. Any other body, a null reply or an exception leaves the Integer
     * at -1.
     */
    public static void login(final String name, final String pass, final Handler h) {
        Runnable run = new Runnable() {
            public void run() {
                int ret = -1;
                JSONObject msg = new JSONObject();
                JSONObject param = new JSONObject();
                try {
                    msg.put("user_login", name);
                    msg.put("user_pass", pass);
                    param.put("msg", msg.toString());
                    String signature = Utils.shaEncode(msg.toString());
                    param.put("signature", signature);
                    String result = postRequest(URL_LOGIN, param.toString());
                    if (result.equalsIgnoreCase("0")) {
                        ret = 0;
                    } else if (result.trim().equalsIgnoreCase("-40003")) {
                        ret = 1;
                    } else if (result.trim().equalsIgnoreCase("-40004")) {
                        ret = 2;
                    }
                } catch (Exception e) {
                }
                Message m = Message.obtain();
                m.what = login;
                m.obj = ret;
                h.sendMessage(m);
            }
        };
        runInThread(run);
    }
    /**
     * Posts the signed access token and sends a WeiXinUserInfo whose openid, nickname, sex and
     * headimgurl come from the top level of the reply. On any failure obj is null.
     */
    public static void get_userinfo_wb(final String access_token, final Handler h) {
        Runnable run = new Runnable() {
            public void run() {
                WeiXinUserInfo userInfo =new WeiXinUserInfo();
                JSONObject msg = new JSONObject();
                JSONObject param = new JSONObject();
                try {
                    msg.put("access_token", access_token);
                    param.put("msg", msg.toString());
                    String signature = Utils.shaEncode(msg.toString());
                    param.put("signature", signature);
                    String getResult = postRequest(URL_GET_USERINFO_WB, param.toString());
                    Log.w(TAG, "URL = " + URL_GET_USERINFO_WB);
                    // An empty reply sets userInfo to null, and the parse that follows fails on
                    // the empty text. The inner catch then sets null again, so the Handler gets
                    // null either way.
                    if(TextUtils.isEmpty(getResult)) userInfo=null;
                    // The inner try logs parse errors. Failures before it, while building or
                    // signing the request, reach the outer catch, which sets null without logging.
                    try{
                        JSONObject jsonObj = new JSONObject(getResult);
                        userInfo.openid=jsonObj.optString("openid");
                        userInfo.nickname =jsonObj.optString("nickname");
                        userInfo.sex =jsonObj.optString("sex");
                        userInfo.headimgurl=jsonObj.optString("headimgurl");
                    } catch (Exception e) {
                        Log.w(TAG,"",e);
                        userInfo=null;
                    }
                }catch (Exception e) {
                    userInfo=null;
                }
                Message m = Message.obtain();
                m.what = get_userinfo_wb;
                m.obj = userInfo;
                h.sendMessage(m);
            }
        };
        runInThread(run);
    }
    /**
     * Fetches the trips created by user through getTrips and forwards its list unchanged. That
     * list is empty when the server lists none, and null on any failure.
     */
    public static void get_created_trip_list(final String user, final Handler h) {
        Runnable run = new Runnable() {
            public void run() {
                List<TripEntity> list = getTrips(URL_GET_CREATED_TRIP_LIST, user);
                Message m = Message.obtain();
                m.what = get_created_trip_list;
                m.obj = list;
                h.sendMessage(m);
            }
        };
        runInThread(run);
    }

    /**
     * Same as get_created_trip_list, but against URL_GET_PARTED_TRIP_LIST.
     */
    public static void get_parted_trip_list(final String user, final Handler h) {
        Runnable run = new Runnable() {
            public void run() {
                List<TripEntity> list = getTrips(URL_GET_PARTED_TRIP_LIST, user);
                Message m = Message.obtain();
                m.what = get_parted_trip_list;
                m.obj = list;
                h.sendMessage(m);
            }
        };
        runInThread(run);
    }
    
    /**
     * GETs the signup entries for user, whose value is appended to the URL without encoding. It
     * sends a list of SignInfoEntity, or null on any failure.
     */
    public static void get_trip_signup_list(final String user, final Handler h){
        Runnable run = new Runnable() {
            public void run() {
                ArrayList<SignInfoEntity> list = new ArrayList<SignInfoEntity>();
                try {
                    String getResult = getHttpResult(URL_GET_TRIP_SIGNUP_LIST + user);
                    Log.w(TAG, "URL = " + URL_GET_TRIP_SIGNUP_LIST);
                    // An empty reply sets list to null, and the parse on the next line fails on
                    // it. The catch sets null again, so the Handler receives null.
                    if(TextUtils.isEmpty(getResult)) list=null;
                    JSONObject jsonObj = new JSONObject(getResult);
                    String msg = jsonObj.getString("msg");
                    // msg_num arrives as a string and bounds the loop instead of the array's
                    // length. For example, msg_num "3" with a two-element array makes get(2)
                    // throw, so the whole list becomes null. msg_num "1" with the same array drops
                    // the second entry.
                    int msg_num = Integer.parseInt(jsonObj.getString("msg_num"));
                    String time_cost = jsonObj.optString("time_cost");
                    Log.w(TAG,"time_cost = "+time_cost);
                    JSONArray msgArray = new JSONArray(msg);
                    for (int i = 0; i < msg_num; i++) {
                        JSONObject content = (JSONObject) msgArray.get(i);
                        SignInfoEntity signInfo = new SignInfoEntity();
                        signInfo.trip_id =content.optInt("trip_id");
                        // getString makes these six text fields mandatory: an entry missing any of
                        // them fails the whole list. trip_id and signup_status go through optInt
                        // and fall back to 0 instead.
                        signInfo.user_login =content.getString("user_login");
                        signInfo.user_icon =content.getString("user_icon");
                        signInfo.user_level =content.getString("user_level");
                        signInfo.user_nicename =content.getString("user_nicename");
                        signInfo.car_id =content.getString("car_id");
                        signInfo.car_name =content.getString("car_name");
                        signInfo.signup_status =content.optInt("signup_status");
                        list.add(signInfo);
                    }
                } catch (Exception e) {
                    Log.e(TAG,"",e);
                    list=null;
                }
                Message m = Message.obtain();
                m.what = get_trip_signup_list;
                m.obj = list;
                h.sendMessage(m);
            }
        };
        runInThread(run);
    }

    /**
     * Posts a signed change of one user's signup status on a trip, naming the trip's creator. It
     * sends a ResultEntity whose key identifies the trip and user.
     */
    public static void update_trip_signup(final long trip_id, final String trip_creator, final String user_login, final int signup_status,final Handler h) {
        Runnable run = new Runnable() {
			public void run() {
		        boolean ret =false;
		        int errcode =-1;
		        String errmsg ="error";
				JSONObject msg = new JSONObject();
                JSONObject param = new JSONObject();
				try {
					msg.put("trip_id", trip_id);
					msg.put("trip_creator", trip_creator);
					msg.put("user_login", user_login);
					msg.put("signup_status", signup_status);
					param.put("msg", msg.toString());
					String signature = Utils.shaEncode(msg.toString());
					param.put("signature", signature);
					String result = postRequest(URL_UPDATE_TRIP_SIGNUP, param.toString());
					Log.w(TAG, "URL = " + URL_UPDATE_TRIP_SIGNUP);
                    // When postRequest returned null, this constructor throws. The catch then
                    // leaves ret false, errcode -1 and errmsg "error".
                    JSONObject jsonObj = new JSONObject(result);
        			String time_cost = jsonObj.optString("time_cost");
        			Log.w(TAG,"time_cost = "+time_cost);
					// getInt and getString make both fields mandatory. If errcode parses but
					// errmsg is missing, the server's errcode is kept with errmsg "error", and ret
					// is false.
					errcode =jsonObj.getInt("errcode");
					errmsg =jsonObj.getString("errmsg");
					if (errcode == 0) {
						ret =true;
					} else {
						ret =false;
					}
				} catch (Exception e) {
					Log.v(TAG,"",e);
					ret =false;
				}
		        ResultEntity resultEntity = new ResultEntity();
		        resultEntity.ret = ret;
		        resultEntity.errcode = errcode;
		        resultEntity.errmsg = errmsg;
		        // key joins trip_id and user_login with "|". For example, trip 42 and user "u1"
		        // give "42|u1", which lets the Handler locate the row the reply belongs to.
		        resultEntity.key = trip_id+"|"+user_login;
				Message m = Message.obtain();
		        m.what = update_trip_signup;
				m.obj = resultEntity;
				h.sendMessage(m);
			}
		};
		runInThread(run);
	}
    
    /**
     * Posts two lists in one signed request and sends a ResultEntity. The lists are the
     * receiver/sender pairs of userChats and the user_login/msg_id pairs of sysMsgs. A null list
     * makes its for-each throw before any network call, so ret is false with errcode -1.
     */
    public static void user_msg_status_up(final List<SysMsgEntity> sysMsgs, final List<UserChatEntity> userChats,final Handler h) {
        Runnable run = new Runnable() {
			public void run() {
		        boolean ret =false;
		        int errcode =-1;
		        String errmsg ="error";
				JSONObject msg = new JSONObject();
                JSONObject param = new JSONObject();
                // Both arrays are created before the try so each loop only appends to them. An
                // empty input list still sends an empty array under its key.
                JSONArray user_chat_Array = new JSONArray();
                JSONArray sys_msg_Array = new JSONArray();
				try {
				    JSONObject user_chat_json;
				    JSONObject sys_msg_json;
				    for (UserChatEntity userChat : userChats) {
				        user_chat_json = new JSONObject();
				        user_chat_json.put("msg_receiver", userChat.msg_receiver);
                        user_chat_json.put("msg_sender", userChat.msg_sender);
                        user_chat_Array.put(user_chat_json);
                    }
                    // The arrays are stored as JSONArray values, so inside msg they stay real JSON
                    // arrays. Only msg itself is flattened to a string when it goes into param.
                    msg.put("user_chat", user_chat_Array);
                    for (SysMsgEntity sysMsg : sysMsgs) {
                        sys_msg_json = new JSONObject();
                        sys_msg_json.put("user_login", sysMsg.user_login);
                        sys_msg_json.put("msg_id", sysMsg.msg_id);
                        sys_msg_Array.put(sys_msg_json);
                    }
                    msg.put("sys_msg", sys_msg_Array);
					// This method computes the signature before storing msg, while the others
					// store msg first. Either order works because msg is complete by now.
					String signature = Utils.shaEncode(msg.toString());
					param.put("msg", msg.toString());
					param.put("signature", signature);
					Log.w(TAG,param.toString());
					String result = postRequest(URL_USER_MSG_STATUS_UP, param.toString());
					Log.w(TAG, "URL = " + URL_USER_MSG_STATUS_UP);
                    JSONObject jsonObj = new JSONObject(result);
        			String time_cost = jsonObj.optString("time_cost");
        			Log.w(TAG,"time_cost = "+time_cost);
					errcode =jsonObj.getInt("errcode");
					errmsg =jsonObj.getString("errmsg");
					if (errcode == 0) {
						ret =true;
					} else {
						ret =false;
					}
				} catch (Exception e) {
					ret =false;
				}
		        ResultEntity resultEntity = new ResultEntity();
		        resultEntity.ret = ret;
		        resultEntity.errcode = errcode;
		        resultEntity.errmsg = errmsg;
				Message m = Message.obtain();
		        m.what = user_msg_status_up;
				m.obj = resultEntity;
				h.sendMessage(m);
			}
		};
		runInThread(run);
	}
    
    /**
     * GETs the messages addressed to user and sends a list of TripMsgEntity. The loop runs over
     * the array's own length, so no msg_num field is needed.
     */
    public static void get_user_msg_list(final String user, final Handler h){
        Runnable run = new Runnable() {
            public void run() {
                ArrayList<TripMsgEntity> list = new ArrayList<TripMsgEntity>();
                try {
                    String getResult = getHttpResult(URL_GET_USER_MSG_LIST + user);
                    Log.w(TAG, "URL = " + URL_GET_USER_MSG_LIST);
                    if(TextUtils.isEmpty(getResult)) list=null;
                    JSONObject jsonObj = new JSONObject(getResult);
                    String time_cost = jsonObj.optString("time_cost");
                    Log.w(TAG,"time_cost = "+time_cost);
                    String msgArray_str = jsonObj.getString("msg");
                    JSONArray msgArray = new JSONArray(msgArray_str);
                    for (int i = 0; i < msgArray.length(); i++) {
                        JSONObject content = (JSONObject) msgArray.get(i);
                        TripMsgEntity msgEntity = new TripMsgEntity();
                        // optString and optLong give "" and 0 for missing fields, so a sparse
                        // entry is kept instead of failing the list. Sender name and icon are read
                        // from "sender_nicename" and "sender_icon", while get_trip_msg_list reads
                        // "msg_sender_nicename" and "msg_sender_icon".
                        msgEntity.msg_title =content.optString("msg_title");
                        msgEntity.msg_content =content.optString("msg_content");
                        msgEntity.send_time =content.optLong("send_time");
                        msgEntity.trip_id =content.optLong("trip_id");
                        msgEntity.msg_sender =content.optString("msg_sender");
                        msgEntity.msg_sender_nicename =content.optString("sender_nicename");
                        msgEntity.msg_sender_icon =content.optString("sender_icon");
                        list.add(msgEntity);
                    }
                } catch (Exception e) {
                    Log.w(TAG,"",e);
                    list=null;
                }
                Message m = Message.obtain();
                m.what = get_user_msg_list;
                m.obj = list;
                h.sendMessage(m);
            }
        };
        runInThread(run);
    }
    
    /**
     * GETs push messages for user and sends a list of PushMsgEntity, or null on failure. Every
     * field is optional: missing text becomes "" and missing numbers become 0.
     */
    public static void get_user_push_msg_list(final String user, final Handler h){
        Runnable run = new Runnable() {
            public void run() {
                ArrayList<PushMsgEntity> list = new ArrayList<PushMsgEntity>();
                try {
                    String getResult = getHttpResult(URL_GET_USER_PUSH_MSG_LIST + user);
                    Log.w(TAG, "URL = " + URL_GET_USER_PUSH_MSG_LIST);
                    if(TextUtils.isEmpty(getResult)) list=null;
                    JSONObject jsonObj = new JSONObject(getResult);
                    String time_cost = jsonObj.optString("time_cost");
                    Log.w(TAG,"time_cost = "+time_cost);
                    String msgArray_str = jsonObj.getString("msg");
                    JSONArray msgArray = new JSONArray(msgArray_str);
                    for (int i = 0; i < msgArray.length(); i++) {
                        JSONObject content = (JSONObject) msgArray.get(i);
                        PushMsgEntity msgEntity = new PushMsgEntity();
                        msgEntity.msg_title =content.optString("msg_title");
                        msgEntity.msg_content =content.optString("msg_content");
                        msgEntity.msg_time =content.optLong("msg_time");
                        msgEntity.trip_id =content.optInt("trip_id");
                        list.add(msgEntity);
                    }
                } catch (Exception e) {
                    Log.w(TAG,"",e);
                    list=null;
                }
                Message m = Message.obtain();
                m.what = get_user_push_msg_list;
                m.obj = list;
                h.sendMessage(m);
            }
        };
        runInThread(run);
    }
    
    /**
     * GETs the list for user from URL_GET_USER_THUMBS and sends the "trip_id" of each entry as a
     * string, in reply order.
     */
    public static void get_user_thumbs(final String user, final Handler h){
        Runnable run = new Runnable() {
            public void run() {
                List<String> trip_id_list =new ArrayList<String>();
                try {
                    String getResult = getHttpResult(URL_GET_USER_THUMBS + user);
                    Log.w(TAG, "URL = " + URL_GET_USER_THUMBS);
                    if(TextUtils.isEmpty(getResult)) trip_id_list=null;
                    JSONObject jsonObj = new JSONObject(getResult);
                    String time_cost = jsonObj.optString("time_cost");
                    Log.w(TAG,"time_cost = "+time_cost);
                    String msgArray_str = jsonObj.getString("msg");
                    JSONArray msgArray = new JSONArray(msgArray_str);
                    for (int i = 0; i < msgArray.length(); i++) {
                        JSONObject content = (JSONObject) msgArray.get(i);
                        // getString accepts a numeric trip_id and returns its text, for example 42
                        // becomes "42". An entry without the field throws and makes the whole list
                        // null.
                        String trip_id = content.getString("trip_id");
                        trip_id_list.add(trip_id);
                    }
                } catch (Exception e) {
                    Log.w(TAG,"",e);
                    trip_id_list=null;
                }
                Message m = Message.obtain();
                m.what = get_user_thumbs;
                m.obj = trip_id_list;
                h.sendMessage(m);
            }
        };
        runInThread(run);
    }
    
    /**
     * Delegates with a null user_icon, so the request has no user_icon part and the other fields
     * are sent as given.
     */
    public static void update_user_info(final UserEntity user,final File driving_licence,
    		final File car_licence, final Handler h) {
        update_user_info(user, driving_licence, car_licence, null, h);
    }

    /** Like the above; a non-null user_icon is sent as the user's new icon. */
    public static void update_user_info(final UserEntity user,final File driving_licence,
    		final File car_licence, final File user_icon, final Handler h) {
        // Sends profile fields plus optional image files as one multipart POST, then sends a
        // ResultEntity. errmsg tells the Handler whether the network, the server status or the
        // server's own errmsg caused a failure.
        Runnable run = new Runnable() {
            public void run() {
			    boolean ret =false;
			    int errcode =-1;
			    // This default message stays in place when anything fails before a reply is
			    // parsed, for example a null user or a JSON error.
			    String errmsg ="出现异常情况，请重新提交";
				JSONObject msg = new JSONObject();
                JSONObject param = new JSONObject();
				try {
					msg.put("user_login", user.user_login);
					msg.put("user_age", user.user_age);
					msg.put("user_driving_years", user.user_driving_years);
                    msg.put("user_skill", user.user_skill);
                    msg.put("user_job", user.user_job);
                    msg.put("user_income", user.user_income);
                    msg.put("user_emotion", user.user_emotion);
                    msg.put("car_name", user.car_name);
                    msg.put("car_desc", user.car_desc);
					param.put("msg", msg.toString());
					String signature = Utils.shaEncode(msg.toString());
					param.put("signature", signature);
					// The signed JSON goes in the text part "data", encoded as UTF-8. Each
					// non-null file adds a part named after its field, so zero to three files
					// travel in the same request.
					MultipartEntity mpEntity = new MultipartEntity();
					mpEntity.addPart("data", new StringBody(param.toString(),Charset.forName("UTF-8")));
					if(driving_licence != null){
						FileBody fileBody = new FileBody(driving_licence);
						mpEntity.addPart("driving_licence", fileBody);
					}
					if(car_licence != null){
						FileBody fileBody = new FileBody(car_licence);
						mpEntity.addPart("car_licence", fileBody);
					}
					if(user_icon != null){
						mpEntity.addPart("user_icon", new FileBody(user_icon));
					}
					HttpPost post = new HttpPost(URL_UPDATE_USER_INFO);
					post.setEntity(mpEntity);
					HttpResponse response=null;
					HttpClient client = getHttpClient();
					Log.w(TAG, "URL = " + URL_UPDATE_USER_INFO);
					// ClientProtocolException is a subclass of IOException, so it has to be caught
					// first to keep the default message. Other IO errors swap in the network
					// message and rethrow, and the outer catch keeps that message while setting
					// ret false.
					try {
						response = client.execute(post);
					} catch (ClientProtocolException e) {
						throw e;
					} catch (IOException e) {
						errmsg = "当前网络不给力，请重新提交";
						throw e;
					}
					// The status is checked here instead of through postRequest, so a non-200
					// reply gets its own message while errcode stays -1.
					if (response.getStatusLine().getStatusCode() == 200) {
						String result = EntityUtils.toString(response.getEntity());
						JSONObject	jsonObj = new JSONObject(result);
						String time_cost = jsonObj.optString("time_cost");
						Log.w(TAG,"time_cost = "+time_cost);
					    // optInt yields 0 when errcode is absent, so a 200 reply without that
					    // field counts as success. optString likewise yields "" for a missing
					    // errmsg.
					    errcode =jsonObj.optInt("errcode");
					    errmsg =jsonObj.optString("errmsg");
						if (errcode == 0) {
							ret =true;
						} else {
							ret =false;
						}
					} else {
						ret =false;
						errmsg = "服务器返回失败";
					}
				} catch (Exception e) {
				    Log.w(TAG,"",e);
					ret =false;
				}
			    ResultEntity resultEntity = new ResultEntity();
		        resultEntity.ret = ret;
		        resultEntity.errcode = errcode;
		        resultEntity.errmsg = errmsg;
				Message m = Message.obtain();
		        m.what = update_user_info;
				m.obj = resultEntity;
				h.sendMessage(m);
			}
		};
		runInThread(run);
	}
    
    /**
     * GETs the profile of user and sends a UserEntity, or null on failure. Only the "msg" field is
     * mandatory, and its value is a JSON string that is parsed a second time.
     */
    public static void get_user_info(final String user, final Handler h){
        Runnable run = new Runnable() {
            public void run() {
                UserEntity userEntity=new UserEntity();
                try {
                    String getResult = getHttpResult(URL_GET_USER_INFO + user);
                    Log.w(TAG, "URL = " + URL_GET_USER_INFO);
                    // An empty reply sets userEntity to null, and the parse below fails on it. The
                    // catch sets null again, so the Handler gets null.
                    if(TextUtils.isEmpty(getResult)) userEntity=null;
                    JSONObject jsonObj = new JSONObject(getResult);
                    String time_cost = jsonObj.optString("time_cost");
                    Log.w(TAG,"time_cost = "+time_cost);
                    String msg = jsonObj.getString("msg");
                    JSONObject msgObj = new JSONObject(msg);
                    userEntity.user_nicename = msgObj.optString("user_nicename");
                    userEntity.car_name = msgObj.optString("car_name");
                    userEntity.user_job = msgObj.optString("user_job");
                    userEntity.user_emotion = msgObj.optString("user_emotion");
                    userEntity.user_income = msgObj.optString("user_income");
                    userEntity.user_icon = msgObj.optString("user_icon");
                    userEntity.user_level = msgObj.optString("user_level");
                    userEntity.user_age = msgObj.optString("user_age");
                    userEntity.user_sex = msgObj.optString("user_sex");
                    userEntity.user_driving_years = msgObj.optString("user_driving_years");
                    userEntity.user_id_card = msgObj.optString("user_id_card");
                    // The profile's driving_licence comes from the key "user_driving_licence".
                    // Every field uses optString, so a missing key becomes "" and user_certified
                    // becomes 0.
                    userEntity.driving_licence = msgObj.optString("user_driving_licence");
                    userEntity.user_cars = msgObj.optString("user_cars");
                    userEntity.user_skill = msgObj.optString("user_skill");
                    userEntity.user_region  = msgObj.optString("user_region");
                    userEntity.login_type  = msgObj.optString("login_type");
                    userEntity.car_id =msgObj.optString("car_id");
                    userEntity.user_certified = msgObj.optInt("user_certified");
                } catch (Exception e) {
                    Log.w(TAG,"",e);
                    userEntity=null;
                }
                Message m = Message.obtain();
                m.what = get_user_info;
                m.obj = userEntity;
                h.sendMessage(m);
            }
        };
        runInThread(run);
    }
    
    /**
     * Asks for new-message counts for user since one hour ago and sends a NewMsgTagEntity with
     * sys_msg, trip_msg and signup counts, or null on failure.
     */
    public static void get_new_msg_tag(final String user, final Handler h){
        Runnable run = new Runnable() {
            public void run() {
                NewMsgTagEntity entity=new NewMsgTagEntity();
                try {
                    // send_time is one hour before now, in seconds. For example, at 10,000,000 ms
                    // it is (10,000,000 − 3,600,000) / 1000 = 6,400. user is appended without
                    // encoding.
                    String url = URL_GET_NEW_MSG_TAG + "?user=" + user + "&send_time=" +
                     (System.currentTimeMillis()-1*60*60*1000)/1000;
                    String getResult = getHttpResult(url);
                    Log.w(TAG, "URL = " + url);
                    if(TextUtils.isEmpty(getResult)) entity=null;
                    JSONObject jsonObj = new JSONObject(getResult);
                    String time_cost = jsonObj.optString("time_cost");
                    Log.w(TAG,"time_cost = "+time_cost);
                    // Here "msg" is read as a nested object with getJSONObject. Most other
                    // endpoints deliver "msg" as a string that needs a second parse.
                    JSONObject msgObj = jsonObj.getJSONObject("msg");
                    entity.sys_msg = msgObj.optInt("sys_msg");
                    entity.trip_msg = msgObj.optInt("trip_msg");
                    entity.signup = msgObj.optInt("signup");
                } catch (Exception e) {
                    Log.w(TAG,"",e);
                    entity=null;
                }
                Message m = Message.obtain();
                m.what = get_new_msg_tag;
                m.obj = entity;
                h.sendMessage(m);
            }
        };
        runInThread(run);
    }
    
    
    /**
     * GETs one trip by id and sends a TripInfoEntity with its fields and agreed signups, or null
     * on failure. "trip_info" is a JSON string that is parsed again into content.
     */
    public static void get_trip_info(final long trip_id, final Handler h) {
        Runnable run = new Runnable() {
            public void run() {
                TripInfoEntity tripInfo=new TripInfoEntity();
                try {
                    String getResult = getHttpResult(URL_GET_TRIP_INFO + trip_id);
                    Log.w(TAG, "URL = " + URL_GET_TRIP_INFO);
                    if(TextUtils.isEmpty(getResult)) tripInfo=null;
                    JSONObject jsonObj = new JSONObject(getResult);
                    String time_cost = jsonObj.optString("time_cost");
                    Log.w(TAG,"time_cost = "+time_cost);
                    String msg = jsonObj.getString("trip_info");
                    TripInfoEntity.SignupEntity signup=null;
                    // SERVER_TIME is updated before the inner trip is parsed, so the new value
                    // stays even when a later step fails and the Handler receives null.
                    SERVER_TIME = jsonObj.optLong("server_now");
                    JSONObject content = new JSONObject(msg);
                    // "signup_agreed" is optional. A missing array yields null, which the loop
                    // condition checks, so such a trip simply has no signups added.
                    JSONArray signupArray= content.optJSONArray("signup_agreed");
                    for (int i = 0; signupArray != null && i < signupArray.length(); i++) {
                        signup = new TripInfoEntity.SignupEntity();
                        JSONObject jsonObj1 = (JSONObject) signupArray.get(i);
                        signup.user_login =jsonObj1.optString("user_login");
                        signup.user_nicename =jsonObj1.optString("user_nicename");
                        signup.user_icon =jsonObj1.optString("user_icon");
                        signup.signup_status =jsonObj1.optInt("signup_status");
                        signup.user_sex =jsonObj1.optInt("user_sex");
                        signup.car_id =jsonObj1.optInt("car_id");
                        signup.signup_status =jsonObj1.optInt("signup_status");
                        tripInfo.signUpList.add(signup);
                    }
                    // The scalar fields are filled only after every signup parsed. A malformed
                    // signup entry therefore discards the whole trip, not just that entry.
                    tripInfo.trip_id = content.optLong("trip_id");
                    tripInfo.trip_creator = content.optString("trip_creator");
                    tripInfo.trip_title = content.optString("trip_title");
                    tripInfo.trip_scene = content.optString("trip_scene");
                    tripInfo.trip_purpose = content.optString("trip_purpose");
                    tripInfo.start_date = content.optLong("start_date");
                    tripInfo.end_date = content.optLong("end_date");
                    tripInfo.trip_duration = content.optInt("trip_duration");
                    tripInfo.start_place = content.optString("start_place");
                    tripInfo.end_place = content.optString("end_place");
                    tripInfo.trip_path = content.optString("trip_path");
                    tripInfo.trip_km = content.optInt("trip_km");
                    tripInfo.trip_desc = content.optString("trip_desc");
                    tripInfo.plan_car_num = content.optInt("plan_car_num");
                    tripInfo.plan_user_num = content.optInt("plan_user_num");
                    tripInfo.page_view = content.optInt("page_view");
                    tripInfo.thumbs_up = content.optInt("thumbs_up");
                    tripInfo.trip_msg_num = content.optInt("trip_msg_num");
                    tripInfo.trip_creator_icon = content.optString("trip_creator_icon");
                    tripInfo.trip_creator_nicename = content.optString("trip_creator_nicename");
                } catch (Exception e) {
                    Log.w(TAG,"",e);
                    tripInfo=null;
                }
                Message m = Message.obtain();
                m.what = get_trip_info;
                m.obj = tripInfo;
                h.sendMessage(m);
            }
        };
        runInThread(run);
    }
    
    /**
     * Exchanges code for a WeiXinUserInfo by GET, appending code unencoded and release as a
     * number. Every profile field is optional and becomes "" when absent.
     */
    public static void get_userinfo_wx(final String code,final int release, final Handler h) {
        Runnable run = new Runnable() {
            public void run() {
                WeiXinUserInfo userInfo =new WeiXinUserInfo();
                try {
                    String getResult = getHttpResult(URL_GET_USERINFO_WX + code + "&release="+release);
                    Log.w(TAG, "URL = " + URL_GET_USERINFO_WX);
                    // An empty reply sets userInfo to null, and the parse below fails on it. The
                    // catch sets null again, so the Handler gets null.
                    if(TextUtils.isEmpty(getResult)) userInfo=null;
                    JSONObject jsonObj = new JSONObject(getResult);
                    userInfo.openid=jsonObj.optString("openid");
                    userInfo.nickname =jsonObj.optString("nickname");
                    userInfo.sex =jsonObj.optString("sex");
                    userInfo.city =jsonObj.optString("city");
                    userInfo.province =jsonObj.optString("province");
                    userInfo.country =jsonObj.optString("country");
                    userInfo.headimgurl=jsonObj.optString("headimgurl");
                    userInfo.unionid=jsonObj.optString("unionid");
                } catch (Exception e) {
                    Log.w(TAG,"",e);
                    userInfo=null;
                }
                Message m = Message.obtain();
                m.what = get_userinfo_wx;
                m.obj = userInfo;
                h.sendMessage(m);
            }
        };
        runInThread(run);
    }
    
    
    /**
     * Posts the signed trip fields as the form field "data" and sends a TripResultEntity. Its
     * trip_id carries the id the server returned.
     */
    @SuppressWarnings("unused")
	public static void create_trip(final TripEntity tripEntity, final Handler h) {
        Runnable run = new Runnable() {
            public void run() {
                boolean ret =false;
                int errcode =-1;
                String errmsg ="error";
                long trip_id = -1L;
                JSONObject msg = new JSONObject();
                JSONObject param = new JSONObject();
                try {
                    msg.put("trip_creator", tripEntity.trip_creator);
                    msg.put("trip_title",  tripEntity.trip_title);
                    msg.put("trip_scene",  tripEntity.trip_scene);
                    msg.put("trip_purpose",  tripEntity.trip_purpose);
                    msg.put("start_date", tripEntity.start_date);
                    msg.put("end_date", tripEntity.end_date);
                    msg.put("trip_duration", tripEntity.trip_duration);
                    msg.put("start_place", tripEntity.start_place);
                    msg.put("end_place", tripEntity.end_place);
                    msg.put("trip_path", tripEntity.trip_path);
                    msg.put("trip_km", tripEntity.trip_km);
                    msg.put("trip_desc", tripEntity.trip_desc);
                    msg.put("plan_car_num", tripEntity.plan_car_num);
                    msg.put("plan_user_num", tripEntity.plan_user_num);
                    param.put("msg", msg.toString());
                    String signature = Utils.shaEncode(msg.toString());
                    param.put("signature", signature);

                    // This is the same form encoding postRequest uses. It is built inline here so
                    // the status and the JSON reply can be read directly.
                    List<NameValuePair> data = new ArrayList<NameValuePair>();
                    data.add(new BasicNameValuePair("data", param.toString()));

                    HttpPost post = new HttpPost(URL_CREATE_TRIP);
                    post.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));

                    HttpClient client = getHttpClient();
                    HttpResponse response = client.execute(post);
                    Log.w(TAG, "URL = " + URL_CREATE_TRIP);
                    
                    // A non-200 status throws nothing and is not treated as an error. ret,
                    // errcode, errmsg and trip_id keep their defaults of false, -1, "error" and
                    // -1.
                    if (response.getStatusLine().getStatusCode() == 200) {
                        String result = EntityUtils.toString(response.getEntity());
                        JSONObject jsonObj = new JSONObject(result);
                        String time_cost = jsonObj.optString("time_cost");
                        Log.w(TAG,"time_cost = "+time_cost);
                        errcode =jsonObj.optInt("errcode");
                        errmsg =jsonObj.optString("errmsg");
                        // trip_id is copied whatever errcode says, so the Handler should check ret
                        // before using it.
                        trip_id = jsonObj.optLong("trip_id");
                        if (errcode == 0) {
                            ret =true;
                        } else {
                            ret =false;
                        }
                    }
                } catch (Exception e) {
                    Log.v(TAG,"",e);
                    ret =false;
                }
                TripResultEntity resultEntity = new TripResultEntity();
                resultEntity.ret = ret;
                resultEntity.errcode = errcode;
                resultEntity.errmsg = errmsg;
                resultEntity.trip_id = trip_id;
                Message m = Message.obtain();
                m.what = create_trip;
                m.obj = resultEntity;
                h.sendMessage(m);
            }
        };
        runInThread(run);
    }
    
    /**
     * Posts a signed message on a trip as the form field "data" and sends a TripMsgResultEntity.
     * That result carries the caller's tripMsg so the Handler knows which message the reply
     * concerns.
     */
    @SuppressWarnings("unused")
	public static void leave_trip_msg(final TripMsgEntity tripMsg, final Handler h) {
        Runnable run = new Runnable() {
            public void run() {
                boolean ret =false;
                int errcode =-1;
                String errmsg ="error";
                JSONObject msg = new JSONObject();
                JSONObject param = new JSONObject();
                try {
                    msg.put("trip_id", tripMsg.trip_id);
                    msg.put("msg_title",  tripMsg.msg_title);
                    msg.put("msg_content",  tripMsg.msg_content);
                    msg.put("send_time",  tripMsg.send_time);
                    msg.put("msg_sender", tripMsg.msg_sender);
                    param.put("msg", msg.toString());
                    String signature = Utils.shaEncode(msg.toString());
                    param.put("signature", signature);
                    
                    List<NameValuePair> data = new ArrayList<NameValuePair>();
                    data.add(new BasicNameValuePair("data", param.toString()));
                    HttpPost post = new HttpPost(URL_LEAVE_TRIP_MSG);
                    post.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));
                    
                    HttpClient client = getHttpClient();
                    HttpResponse response = client.execute(post);
                    Log.w(TAG, "URL = " + URL_LEAVE_TRIP_MSG);
                    if (response.getStatusLine().getStatusCode() == 200) {
                        String result = EntityUtils.toString(response.getEntity());
                        JSONObject jsonObj = new JSONObject(result);
                        String time_cost = jsonObj.optString("time_cost");
                        Log.w(TAG,"time_cost = "+time_cost);
                        // getInt and getString make errcode and errmsg mandatory here. create_trip
                        // reads the same fields with optInt and optString instead.
                        errcode =jsonObj.getInt("errcode");
                        errmsg =jsonObj.getString("errmsg");
                        if (errcode == 0) {
                            ret =true;
                        } else {
                            ret =false;
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG,"",e);
                    ret =false;
                }
                TripMsgResultEntity resultEntity = new TripMsgResultEntity();
                resultEntity.ret = ret;
                resultEntity.errcode = errcode;
                resultEntity.errmsg = errmsg;
                resultEntity.entity = tripMsg;
                Message m = Message.obtain();
                m.what = leave_trip_msg;
                m.obj = resultEntity;
                h.sendMessage(m);
            }
        };
        runInThread(run);
    }
    
    /**
     * GETs trips filtered by user, start_date and place, and sends a list of TripEntity. Unlike
     * the other trip readers, it also fills trip_status.
     */
    public static void get_trip_list(final String user, final String start_date, final String place, final Handler h){
        Runnable run = new Runnable() {
            public void run() {
                ArrayList<TripEntity> list = new ArrayList<TripEntity>();
                try {
                    // Only place is URL-encoded, while user and start_date are appended as they
                    // are. URLEncoder.encode throws on a null place, so that case ends with a null
                    // list.
                    String url=URL_GET_TRIP_LIST + "?user=" + user + "&start_date=" + start_date + "&place=" + URLEncoder.encode(place, "UTF-8");
                    Log.w(TAG,"url = "+url);
                    String getResult = getHttpResult(url);
                    // An empty reply sets list to null, and the parse on the next line fails on
                    // it. The catch sets null again, so the Handler receives null.
                    if(TextUtils.isEmpty(getResult)) list=null;
                    JSONObject jsonObj = new JSONObject(getResult);
                    String time_cost = jsonObj.optString("time_cost");
                    Log.w(TAG,"time_cost = "+time_cost);
                    String msgStr = jsonObj.getString("msg");
                    JSONArray msgArray = new JSONArray(msgStr);
                    // msg_num bounds the loop instead of the array length. A count larger than the
                    // array makes get(i) throw and the whole list null, while a smaller count
                    // drops the trailing trips.
                    int msg_num = Integer.parseInt(jsonObj.getString("msg_num"));
                    SERVER_TIME = jsonObj.optLong("server_now");
                    for (int i = 0; i < msg_num; i++) {
                        JSONObject content = (JSONObject) msgArray.get(i);
                        TripEntity trip = new TripEntity();
                        trip.trip_id =content.optLong("trip_id");
                        trip.trip_creator =content.optString("trip_creator");
                        trip.trip_status =content.optString("trip_status");
                        trip.trip_title =content.optString("trip_title");
                        trip.trip_scene =content.optString("trip_scene");
                        trip.trip_purpose =content.optString("trip_purpose");
                        trip.start_date =content.optLong("start_date");
                        trip.end_date =content.optLong("end_date");
                        trip.trip_duration =content.optInt("trip_duration");
                        trip.start_place =content.optString("start_place");
                        trip.end_place =content.optString("end_place");
                        trip.trip_path =content.optString("trip_path");
                        trip.trip_km =content.optInt("trip_km");
                        trip.trip_desc =content.optString("trip_desc");
                        trip.plan_car_num =content.optInt("plan_car_num");
                        trip.plan_user_num =content.optInt("plan_user_num");
                        trip.page_view =content.optInt("page_view");
                        trip.thumbs_up =content.optInt("thumbs_up");
                        trip.trip_creator_nicename =content.optString("trip_creator_nicename");
                        trip.trip_creator_icon =content.optString("trip_creator_icon");
                        trip.trip_msg_num =content.optInt("trip_msg_num");
                        list.add(trip);
                    }
                } catch (Exception e) {
                    Log.w(TAG,"",e);
                    list=null;
                }
                Message m = Message.obtain();
                m.what = get_trip_list;
                m.obj = list;
                h.sendMessage(m);
            }
        };
        runInThread(run);
    }
    
    /**
     * GETs URL_THUMBUP_TRIP with thumbs=1 for one user and trip, then sends a ResultEntity. A null
     * reply makes the parse throw, so ret is false with errcode -1.
     */
    public static void thumbs_trip(final String user, final long trip_id,final Handler h){
        Runnable run = new Runnable() {
            public void run() {
                boolean ret=false;
                int errcode=-1;
                String errmsg="error";
                try {
                    String url = URL_THUMBUP_TRIP + "?user="+user+"&trip_id=" + trip_id + "&thumbs=1";
                    String getResult = getHttpResult(url);
                    Log.w(TAG, "URL = " + url);
                    JSONObject jsonObj = new JSONObject(getResult);
                    String time_cost = jsonObj.optString("time_cost");
                    Log.w(TAG,"time_cost = "+time_cost);
                    errcode =jsonObj.getInt("errcode");
                    errmsg =jsonObj.getString("errmsg");
                    if (errcode == 0) {
                        ret =true;
                    } else {
                        ret =false;
                    }
                } catch (Exception e) {
                    Log.w(TAG,"",e);
                    ret =false;
                }
                ResultEntity resultEntity = new ResultEntity();
                resultEntity.ret = ret;
                resultEntity.errcode = errcode;
                resultEntity.errmsg = errmsg;
                // key is trip_id as text, for example 42 becomes "42", so the Handler can update
                // the matching trip.
                resultEntity.key =trip_id+"";
                Message m = Message.obtain();
                m.what = thumbs_trip;
                m.obj =resultEntity;
                h.sendMessage(m);
            }
        };
        runInThread(run);
    }
    
    /**
     * Same flow as thumbs_trip against URL_PV_TRIP with pv=1. key again carries trip_id as text.
     */
    public static void pv_trip(final String user,final long trip_id,final Handler h){
        Runnable run = new Runnable() {
            public void run() {
                boolean ret=false;
                int errcode=-1;
                String errmsg="error";
                try {
                    String url = URL_PV_TRIP + "?user="+user+"&trip_id=" + trip_id + "&pv=1";
                    String getResult = getHttpResult(url);
                    Log.w(TAG, "URL = " + url);
                    JSONObject jsonObj = new JSONObject(getResult);
                    String time_cost = jsonObj.optString("time_cost");
                    Log.w(TAG,"time_cost = "+time_cost);
                    errcode =jsonObj.getInt("errcode");
                    errmsg =jsonObj.getString("errmsg");
                    if (errcode == 0) {
                        ret =true;
                    } else {
                        ret =false;
                    }
                } catch (Exception e) {
                    Log.w(TAG,"",e);
                    ret =false;
                }
                ResultEntity resultEntity = new ResultEntity();
                resultEntity.ret = ret;
                resultEntity.errcode = errcode;
                resultEntity.errmsg = errmsg;
                resultEntity.key = trip_id+"";
                Message m = Message.obtain();
                m.what = pv_trip;
                m.obj =resultEntity;
                h.sendMessage(m);
            }
        };
        runInThread(run);
    }
    
    /**
     * GETs the messages of one trip and sends a list of TripMsgEntity. scroll is not sent to the
     * server; it is passed back to the Handler in arg1.
     */
    public static void get_trip_msg_list(final String trip_id,final int scroll,final Handler h){
        Runnable run = new Runnable() {
            public void run() {
                ArrayList<TripMsgEntity> list = new ArrayList<TripMsgEntity>();
                try {
                   String url =URL_GET_TRIP_MSG_LIST + "?trip_id=" + trip_id;
                   String getResult = getHttpResult(url);
                   Log.w(TAG, "URL = " + url);
                   // An empty reply sets list to null, and the parse on the next line fails on it.
                   // The catch sets null again, so the Handler receives null.
                   if(TextUtils.isEmpty(getResult)) list=null;
                   JSONObject jsonObj = new JSONObject(getResult);
                   String msgStr = jsonObj.getString("msg");
                   String time_cost = jsonObj.optString("time_cost");
                   Log.w(TAG,"time_cost = "+time_cost);
                   JSONArray msgArray = new JSONArray(msgStr);
                   // msg_num bounds the loop as in get_trip_list, so a count larger than the array
                   // ends in a null list.
                   int msg_num = Integer.parseInt(jsonObj.getString("msg_num"));
                   for (int i = 0; i < msg_num; i++) {
                       JSONObject content = (JSONObject) msgArray.get(i);
                       TripMsgEntity tripMsg = new TripMsgEntity();
                       // Every field is read with a getter, so one entry missing any of them fails
                       // the whole list. get_user_msg_list reads the same kind of entity
                       // leniently.
                       tripMsg.trip_id =content.getLong("trip_id");
                       tripMsg.msg_title =content.getString("msg_title");
                       tripMsg.msg_content =content.getString("msg_content");
                       tripMsg.send_time =content.getLong("send_time");
                       tripMsg.msg_sender =content.getString("msg_sender");
                       tripMsg.msg_sender_nicename =content.getString("msg_sender_nicename");
                       tripMsg.msg_sender_icon =content.getString("msg_sender_icon");
                       list.add(tripMsg);
                   }
                } catch (Exception e) {
                    Log.w(TAG,"",e);
                    list=null;
                }
                Message m = Message.obtain();
                m.what = get_trip_msg_list;
                // arg1 returns the caller's scroll value unchanged, for success and failure alike.
                m.arg1= scroll;
                m.obj = list;
                h.sendMessage(m);
            }
        };
        runInThread(run);
    }
    
    /**
     * GETs image entries for scene, which is appended unencoded, and sends them as a list of
     * strings, or null on failure.
     */
    public static void get_scene_list(final String scene,final Handler h){
        Runnable run = new Runnable() {
            public void run() {
                List<String> imgs = new ArrayList<String>();
                try {
                   String url =URL_GET_SCENE_LIST + "?scene=" + scene;
                   String getResult = getHttpResult(url);
                   Log.w(TAG, "URL = " + url);
                   if(TextUtils.isEmpty(getResult)) imgs=null;
                   JSONObject jsonObj = new JSONObject(getResult);
                   String time_cost = jsonObj.optString("time_cost");
                   Log.w(TAG,"time_cost = "+time_cost);
                   String msgStr = jsonObj.getString("msg");
                   JSONArray msgArray = new JSONArray(msgStr);
                   for (int i = 0; i < msgArray.length(); i++) {
                       // Each element's toString is taken. A string element arrives unchanged, and
                       // an object element arrives as its JSON text.
                       String img = msgArray.get(i).toString();
                       imgs.add(img);
                   }
                } catch (Exception e) {
                    Log.w(TAG,"",e);
                    imgs=null;
                }
                Message m = Message.obtain();
                m.what = get_scene_list;
                m.obj = imgs;
                h.sendMessage(m);
            }
        };
        runInThread(run);
    }
    
    /**
     * Posts a signed signup of user_login with car_id to a trip and sends a ResultEntity. trip_id
     * is a String here, so msg holds it as a JSON string, whereas update_trip_signup puts a long.
     */
    @SuppressWarnings("unused")
    public static void signup_trip(final String trip_id,final String trip_creator,final String user_login,
    		final String car_id, final Handler h) {
        Runnable run = new Runnable() {
            public void run() {
                boolean ret =false;
                int errcode =-1;
                // Default errmsg is the text "-1". It is kept when the status is not 200 or
                // nothing could be parsed.
                String errmsg ="-1";
                JSONObject msg = new JSONObject();
                JSONObject param = new JSONObject();
                try {
                    msg.put("trip_id", trip_id);
                    msg.put("trip_creator", trip_creator);
                    msg.put("user_login", user_login);
                    msg.put("car_id", car_id);
                    param.put("msg", msg.toString());
                    String signature = Utils.shaEncode(msg.toString());
                    param.put("signature", signature);
                    Log.w(TAG,param.toString());
                    
                    List<NameValuePair> data = new ArrayList<NameValuePair>();
                    data.add(new BasicNameValuePair("data", param.toString()));
                    
                    HttpPost post = new HttpPost(URL_SIGNUP_TRIP);
                    post.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));
                    
                    HttpClient client = getHttpClient();
                    HttpResponse response = client.execute(post);
                    Log.w(TAG, "URL = " + URL_SIGNUP_TRIP);
                    
                    if (response.getStatusLine().getStatusCode() == 200) {
                        String result = EntityUtils.toString(response.getEntity());
                        JSONObject jsonObj = new JSONObject(result);
                        String time_cost = jsonObj.optString("time_cost");
                        Log.w(TAG,"time_cost = "+time_cost);
                        errcode =jsonObj.getInt("errcode");
                        errmsg =jsonObj.getString("errmsg");
                        if (errcode == 0) {
                            ret =true;
                        } else {
                            ret =false;
                        }
                    }
                } catch (Exception e) {
                    Log.v(TAG,"",e);
                    ret =false;
                }
                ResultEntity resultEntity = new ResultEntity();
                resultEntity.ret = ret;
                resultEntity.errcode = errcode;
                resultEntity.errmsg = errmsg;
                Message m = Message.obtain();
                m.what = signup_trip;
                m.obj = resultEntity;
                h.sendMessage(m);
            }
        };
        runInThread(run);
    }

    /**
     * Posts a signed cancellation for user_login on the trip and sends a ResultEntity. It uses the
     * same flow and defaults as signup_trip.
     */
    public static void cancel_signup(final String trip_id,final String user_login, final Handler h) {
        Runnable run = new Runnable() {
            public void run() {
                boolean ret =false;
                int errcode =-1;
                String errmsg ="-1";
                JSONObject msg = new JSONObject();
                JSONObject param = new JSONObject();
                try {
                    msg.put("trip_id", trip_id);
                    msg.put("user_login", user_login);
                    param.put("msg", msg.toString());
                    String signature = Utils.shaEncode(msg.toString());
                    param.put("signature", signature);
                    Log.w(TAG,param.toString());
                    
                    List<NameValuePair> data = new ArrayList<NameValuePair>();
                    data.add(new BasicNameValuePair("data", param.toString()));
                    
                    HttpPost post = new HttpPost(URL_CANCEL_SIGNUP);
                    post.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));
                    
                    HttpClient client = getHttpClient();
                    HttpResponse response = client.execute(post);
                    Log.w(TAG, "URL = " + URL_CANCEL_SIGNUP);
                    
                    if (response.getStatusLine().getStatusCode() == 200) {
                        String result = EntityUtils.toString(response.getEntity());
                        JSONObject jsonObj = new JSONObject(result);
                        String time_cost = jsonObj.optString("time_cost");
                        Log.w(TAG,"time_cost = "+time_cost);
                        errcode =jsonObj.getInt("errcode");
                        errmsg =jsonObj.getString("errmsg");
                        if (errcode == 0) {
                            ret =true;
                        } else {
                            ret =false;
                        }
                    }
                } catch (Exception e) {
                    Log.v(TAG,"",e);
                    ret =false;
                }
                ResultEntity resultEntity = new ResultEntity();
                resultEntity.ret = ret;
                resultEntity.errcode = errcode;
                resultEntity.errmsg = errmsg;
                Message m = Message.obtain();
                m.what = cancel_signup;
                m.obj = resultEntity;
                h.sendMessage(m);
            }
        };
        runInThread(run);
    }

	/**
	 * Shared by register, login, get_userinfo_wb, update_trip_signup and user_msg_status_up. It
	 * wraps param in the UTF-8 form field "data" and POSTs it. It returns the body for status 200,
	 * and null for any other status or for an exception, which is only logged.
	 */
	private static String postRequest(String url, String param) {
        String ret = null;
        HttpPost request = new HttpPost(url);
        List<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("data", param));

        try {
            request.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));
            HttpResponse httpResponse = getHttpClient().execute(request);
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                ret = EntityUtils.toString(httpResponse.getEntity());
            } else {
                // An unread body would keep the pooled connection.
                EntityUtils.consume(httpResponse.getEntity());
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return ret;
    }
    
	/**
	 * synchronized so that two threads making their first request together cannot each create a
	 * client. Every call after the first returns the same instance.
	 */
	public static synchronized HttpClient getHttpClient() {
        if (sHttpClient == null) {
            sHttpClient = AndroidHttpClient.newInstance("");
        }
        return sHttpClient;
    }
	
	/**
	 * GET counterpart of postRequest, used by every read method. It returns the body for status
	 * 200, and null for other statuses or on an exception, which is logged.
	 */
	private static String getHttpResult(String url) {
		String ret = null;
        HttpGet request = new HttpGet(url);
        try {
            HttpResponse httpResponse = getHttpClient().execute(request);
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                ret = EntityUtils.toString(httpResponse.getEntity());
            } else {
                // An unread body would keep the pooled connection.
                EntityUtils.consume(httpResponse.getEntity());
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return ret;
	}
	
	/**
	 * GETs trips matching query for user and sends a list of TripEntity, or null on failure. user
	 * is appended unencoded.
	 */
	public static void search_trip_list(final String user, final String query, final Handler h) {
        Runnable run = new Runnable() {
            public void run() {
                ArrayList<TripEntity> list = new ArrayList<TripEntity>();
                try {
                    // the search text is free user input, so it is encoded for the query string
                    String getResult = getHttpResult(URL_SEARCH_TRIP_LIST + "?user=" + user + "&query="
                            + URLEncoder.encode(String.valueOf(query), "UTF-8"));
                    if(TextUtils.isEmpty(getResult)) list=null;
                    JSONObject jsonObj = new JSONObject(getResult);
                    String msg = jsonObj.getString("msg");
                    // msg_num bounds the loop as in getTrips, so a count larger than the array
                    // ends in a null list.
                    int msg_num = Integer.parseInt(jsonObj.getString("msg_num"));
                    String time_cost = jsonObj.optString("time_cost");
                    Log.w(TAG,"time_cost = "+time_cost);
                    JSONArray msgArray = new JSONArray(msg);
                    for (int i = 0; i < msg_num; i++) {
                        JSONObject content = (JSONObject) msgArray.get(i);
                        TripEntity trip = new TripEntity();
                        trip.trip_id =content.optLong("trip_id");
                        trip.trip_creator =content.optString("trip_creator");
                        trip.trip_title =content.optString("trip_title");
                        trip.trip_scene =content.optString("trip_scene");
                        trip.trip_purpose =content.optString("trip_purpose");
                        trip.start_date =content.optLong("start_date");
                        trip.end_date =content.optLong("end_date");
                        trip.trip_duration =content.optInt("trip_duration");
                        trip.start_place =content.optString("start_place");
                        trip.end_place =content.optString("end_place");
                        trip.trip_path =content.optString("trip_path");
                        trip.trip_km =content.optInt("trip_km");
                        trip.trip_desc =content.optString("trip_desc");
                        trip.plan_car_num =content.optInt("plan_car_num");
                        trip.plan_user_num =content.optInt("plan_user_num");
                        trip.page_view =content.optInt("page_view");
                        trip.thumbs_up =content.optInt("thumbs_up");
                        trip.trip_msg_num = content.optInt("trip_msg_num");
                        trip.trip_creator_icon = content.optString("trip_creator_icon");
                        trip.trip_creator_nicename = content.optString("trip_creator_nicename");
                        list.add(trip);
                     }
                 } catch (Exception e) {
                     Log.w(TAG,"",e);
                     list=null;
                 }
                 Message m = Message.obtain();
                 m.what = search_trip_list;
                 m.obj = list;
                 h.sendMessage(m);
             }
         };
         runInThread(run);
     }
    
    /**
     * Shared parser behind get_created_trip_list and get_parted_trip_list. It returns a list in
     * reply order, or null for an empty reply, a parse error or a msg_num above the array length.
     */
    private static List<TripEntity> getTrips(String url, String user) {
        ArrayList<TripEntity> list = new ArrayList<TripEntity>();
        try {
            Log.w(TAG, "URL = " + url);
            // url must end with "user=" because user is appended directly, and without encoding.
            String getResult = getHttpResult(url+user);
            // The empty case is checked before parsing, so it returns null here without reaching
            // the catch or logging anything.
            if(TextUtils.isEmpty(getResult)) {
                list=null;
            } else {
                JSONObject jsonObj = new JSONObject(getResult);
                String msg = jsonObj.getString("msg");
                int msg_num = Integer.parseInt(jsonObj.getString("msg_num"));
                String time_cost = jsonObj.optString("time_cost");
                Log.w(TAG,"time_cost = "+time_cost);
                // This refreshes the shared SERVER_TIME from "server_now", and it sets 0 when the
                // field is absent. The update happens before the trips are parsed, so it stays
                // even if parsing later fails.
                SERVER_TIME = jsonObj.optLong("server_now");
                JSONArray msgArray = new JSONArray(msg);
                for (int i = 0; i < msg_num; i++) {
                    JSONObject content = (JSONObject) msgArray.get(i);
                    TripEntity trip = new TripEntity();
                    trip.trip_id =content.optLong("trip_id");
                    trip.trip_creator =content.optString("trip_creator");
                    trip.trip_title =content.optString("trip_title");
                    trip.trip_scene =content.optString("trip_scene");
                    trip.trip_purpose =content.optString("trip_purpose");
                    trip.start_date =content.optLong("start_date");
                    trip.end_date =content.optLong("end_date");
                    trip.trip_duration =content.optInt("trip_duration");
                    trip.start_place =content.optString("start_place");
                    trip.end_place =content.optString("end_place");
                    trip.trip_path =content.optString("trip_path");
                    trip.trip_km =content.optInt("trip_km");
                    trip.trip_desc =content.optString("trip_desc");
                    trip.plan_car_num =content.optInt("plan_car_num");
                    trip.plan_user_num =content.optInt("plan_user_num");
                    trip.page_view =content.optInt("page_view");
                    trip.thumbs_up =content.optInt("thumbs_up");
                    trip.trip_msg_num =content.optInt("trip_msg_num");
                    trip.trip_creator_icon =content.optString("trip_creator_icon");
                    trip.trip_creator_nicename =content.optString("trip_creator_nicename");
                    list.add(trip);
                }
            }
        } catch (Exception e) {
            Log.w(TAG,"",e);
            list=null;
        }
        return list;
    }
}
