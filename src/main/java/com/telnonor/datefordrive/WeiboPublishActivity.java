/*
 * Lets the user edit and post a Weibo status, optionally with an image decoded from a file path,
 * using an OAuth2 token stored by AccessTokenKeeper. onCreate starts an SSO sign-in when no valid
 * stored token exists, then fills the text, image and link from the launching Intent. A text
 * watcher keeps mWeiboText equal to the editor and shows the characters left. The share button
 * checks the length and starts a PublishTask, which posts off the UI thread and maps the JSON
 * reply to a WeiboPublishResult that picks a toast, closing the screen or a new sign-in.
 */
package com.telnonor.datefordrive;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.LogUtil;
import com.telnonor.datefordrive.ui.CommonLoadingCircleDialog;
import com.telnonor.datefordrive.weibo.AccessTokenKeeper;
import com.telnonor.datefordrive.weibo.StatusesAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboPublishActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = WeiboPublishActivity.class.getSimpleName();
	/** 微博 Web 授权类，提供登陆等功能  */  
	private AuthInfo mAuthInfo;
	/** 显示认证后的信息，如 AccessToken */  
	private Oauth2AccessToken mAccessToken;
	/** SSO 授权处理 */
	private SsoHandler mSsoHandler;

	private static final String REDIRECT_URL = "http://www.app-host.example";

	/**
	 * Character budget for the user's own text: 140 minus the length of the link appended at
	 * publish time, so a 23-character link leaves 117.
	 */
	private int mTextMaxLength;
	private TextView mLeftWordTip;
	private CheckBox mFollowCheckBox;

	private EditText mTextView;
	private ImageView mImage;
	private static final String[] BLACK_WORDS = new String[] { "http://",
		"https://" };
	private boolean mFixTextLayout = false;

	/**
	 * Text of the last post that returned SUCCESS; doInBackground compares against it to report
	 * DUPLICATION without a network call.
	 */
	private String mLastWeiboText;
	/**
	 * Current text to post: set first from the Intent extra, then overwritten by mWatcher on every
	 * edit.
	 */
	private String mWeiboText;
	private String mImagePath;
	/**
	 * Link appended after the user's text when posting; its length is reserved out of the 140 in
	 * mTextMaxLength.
	 */
	private String mShowDefaultUrl;

	/**
	 * The single publish task in flight; replaced on each share and cleared on destroy or when the
	 * progress dialog is cancelled.
	 */
	private PublishTask mPublishTask = null;

	private ImageView back_btn;
	private TextView back_btn_title;
	private TextView title;
	private TextView edit_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weibo_publish);

		// The layout carries its own bar (back button, title, share button), so the platform
		// action bar is hidden.
		getActionBar().hide();

		LogUtil.disableLog();
		// Sign-in runs asynchronously; initData and initView still run at once, so the screen is
		// filled while SSO is in progress.
		Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(this);
		if (accessToken == null || !accessToken.isSessionValid()) {
			requestLogin();
		}
		initData();
		initView();
	}

	private void initData() {
		Intent intent=getIntent();
		mWeiboText=intent.getStringExtra("KEY_TITLE_FOR_WEIBO");
		mImagePath=intent.getStringExtra("KEY_IMAGE_PATH_FOR_WEIBO");
		mShowDefaultUrl=intent.getStringExtra("KEY_SHOW_DEFAULT_URL_WEIBO");
			
		mTextMaxLength = 140 - mShowDefaultUrl.length();
	}

	private void initView() {
		Bitmap mScreenShotBmp;

		LinearLayout layout = (LinearLayout) findViewById(R.id.container);
		back_btn=(ImageView)findViewById(R.id.back_btn);
		back_btn.setOnClickListener(this);
		back_btn_title=(TextView)findViewById(R.id.back_btn_title);
		back_btn_title.setText(R.string.share_to_wb);
		back_btn_title.setOnClickListener(this);
		title=(TextView)findViewById(R.id.title);
		title.setText("");
		edit_btn=(TextView)findViewById(R.id.edit_btn);
		edit_btn.setText(R.string.share);
		edit_btn.setOnClickListener(this);

		mTextView = (EditText) findViewById(R.id.text);
		mTextView.addTextChangedListener(mWatcher);

		mLeftWordTip = (TextView) findViewById(R.id.words);
		mImage = (ImageView) findViewById(R.id.image);
		mFollowCheckBox = (CheckBox) findViewById(R.id.weibo_follow);

		mScreenShotBmp=null;
		// The image is optional: a missing path, or a file decodeFile cannot read (null result),
		// hides the view.
		if(!TextUtils.isEmpty(mImagePath)) {
			mScreenShotBmp=BitmapFactory.decodeFile(mImagePath);
		}
		if (mScreenShotBmp == null) {
			mImage.setVisibility(View.GONE);
		} else {
			mImage.setImageBitmap(mScreenShotBmp);
			mImage.setOnClickListener(this);
		}

		// setText fires mWatcher, which updates mWeiboText and the remaining-count label, so
		// mLeftWordTip must already be assigned; the cursor is then moved to the end of the text.
		mTextView.setText(mWeiboText);
		Editable txt = mTextView.getEditableText();
		if (txt != null) {
			Selection.setSelection(txt, txt.length());
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops the task from reaching onPostExecute, so no toast or finish runs
		// against a destroyed activity.
		if(mPublishTask!=null) {
			mPublishTask.cancel(true);
			mPublishTask=null;
		}
		super.onDestroy();
	}

	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// SSO 授权回调
		if (mSsoHandler != null) {
			// mSsoHandler exists only once login has been requested.
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.image) {
			//do nothing
		} else if (id == R.id.edit_btn) {
			// With a budget of 117, a 120-character text gives wordLeft -3, which shows the
			// too-long toast and starts no task.
			int wordCount = mTextView.getText().length();
			int wordLeft = mTextMaxLength - wordCount;

			if (wordLeft < 0) {
				Toast.makeText(this, R.string.weibo_toast_long, Toast.LENGTH_SHORT)
				.show();
			} else if (hasBlackWords()) {
				Toast.makeText(this, R.string.weibo_toast_content_black,
						Toast.LENGTH_SHORT).show();
			} else {

				// 取消上一次的发布任务
				if(mPublishTask!=null) {
					// Any earlier task is cancelled first so at most one publish runs at a time.
					mPublishTask.cancel(true);
				}

				mPublishTask=new PublishTask();
				mPublishTask.execute(); 
			}
		}else if(id==R.id.back_btn||id==R.id.back_btn_title) {
			finish();
		}
	}

	/**  
	 * 发起微博 SSO 登录认证。  
	 */    
	private void requestLogin() {
		// Builds the auth config from app key, redirect URL and scope list; the SSO result returns
		// through onActivityResult, which forwards it to mSsoHandler.
		mAuthInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");  
		mSsoHandler = new SsoHandler(WeiboPublishActivity.this, mAuthInfo);    
		mSsoHandler.authorize(new AuthListener());
	}

	/**
	 * Receives the sign-in outcome; a cancel or an SDK error closes the screen, since nothing can
	 * be posted without a token.
	 */
	class AuthListener implements WeiboAuthListener {  

		@Override  
		public void onComplete(Bundle values) {    
			// 从 Bundle 中解析 Token    
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);    
			if (mAccessToken != null&&mAccessToken.isSessionValid()) {        
				// 保存 Token 
				AccessTokenKeeper.writeAccessToken(WeiboPublishActivity.this, mAccessToken);

				// Looks up the signed-in user's screen_name off the UI thread by calling showSync
				// with the token's uid.
				AsyncTask<Void,Void,String> getUserScreenNameTask=new AsyncTask<Void,Void,String>() {

					final String jsonField="screen_name";

					@Override
					protected String doInBackground(Void... params) {
						String userName="";

						if (mAccessToken != null&&mAccessToken.isSessionValid()) {
							try {
								StatusesAPI mStatusesAPI = new StatusesAPI(WeiboPublishActivity.this, "YOUR_WEIBO_APP_KEY", mAccessToken);
								// A uid that Long.valueOf cannot parse, a failed request or bad
								// JSON are all caught below and leave userName empty.
								String strResult = mStatusesAPI.showSync(Long.valueOf(mAccessToken.getUid()));
								JSONObject jsonRoot=new JSONObject(strResult);
								if(jsonRoot.has(jsonField)) {
									userName=jsonRoot.getString(jsonField);
								}
							}catch(Exception ex) {

							}
						}

						return userName;
					}

					@Override
					protected void onPostExecute(String result) {  
					}  
				};

				getUserScreenNameTask.execute();

			} else {      
				Toast.makeText(WeiboPublishActivity.this, R.string.weibo_toast_sign_error, Toast.LENGTH_SHORT).show();  
			}  
		}  

		@Override  
		public void onCancel() {    
			finish();
		}  

		@Override  
		public void onWeiboException(WeiboException e) {    
			Toast.makeText(WeiboPublishActivity.this, R.string.weibo_toast_connect_fail, Toast.LENGTH_SHORT).show();    
			finish();
		}  
	}  


	/**
	 * Shows a cancelable progress dialog, posts in doInBackground, then turns the result into user
	 * feedback on the UI thread.
	 */
	private class PublishTask extends AsyncTask<Void, Void, WeiboPublishResult> {
		private CommonLoadingCircleDialog mProgress;

		@Override
		protected void onPreExecute() {
			mProgress=new CommonLoadingCircleDialog(WeiboPublishActivity.this, getText(R.string.weibo_progress_publish));
			// Cancelling the dialog cancels this task through mPublishTask and clears the field,
			// so the next share creates a fresh task.
			mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if(mPublishTask!=null){
						mPublishTask.cancel(true);
						mPublishTask=null;
					}
				}
				
			});
			// A failure to show the dialog is ignored so the publish still goes ahead.
			try {
				mProgress.show();
			}catch(Exception ex) {}
			
		}

		@Override
		protected WeiboPublishResult doInBackground(Void... params) {
			WeiboPublishResult result = WeiboPublishResult.DEFAULT;
			// The token is read from storage here rather than taken from mAccessToken, so a token
			// saved by a sign-in during this screen is picked up.
			Oauth2AccessToken accessToken=AccessTokenKeeper.readAccessToken(WeiboPublishActivity.this);

			// check the last publish weibo
			if (mLastWeiboText != null && mLastWeiboText.equals(mWeiboText)) {

				// same weibo, prevent duplication
				result = WeiboPublishResult.DUPLICATION;

			} else if(!accessToken.isSessionValid()) {

				result = WeiboPublishResult.TOKEN_FAIL;

			} else {
				// start publish weibo
				StatusesAPI statusesAPI=new StatusesAPI(WeiboPublishActivity.this, "YOUR_WEIBO_APP_KEY", accessToken);

				try {
					// The link is appended only here, e.g. text "Hi" plus link "L" posts "HiL"; a
					// null link adds nothing.
					String weiboTextWithLink=mWeiboText+(mShowDefaultUrl!=null?mShowDefaultUrl:"");
					if (statusesAPI != null) {
						Bitmap bitmap = null;
						// The image is decoded again from its path; a null bitmap means a
						// text-only update, otherwise the bitmap is uploaded with the text.
						if (mImagePath != null) {
							bitmap = BitmapFactory.decodeFile(mImagePath);
						}

						String strResult;
						if (bitmap == null) {
							strResult = statusesAPI.updateSync(weiboTextWithLink, null, null);
						} else {
							strResult = statusesAPI.uploadSync(weiboTextWithLink, bitmap, null,
									null);
						}

						result=parseWeiboResult(strResult);
					}
				} catch (Exception e) {
				}

				// Only a confirmed success records the text, so after any failure the same text
				// can be posted again.
				if (result == WeiboPublishResult.SUCCESS) {
					mLastWeiboText = mWeiboText;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(WeiboPublishResult result) {
			// A cancelled task leaves cleanup to onCancelled.
			if(isCancelled())return;

			mProgress.dismiss();
			switch (result) {
			case SUCCESS:
				Toast.makeText(WeiboPublishActivity.this,
						R.string.weibo_toast_success, Toast.LENGTH_SHORT).show();
				finish();
				break;

			case DUPLICATION:
				Toast.makeText(WeiboPublishActivity.this,
						R.string.weibo_toast_duplicate, Toast.LENGTH_SHORT).show();
				break;

			case TOO_LONG:
				Toast.makeText(WeiboPublishActivity.this,
						R.string.weibo_toast_long, Toast.LENGTH_SHORT).show();
				break;

			case NET_FAIL:
				Toast.makeText(WeiboPublishActivity.this,
						R.string.weibo_toast_connect_fail, Toast.LENGTH_SHORT).show();
				break;

			// A token failure closes the dialog and asks for a new sign-in.
			case TOKEN_FAIL:
				requestLogin();
				break;

			// DEFAULT reaches here: unknown error codes, replies without error_code and exceptions
			// during posting all give the generic failure toast.
			default:
				Toast.makeText(WeiboPublishActivity.this,
						R.string.weibo_toast_fail, Toast.LENGTH_SHORT).show();
				break;
			}
		}

		@Override
		protected void onCancelled() {
			if(mProgress!=null) {
				mProgress.dismiss();
			}	
		}

		/**
		 * Empty reply gives NET_FAIL; a JSON object with created_at gives SUCCESS; otherwise
		 * error_code is mapped, e.g. {"error_code":20019} gives DUPLICATION, and unlisted codes or
		 * unparsable JSON stay DEFAULT.
		 */
		private WeiboPublishResult parseWeiboResult(String strResult) {
			WeiboPublishResult result=WeiboPublishResult.DEFAULT;

			if(TextUtils.isEmpty(strResult)) {
				result=WeiboPublishResult.NET_FAIL;
			}else {
				JSONObject jsonRoot;
				try {
					jsonRoot = new JSONObject(strResult);
					if(jsonRoot.has("created_at"))
					{
						result=WeiboPublishResult.SUCCESS;
					} else {
						// getInt throws JSONException when error_code is absent, which is caught
						// below and leaves DEFAULT.
						int errorCode=jsonRoot.getInt("error_code");
						switch (errorCode) {
						case 20012:
						case 20013:
							result=WeiboPublishResult.TOO_LONG;
							break;
						case 20017:
						case 20019:
							result=WeiboPublishResult.DUPLICATION;
							break;
						case 21301:
						case 21302:
						case 21303:
						case 21327:	
							result=WeiboPublishResult.TOKEN_FAIL;
							break;
						default:
							break;
						}
					}
				} catch (JSONException e) {
					//do nothing
				}
			}

			return result;
		}
	}

	/**
	 * Outcome of one publish attempt; DEFAULT is the fallback for failures without a specific
	 * cause.
	 */
	private enum WeiboPublishResult {
		DEFAULT,
		SUCCESS,
		DUPLICATION,
		TOO_LONG,
		TOKEN_FAIL,
		NET_FAIL,
	}

	private boolean hasBlackWords() {
		return false;
	}

	private TextWatcher mWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Keeps mWeiboText equal to the editor contents, so the publish task sends exactly
			// what was typed.
			mWeiboText = s.toString();
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Runs after onTextChanged, so the count uses the fresh text; it can go negative, e.g.
			// 120 characters against 117 shows -3.
			int leftLen=mTextMaxLength - mWeiboText.length();
			mLeftWordTip.setText("" + leftLen);
		}
	};
}
