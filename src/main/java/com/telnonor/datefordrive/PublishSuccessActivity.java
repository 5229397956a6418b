/*
 * Shows the trip just published and offers sharing. onCreate reads trip_id from the intent and
 * closes at once when it is missing or not positive. Otherwise it asks the server for the trip's
 * details, and the reply in mHandler is stored in entity and bound into the card views through a
 * lazily built holder. It also writes the launcher icon as a JPEG to SHARE_IMAGE_PATH if no file
 * is there, so each share button can pass that path with the trip title and SHARE_URL plus
 * trip_id. Tapping the card opens DetailActivity, handing entity over through DetailFragment's
 * static field.
 */
package com.telnonor.datefordrive;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.telnonor.datefordrive.adapter.CommonAdapter;
import com.telnonor.datefordrive.adapter.RankingAdapter;
import com.telnonor.datefordrive.config.Constants;
import com.telnonor.datefordrive.fragment.DetailFragment;
import com.telnonor.datefordrive.utils.ShareUtils;
import com.telnonor.datefordrive.utils.Util;
import com.telnonor.http.HttpProcess;
import com.telnonor.http.TripInfoEntity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PublishSuccessActivity extends BaseActivity implements
		View.OnClickListener {
	TextView title, title_right;
	TextView back_btn_title;
	RankingAdapter.ListItemHolder holder;
	long trip_id = 0;
	TripInfoEntity entity;
	/**
	 * Created on the main thread, so replies are handled there after onCreate has finished setting
	 * up the views. A reply with no obj is ignored, and entity stays null.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj == null) {
				return;
			}

			switch (msg.what) {
			case HttpProcess.get_trip_info:
				entity = (TripInfoEntity) msg.obj;
				getTripView(entity);
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish_success);
		getActionBar().hide();

		// 0 is the default when no extra is present, so both a missing and a non-positive id end
		// the activity before any view is set.
		trip_id = getIntent().getLongExtra("trip_id", 0);
		if (trip_id <= 0) {
			finish();
			return;
		}

		HttpProcess.get_trip_info(trip_id, mHandler);

		// Write the launcher icon once as the image used for sharing
		File f = new File(Constants.SHARE_IMAGE_PATH);
		// The file is written only when absent, so later launches reuse it; it is saved as a JPEG
		// at quality 80. An open failure is only logged, leaving no share image. The stream is
		// closed in finally whether or not compress succeeded.
		if (!f.exists()) {
			BitmapDrawable bd = ((BitmapDrawable) getResources().getDrawable(
					R.drawable.ic_launcher));
			if (bd != null) {
				FileOutputStream localOutputStream = null;
				try {
					localOutputStream = new FileOutputStream(f);
					bd.getBitmap().compress(Bitmap.CompressFormat.JPEG, 80,
							localOutputStream);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} finally {
					if (localOutputStream != null) {
						try {
							localOutputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		back_btn_title = (TextView) findViewById(R.id.back_btn_title);
		back_btn_title.setText(R.string.tab_ranking);
		back_btn_title.setBackgroundResource(R.drawable.btn_gray);
		back_btn_title.setOnClickListener(this);

		title = (TextView) findViewById(R.id.title);
		title.setText(R.string.publish_ok);

		title_right = (TextView) findViewById(R.id.title_right);
		title_right.setBackgroundResource(R.drawable.icon_mine_black);
		title_right.setText("");
		title_right.setOnClickListener(this);

		findViewById(R.id.item_layout).setOnClickListener(this);
		findViewById(R.id.btn_wx).setOnClickListener(this);
		findViewById(R.id.btn_wx_friend).setOnClickListener(this);
		findViewById(R.id.btn_wb).setOnClickListener(this);
		findViewById(R.id.btn_qq).setOnClickListener(this);
	}

	/**
	 * Base share link, to which each share appends the numeric trip_id.
	 */
	public static final String SHARE_URL = "http://www.tripshare.example/html/trip_info.html?trip_id=";

	public void getTripView(TripInfoEntity entity) {
		// Views are looked up once and kept in holder, so later replies only rebind. The thumbs-up
		// and message-count views are hidden on this screen but are still bound.
		if (holder == null) {
			holder = new RankingAdapter.ListItemHolder();
			holder.item_bg = (ImageView) findViewById(R.id.item_bg);
			holder.item_user = findViewById(R.id.item_user);
			holder.item_user.setOnClickListener(this);
			holder.trip_creator = (TextView) findViewById(R.id.trip_creator);
			holder.trip_creator_icon = (ImageView) findViewById(R.id.trip_creator_icon);
			holder.trip_title = (TextView) findViewById(R.id.trip_title);
			holder.trip_all_num = (TextView) findViewById(R.id.trip_all_num);
			holder.start_end_place = (TextView) findViewById(R.id.start_end_place);
			holder.thumbs_up = (TextView) findViewById(R.id.thumbs_up);
			holder.thumbs_up.setOnClickListener(this);
			holder.thumbs_up.setVisibility(View.GONE);
			holder.trip_msg_num = (TextView) findViewById(R.id.trip_msg_num);
			holder.trip_msg_num.setOnClickListener(this);
			holder.trip_msg_num.setVisibility(View.GONE);
		}

		bindView(entity, holder);
	}

	private void bindView(TripInfoEntity entity, RankingAdapter.ListItemHolder holder) {
		holder.item_user.setTag(entity.trip_creator);
		holder.thumbs_up.setTag(1);
		holder.trip_title.setText(entity.trip_title);
		long trip_day_num = 0;
		try {
			long duration = entity.end_date - entity.start_date;
			// The dates are multiplied by 1000 before dividing by a day in milliseconds, so they
			// are taken as seconds. A leftover of more than one minute adds a day: 90000 s gives 1
			// whole day plus 3600 s, shown as 2 days, while exactly 86400 s stays 1.
			trip_day_num = duration * 1000 / (1 * 24 * 3600 * 1000);
			if (duration * 1000 % (1 * 24 * 3600 * 1000) > (1 * 60 * 1000)) {
				++trip_day_num;
			}
		} catch (Exception e) {
		}
		// trip_km is divided by 1000.0 for display, e.g. 12500 is shown as 12.5.
		holder.trip_all_num.setText(getString(R.string.trip_all_num,
				trip_day_num, entity.plan_car_num, entity.plan_user_num,
				entity.trip_km / 1000.0));
		holder.trip_creator.setText(entity.trip_creator_nicename);
		CommonAdapter.mImageLoader.displayImage(entity.trip_creator_icon,
				holder.trip_creator_icon, CommonAdapter.options);
		holder.start_end_place.setText(getString(R.string.start_end_place,
				entity.start_place, entity.end_place));
		holder.thumbs_up.setText(getString(R.string.thumbs_up,
				entity.thumbs_up));
		// The user's own thumbs-up record is looked up by trip_id as a string. If it is present,
		// the pressed icon is shown and the click listener removed, so it cannot be tapped again.
		// setBounds is needed because setCompoundDrawables draws with the drawable's existing
		// bounds.
		boolean is_my = getDDApplication().is_user_thumbs(
				entity.trip_id + "");
		if (is_my) {
			Drawable drawable = getResources().getDrawable(
					R.drawable.icon_counting_zan_pressed);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			holder.thumbs_up.setCompoundDrawables(drawable, null, null, null);
			holder.thumbs_up.setOnClickListener(null);
		} else {
			Drawable drawable = getResources().getDrawable(
					R.drawable.icon_counting_zan);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			holder.thumbs_up.setCompoundDrawables(drawable, null, null, null);
			holder.thumbs_up.setOnClickListener(this);
		}
		holder.trip_msg_num.setText(getString(R.string.trip_msg_num,
				entity.trip_msg_num));
		// trip_scene holds '|'-separated entries, and the first becomes the card background, e.g.
		// "x|y" shows x. An empty value falls back to a blue fill.
		if (!TextUtils.isEmpty(entity.trip_scene)) {
			String[] img_urls = entity.trip_scene.split("\\|");
			if (img_urls.length > 0) {
				CommonAdapter.mImageLoader.displayImage(img_urls[0], holder.item_bg, CommonAdapter.options);
			}
		} else {
			holder.item_bg.setImageResource(R.color.blue);
		}
	}

	@Override
	public void onClick(View view) {
		// The share cases read entity, which is set only when the trip-info reply arrives; until then
		// they do nothing.
		switch (view.getId()) {
		case R.id.btn_wx:
			if (entity == null) break;
			ShareUtils
					.getInstance()
					.weixinFriend(
							getDDApplication(),
							entity.trip_title,
							getString(R.string.share_txt,
									entity.trip_title),
							Constants.SHARE_IMAGE_PATH,
							SHARE_URL
									+ trip_id);
			break;
		case R.id.btn_wx_friend:
			if (entity == null) break;
			ShareUtils
					.getInstance()
					.weixinFriendGroup(
							getDDApplication(),
							entity.trip_title,
							getString(R.string.share_txt,
									entity.trip_title),
							Constants.SHARE_IMAGE_PATH,
							SHARE_URL
									+ trip_id);
			break;
		case R.id.btn_wb:
			if (entity == null) break;
			ShareUtils
			.getInstance()
			.weibo(this,
					getString(R.string.share_txt,
							entity.trip_title),
					Constants.SHARE_IMAGE_PATH,
					SHARE_URL
							+ trip_id);
			break;
		case R.id.btn_qq:
			if (entity == null) break;
			ShareUtils
			.getInstance()
			.qq(	this, 	entity.trip_title,
					getString(R.string.share_txt,
							entity.trip_title),
					Constants.SHARE_IMAGE_PATH,
					SHARE_URL
							+ trip_id, qqShareListener);
			break;
		case R.id.item_layout:
			// entity is passed as it is, so it is null if the card is tapped before the trip-info
			// reply.
			DetailFragment.tripEntity = entity;
			Intent intent = new Intent(PublishSuccessActivity.this,
					DetailActivity.class);
			intent.putExtra("trip_id", trip_id);
			startActivity(intent);
			break;
		case R.id.back_btn_title:
			finish();
			break;
		case R.id.title_right:
			startActivity(new Intent(PublishSuccessActivity.this,
					MyInfoActivity.class));
			break;
		}
	}

	/**
	 * Receives the outcome of the QQ share started in onClick and shows it as a toast.
	 */
	IUiListener qqShareListener = new IUiListener() {
		@Override
		public void onCancel() {
			Util.toastMessage(PublishSuccessActivity.this, "onCancel: ");
		}

		@Override
		public void onComplete(Object response) {
			Util.toastMessage(PublishSuccessActivity.this, "onComplete: " + response.toString());
		}

		@Override
		public void onError(UiError e) {
			Util.toastMessage(PublishSuccessActivity.this, "onError: " + e.errorMessage, "e");
		}
	};

}
