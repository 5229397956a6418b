/*
 * Lets the user pick two photos through a content picker, previews each one downscaled, and
 * uploads both with update_user_info for the signed-in openid. Request codes 1 and 2 tell
 * onActivityResult which slot a returned image fills, and submit is refused until both paths are
 * set. The reply arrives on the handler, which hides the progress dialog and either finishes the
 * screen or shows the server's error message, falling back to a generic failure text.
 */
package com.telnonor.datefordrive;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnonor.datefordrive.config.Constants;
import com.telnonor.datefordrive.utils.ImageUtils;
import com.telnonor.http.HttpProcess;
import com.telnonor.http.UserEntity;

import java.io.File;

/**
 * Certification: a driving-licence and a car-licence photo, sent together with update_user_info.
 */
public class CertificationsActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Request codes for startActivityForResult; onActivityResult uses them to route the picked
	 * file to the right field and preview.
	 */
	private static final int SELECT_DRIVING_LICENCE = 1;
	private static final int SELECT_CAR_LICENCE = 2;

	ImageView back_btn;
	TextView back_btn_title;
	TextView title;
	TextView edit_btn;
	ImageView certificates_icon1;
	ImageView certificates_icon2;

	/**
	 * File paths of the picked photos; null until a pick resolves to a path, and checked before
	 * submitting.
	 */
	String driving_licence;
	String car_licence;

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HttpProcess.update_user_info:
				mProgress.dismiss();
				HttpProcess.ResultEntity resultEntity = (HttpProcess.ResultEntity) msg.obj;
				// On success the screen closes; on failure it stays open with both photos still
				// chosen, so submitting again resends them.
				if (resultEntity.ret) {
					Toast.makeText(CertificationsActivity.this, "提交成功，请等待审核", Toast.LENGTH_LONG).show();
					finish();
				} else {
					Toast.makeText(CertificationsActivity.this,
							TextUtils.isEmpty(resultEntity.errmsg) ? "提交失败" : resultEntity.errmsg,
							Toast.LENGTH_LONG).show();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_certificates);
		getActionBar().hide();

		back_btn = (ImageView) findViewById(R.id.back_btn);
		back_btn.setOnClickListener(this);
		back_btn_title = (TextView) findViewById(R.id.back_btn_title);
		back_btn_title.setText(R.string.back);
		back_btn_title.setOnClickListener(this);
		title = (TextView) findViewById(R.id.title);
		title.setText("车主认证");
		edit_btn = (TextView) findViewById(R.id.edit_btn);
		edit_btn.setVisibility(View.GONE);

		certificates_icon1 = (ImageView) findViewById(R.id.certificates_icon1);
		certificates_icon2 = (ImageView) findViewById(R.id.certificates_icon2);
		findViewById(R.id.certificates_1).setOnClickListener(this);
		findViewById(R.id.certificates_2).setOnClickListener(this);
		findViewById(R.id.certificates_submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn_title:
		case R.id.back_btn:
			finish();
			break;
		case R.id.certificates_1:
			startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), SELECT_DRIVING_LICENCE);
			break;
		case R.id.certificates_2:
			startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), SELECT_CAR_LICENCE);
			break;
		case R.id.certificates_submit:
			if (driving_licence == null || car_licence == null) {
				Toast.makeText(this, "请选择驾驶证和行驶证照片", Toast.LENGTH_SHORT).show();
				break;
			}
			mProgress.show();
			UserEntity userEntity = new UserEntity();
			// Only the openid is filled in; every other field stays at whatever a new UserEntity
			// holds.
			userEntity.user_login = Constants.UserInfo.openid;
			HttpProcess.update_user_info(userEntity, new File(driving_licence), new File(car_licence), handler);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker or an empty result returns early and leaves the earlier choice
		// untouched.
		if (resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		// The content URI is turned into a file path because both the upload and the preview need
		// a file; a URI with no path is ignored.
		String path = ImageUtils.getPath(this, data.getData());
		if (path == null) {
			return;
		}
		if (requestCode == SELECT_DRIVING_LICENCE) {
			driving_licence = path;
			showImage(certificates_icon1, path);
		} else if (requestCode == SELECT_CAR_LICENCE) {
			car_licence = path;
			showImage(certificates_icon2, path);
		}
	}

	/**
	 * Decodes the photo scaled down to about the view's size.
	 */
	private void showImage(ImageView iv, String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the dimensions into opts, without allocating a bitmap.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		// Doubles the sample size while halving once more would keep both sides at least 400
		// pixels. For a 3200x2400 photo, 1600x1200 passes (2), 800x600 passes (4), and 400x300
		// fails, so it stays at 4 and decodes 800x600.
		while (opts.outWidth / (sample * 2) >= 400 && opts.outHeight / (sample * 2) >= 400) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		iv.setImageBitmap(BitmapFactory.decodeFile(path, opts));
	}
}
