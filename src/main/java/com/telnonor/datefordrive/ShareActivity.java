/*
 * Shows a share sheet for one trip and passes the chosen channel's request to ShareUtils. The trip
 * comes from the static entity, which must be set before launch, and its id comes from the intent.
 * A local image file is written once to serve as the share picture. Every click closes the screen.
 */
package com.telnonor.datefordrive;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.telnonor.datefordrive.config.Constants;
import com.telnonor.datefordrive.utils.ShareUtils;
import com.telnonor.http.TripEntity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * The trip id is appended to build the link, so id 42 gives a URL ending in trip_id=42.
	 */
	public static final String SHARE_URL = "http://www.tripshare.example/html/trip_info.html?trip_id=";
	/**
	 * Passed by static reference, not through the intent; onCreate finishes at once while it is
	 * still null.
	 */
	public static TripEntity entity;
	long trip_id;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_share);
		// A missing extra yields 0, so the shared link would then end in trip_id=0.
		trip_id = getIntent().getLongExtra("trip_id", 0);
		if(entity == null){
			finish();
		}else{
			// The image is written only when the file is absent, so later launches reuse whatever
			// file is already at that path.
			File f = new File(Constants.SHARE_IMAGE_PATH);
			// Save the launcher icon as the default share image
			if(!f.exists()){
				BitmapDrawable d = (BitmapDrawable) this.getResources().getDrawable(R.drawable.ic_launcher);
				if(d != null){
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(f);
						// JPEG at quality 80; a FileNotFoundException is only printed, and no
						// image file is produced.
						d.getBitmap().compress(Bitmap.CompressFormat.JPEG, 80, fos);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}finally{
						if(fos!=null){
							try {
								fos.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
			findViewById(R.id.btn_wx).setOnClickListener(this);
			findViewById(R.id.btn_wx_friend).setOnClickListener(this);
			findViewById(R.id.btn_wb).setOnClickListener(this);
			findViewById(R.id.btn_qq).setOnClickListener(this);
			findViewById(R.id.share_cancel).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		// Each channel gets the share_txt string formatted with the trip title, the shared image
		// path and the trip link; weibo gets no separate title, and qq takes an extra null
		// argument.
		switch (v.getId()) {
		case R.id.btn_wx:
			ShareUtils.getInstance().weixinFriend(getDDApplication(), 
				entity.trip_title, getString(R.string.share_txt,entity.trip_title), Constants.SHARE_IMAGE_PATH, SHARE_URL+trip_id);
			break;
		case R.id.btn_wx_friend:
			ShareUtils.getInstance().weixinFriendGroup(getDDApplication(), entity.trip_title, 
				getString(R.string.share_txt,entity.trip_title), Constants.SHARE_IMAGE_PATH, SHARE_URL+trip_id);
			break;
		case R.id.btn_wb:
			ShareUtils.getInstance().weibo(this, getString(R.string.share_txt,entity.trip_title), Constants.SHARE_IMAGE_PATH, SHARE_URL+trip_id);
			break;
		case R.id.btn_qq:
			ShareUtils.getInstance().qq(this, entity.trip_title, getString(R.string.share_txt,entity.trip_title), Constants.SHARE_IMAGE_PATH, SHARE_URL+trip_id,null);
			break;
		case R.id.title_right:
			startActivity(new Intent(this , MyInfoActivity.class)	);
		default:
			break;
		}
		// Runs after every branch, including cancel and unmatched ids, so any handled button
		// closes the sheet.
		finish();
	}
	
	
	
	
}
