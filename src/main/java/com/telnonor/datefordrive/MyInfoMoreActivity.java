/*
 * Shows the signed-in user's extended profile and sends edits of it to the server. onCreate wires
 * the back controls and the editable rows, and init fills every row from Constants.USER_INFO_MORE.
 * Tapping a row opens a text or list dialog from AndroidUtils that posts the chosen value to
 * handler under that row's tip string id, and handler turns it into a one-field update_user_info
 * request. A successful reply triggers get_user_info, whose result is stored with
 * Constants.setUserInfo before init redraws the rows. A picture chosen from the gallery is
 * uploaded as a file through the same update request.
 */
package com.telnonor.datefordrive;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telnonor.datefordrive.adapter.CommonAdapter;
import com.telnonor.datefordrive.config.Constants;
import com.telnonor.datefordrive.utils.AndroidUtils;
import com.telnonor.datefordrive.utils.ImageUtils;
import com.telnonor.http.HttpProcess;
import com.telnonor.http.UserEntity;

import java.io.File;

public class MyInfoMoreActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = "MyInfoMoreActivity";
	TextView edit_btn;
	TextView back_btn_title;
	ImageView back_btn;
	TextView title;
	TextView report;
	TextView toblacklist;
	LinearLayout history_initiated;
	LinearLayout history_joined;
	/**
	 * Request codes for the gallery pick: onClick uses SELECT_PIC_KITKAT on KitKat and later,
	 * which tells onActivityResult that a document URI may come back.
	 */
	private static final int SELECT_PIC = 0;
	private static final int SELECT_PIC_KITKAT = 1;
	/**
	 * Receives two kinds of message: edit-dialog results keyed by the tip string id, and server
	 * replies keyed by their HttpProcess request codes. Resource ids are large values, so they do
	 * not collide with those.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// A message whose obj is null is ignored entirely, whatever its code, so neither an
			// empty dialog result nor an empty server reply does anything.
			if (msg.obj != null) {
				UserEntity userEntity = null;
				// Every code except update_user_info gets a fresh entity carrying only the login
				// id, so each update sends just the one changed field.
				if (msg.what != HttpProcess.update_user_info) {
					userEntity = new UserEntity();
					userEntity.user_login = Constants.UserInfo.openid;
				}
				switch (msg.what) {
				// Each field case fills only the matching UserEntity field from the dialog's
				// string and passes this handler as the callback, so the server's reply comes back
				// into this same method.
				case R.string.car_name_tip:
					userEntity.car_name = (String) msg.obj;
					HttpProcess.update_user_info(userEntity, null, null, this);
					break;
				case R.string.user_age_tip:
					userEntity.user_age = (String) msg.obj;
					HttpProcess.update_user_info(userEntity, null, null, this);
					break;
				case R.string.user_driving_years_tip:
					userEntity.user_driving_years = (String) msg.obj;
					HttpProcess.update_user_info(userEntity, null, null, this);
					break;
				case R.string.user_skill_tip:
					userEntity.user_skill = (String) msg.obj;
					HttpProcess.update_user_info(userEntity, null, null, this);
					break;
				case R.string.user_job_tip:
					userEntity.user_job = (String) msg.obj;
					HttpProcess.update_user_info(userEntity, null, null, this);
					break;
				case R.string.user_income_tip:
					userEntity.user_income = (String) msg.obj;
					HttpProcess.update_user_info(userEntity, null, null, this);
					break;
				case R.string.user_emotion_tip:
					userEntity.user_emotion = (String) msg.obj;
					HttpProcess.update_user_info(userEntity, null, null, this);
					break;
				// Reply to an update. On success it shows a toast and fetches the profile again so
				// the rows show what the server now holds. On failure only the failure toast
				// appears and the rows keep their old values.
				case HttpProcess.update_user_info:
					if (msg.obj != null) {
						HttpProcess.ResultEntity resultEntity = (HttpProcess.ResultEntity) msg.obj;
						if (resultEntity.ret) {
							Toast.makeText(MyInfoMoreActivity.this, "成功",
									Toast.LENGTH_LONG).show();
							HttpProcess
									.get_user_info(Constants.UserInfo.openid,
											handler);
						} else {
							Toast.makeText(MyInfoMoreActivity.this, "保存信息失败",
									Toast.LENGTH_LONG).show();
						}
					}
					break;
				// Reply to a fetch, started either here or from onResume. The returned entity
				// replaces the shared user info and init repaints every row.
				case HttpProcess.get_user_info:
					if (msg.obj != null) {
						UserEntity me = (UserEntity) msg.obj;
						Constants.setUserInfo(me);
						init();
					}
					break;
				default:
					break;
				}
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_info);
		getActionBar().hide();
		back_btn = (ImageView) findViewById(R.id.back_btn);
		back_btn.setOnClickListener(this);
		back_btn_title = (TextView) findViewById(R.id.back_btn_title);
		back_btn_title.setText(R.string.back);
		back_btn_title.setOnClickListener(this);
		title = (TextView) findViewById(R.id.title);
		title.setText("");
		edit_btn = (TextView) findViewById(R.id.edit_btn);
		edit_btn.setVisibility(View.GONE);
		// Only these rows are editable; nickname, sex and region get no listener and are
		// display-only.
		for (int id : new int[] { R.id.user_icon, R.id.car_name, R.id.user_age, R.id.user_driving_years,
				R.id.certifications, R.id.user_skill, R.id.user_job, R.id.user_income, R.id.user_emotion }) {
			findViewById(id).setOnClickListener(this);
		}
		// The first paint uses whatever profile is already cached; onResume then requests a fresh
		// copy and the rows are painted again when it arrives.
		init();
	}

	/**
	 * Does nothing while Constants.USER_INFO_MORE is null, which leaves the layout's default
	 * texts. Each row is set through a format string resource that takes the field value as its
	 * argument.
	 */
	private void init() {
		if (Constants.USER_INFO_MORE != null) {
			TextView account = (TextView) findViewById(R.id.account);
			// Only the login types "wb" and "wx" change the account label; any other value keeps
			// the layout's text.
			if (Constants.USER_INFO_MORE.login_type.trim().equals("wb")) {
				account.setText(getString(R.string.account_wb));
			}
			if (Constants.USER_INFO_MORE.login_type.trim().equals("wx")) {
				account.setText(getString(R.string.account_wx));
			}
			CommonAdapter.mImageLoader.displayImage(
					Constants.USER_INFO_MORE.user_icon,
					(ImageView) findViewById(R.id.user_icon),
					CommonAdapter.options_user);
			TextView car_name = (TextView) findViewById(R.id.car_name);
			// Optional fields go through AndroidUtils.getDefaultString before formatting, while
			// nickname and region are inserted as they are.
			car_name.setText(this.getString(
					R.string.car_name,
					AndroidUtils.getDefaultString(MyInfoMoreActivity.this,
							Constants.USER_INFO_MORE.car_name)));
			TextView user_nicename = (TextView) findViewById(R.id.user_nicename);
			user_nicename
					.setText(this.getString(R.string.user_nicename,
							Constants.USER_INFO_MORE.user_nicename));
			TextView user_age = (TextView) findViewById(R.id.user_age);
			user_age.setText(this.getString(R.string.user_age,
					AndroidUtils.getDefaultString(MyInfoMoreActivity.this,
							Constants.USER_INFO_MORE.user_age)));
			TextView user_sex = (TextView) findViewById(R.id.user_sex);
			String sex = "";
			// A trimmed value of "1" selects the first entry of the sexs array; every other value
			// selects the second.
			if (Constants.USER_INFO_MORE.user_sex.trim().equalsIgnoreCase("1")) {
				sex = getResources().getStringArray(R.array.sexs)[0];
			} else {
				sex = getResources().getStringArray(R.array.sexs)[1];
			}
			user_sex.setText(this.getString(R.string.user_sex, sex));
			TextView user_driving_years = (TextView) findViewById(R.id.user_driving_years);
			user_driving_years.setText(this.getString(R.string.user_driving_years,
					AndroidUtils.getDefaultString(MyInfoMoreActivity.this,
							Constants.USER_INFO_MORE.user_driving_years)));
			TextView user_skill = (TextView) findViewById(R.id.user_skill);
			user_skill.setText(this.getString(R.string.user_skill,
					AndroidUtils.getDefaultString(MyInfoMoreActivity.this,
							Constants.USER_INFO_MORE.user_skill)));
			TextView user_region = (TextView) findViewById(R.id.user_region);
			user_region.setText(this.getString(R.string.user_region,
					Constants.USER_INFO_MORE.user_region));
			TextView user_job = (TextView) findViewById(R.id.user_job);
			user_job.setText(this.getString(R.string.user_job,
					AndroidUtils.getDefaultString(MyInfoMoreActivity.this,
							Constants.USER_INFO_MORE.user_job)));
			TextView user_income = (TextView) findViewById(R.id.user_income);
			user_income.setText(this.getString(R.string.user_income,
					AndroidUtils.getDefaultString(MyInfoMoreActivity.this,
							Constants.USER_INFO_MORE.user_income)));
			TextView user_emotion = (TextView) findViewById(R.id.user_emotion);
			user_emotion.setText(this.getString(R.string.user_emotion,
					AndroidUtils.getDefaultString(MyInfoMoreActivity.this,
							Constants.USER_INFO_MORE.user_emotion)));

			// A value of 1 or 2 picks one of the two badge images; any other value keeps the
			// layout's image.
			if (Constants.USER_INFO_MORE.user_certified == 1) {
				((ImageView) findViewById(R.id.authentication))
						.setImageDrawable(getResources().getDrawable(
								R.drawable.authentication_ready));

			} else if (Constants.USER_INFO_MORE.user_certified == 2) {
				((ImageView) findViewById(R.id.authentication))
						.setImageDrawable(getResources().getDrawable(
								R.drawable.authentication_already));
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// With a null intent nothing is resolved or uploaded.
		if (data != null) {
			String s = null;
			// A KitKat-style document URI is resolved through ImageUtils.getPath; every other
			// result goes through ImageUtils.selectImage.
			if (requestCode == SELECT_PIC_KITKAT
					&& DocumentsContract.isDocumentUri(this, data.getData())) {
				s = ImageUtils.getPath(this, data.getData());
			} else {
				s = ImageUtils.selectImage(this, data);
			}
			Log.w(TAG, "onActivityResult s=" + s);
			// If no file path could be resolved, nothing is uploaded, and the warning above logs
			// s=null.
			if (s != null) {
				try {
					// The request carries the login id and the file. Its reply reaches handler,
					// where a success starts the same profile re-fetch as a text edit.
					UserEntity userEntity = new UserEntity();
					userEntity.user_login = Constants.UserInfo.openid;
					HttpProcess.update_user_info(userEntity, null, null,
							new File(s), handler);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on first show and again on each return, for example from the certification screen,
		// so the rows are refreshed from the server every time.
		HttpProcess.get_user_info(Constants.UserInfo.openid, handler);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
		case R.id.back_btn_title:
			finish();
			break;
		case R.id.user_icon:
			// The request code depends on the running SDK level, so onActivityResult knows which
			// path lookup to try.
			startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? SELECT_PIC_KITKAT : SELECT_PIC);
			break;
		case R.id.car_name:
			// Free-text dialog; its result arrives in handler keyed by R.string.car_name_tip.
			AndroidUtils.showHandlerDialog(this, R.string.car_name_tip,
					handler);
			break;
		case R.id.user_age:
			AndroidUtils.showHandlerDialog(this, R.string.user_age_tip,
					handler);
			break;
		case R.id.user_driving_years:
			AndroidUtils.showHandlerDialog(this,
					R.string.user_driving_years_tip, handler);
			break;
		case R.id.certifications:
			startActivity(new Intent(this, CertificationsActivity.class));
			break;
		case R.id.user_skill:
			// Skill, income and emotion use list dialogs built from string arrays instead of free
			// text.
			AndroidUtils.showHandlerDialogList(this, R.string.user_skill_tip,
					getResources().getStringArray(R.array.skills), handler);
			break;
		case R.id.user_job:
			AndroidUtils.showHandlerDialog(this, R.string.user_job_tip,
					handler);
			break;
		case R.id.user_income:
			AndroidUtils.showHandlerDialogList(this, R.string.user_income_tip,
					getResources().getStringArray(R.array.incomes), handler);
			break;
		case R.id.user_emotion:
			AndroidUtils.showHandlerDialogList(this, R.string.user_emotion_tip,
					getResources().getStringArray(R.array.emotions), handler);
			break;
		}
	}
}
