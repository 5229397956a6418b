/*
 * Shows one trip's details and lets the current user sign up for it or cancel. onCreateView copies
 * the static tripEntity into trip, draws it with show() and counts one page view. Each onResume
 * asks get_trip_info again, and the handler swaps in the returned TripInfoEntity, writes it back
 * to tripEntity and redraws. show() also rebuilds the sign-up rows and sets signed, which decides
 * what btn_ok sends. After a sign-up or cancel answer, the handler toasts the outcome and fetches
 * the trip again, so the list and the button follow the server.
 */
package com.telnonor.datefordrive.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telnonor.datefordrive.BaseActivity;
import com.telnonor.datefordrive.MapActivity;
import com.telnonor.datefordrive.R;
import com.telnonor.datefordrive.UserInfoActivity;
import com.telnonor.datefordrive.adapter.CommonAdapter;
import com.telnonor.datefordrive.config.Constants;
import com.telnonor.datefordrive.utils.DateUtils;
import com.telnonor.http.HttpProcess;
import com.telnonor.http.TripEntity;
import com.telnonor.http.TripInfoEntity;

/**
 * The detail page of DetailActivity: the trip in tripEntity, fetched again on every resume, its
 * agreed sign-ups, and sign up / cancel (offered to the agreed ones: get_trip_info lists no others).
 */
public class DetailFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Static handoff: set before DetailActivity (or MapActivity, MsgFragment) is started.
	 */
	public static TripEntity tripEntity;

	/**
	 * The trip on screen. It starts as the static tripEntity and becomes a TripInfoEntity once
	 * get_trip_info answers; when it is null, neither the page view nor the fetch on resume is
	 * requested.
	 */
	TripEntity trip;
	/**
	 * True when the current openid matched a sign-up in the last show(); it makes onClick send
	 * cancel_signup instead of signup_trip and sets the button text to match.
	 */
	boolean signed;

	TextView trip_title;
	TextView trip_purpose;
	TextView start_time;
	TextView end_time;
	TextView start_end_place;
	TextView trip_all_num;
	ImageView trip_creator_icon;
	TextView trip_creator;
	LinearLayout signuped_linearlayout;
	Button btn_ok;
	/**
	 * Kept from onCreateView so that show(), when the handler calls it later, can inflate one row
	 * per sign-up.
	 */
	LayoutInflater inflater;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_detail, container, false);
		this.inflater = inflater;
		trip_title = (TextView) rootView.findViewById(R.id.trip_title);
		trip_purpose = (TextView) rootView.findViewById(R.id.trip_purpose);
		start_time = (TextView) rootView.findViewById(R.id.start_time);
		end_time = (TextView) rootView.findViewById(R.id.end_time);
		start_end_place = (TextView) rootView.findViewById(R.id.start_end_place);
		rootView.findViewById(R.id.set_places_layout).setOnClickListener(this);
		trip_all_num = (TextView) rootView.findViewById(R.id.trip_all_num);
		trip_creator_icon = (ImageView) rootView.findViewById(R.id.trip_creator_icon);
		trip_creator = (TextView) rootView.findViewById(R.id.trip_creator);
		rootView.findViewById(R.id.item_user).setOnClickListener(this);
		signuped_linearlayout = (LinearLayout) rootView.findViewById(R.id.signuped_linearlayout);
		btn_ok = (Button) rootView.findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);

		// Copied once per view creation; after this, only this fragment's own handler changes
		// trip.
		trip = tripEntity;
		if (trip != null) {
			show();
			// One view counted per opening.
			HttpProcess.pv_trip(Constants.UserInfo.openid, trip.trip_id, handler);
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (trip != null) {
			// Runs again each time the page comes back, for example from MapActivity or
			// UserInfoActivity, so the sign-ups are reloaded every time.
			HttpProcess.get_trip_info(trip.trip_id, handler);
		}
	}

	/**
	 * Can be called again and again: it clears the sign-up rows and resets signed before
	 * rebuilding them from the current trip.
	 */
	private void show() {
		trip_title.setText(trip.trip_title);
		trip_purpose.setText(trip.trip_purpose);
		// start_date and end_date are Unix seconds; multiplying by 1000 gives the milliseconds
		// that formatGMTUnixTime takes.
		start_time.setText(getActivity().getString(R.string.start_time,
				DateUtils.formatGMTUnixTime(trip.start_date * 1000L)));
		end_time.setText(getActivity().getString(R.string.end_time,
				DateUtils.formatGMTUnixTime(trip.end_date * 1000L)));
		start_end_place.setText(getActivity().getString(R.string.start_end_place, trip.start_place, trip.end_place));
		// Days as the list rows count them: rounded up unless one minute or less is left over.
		long cost_time = 1000L * (trip.end_date - trip.start_date);
		long days = cost_time / 86400000L;
		// For example, 2 days and 5 minutes is 172800000 + 300000 ms: days is 2 and the remainder
		// 300000 is over 60000, so it shows 3; with only 30 seconds left over it stays 2.
		if (cost_time % (86400000L) > 60 * 1000) {
			days += 1;
		}
		// trip_km / 1000.0 turns metres into kilometres, so 25600 shows as 25.6.
		trip_all_num.setText(getActivity().getString(R.string.trip_all_num, days, trip.plan_car_num,
				trip.plan_user_num, CommonAdapter.df.format(trip.trip_km / 1000.0)));
		trip_creator.setText(trip.trip_creator_nicename);
		CommonAdapter.mImageLoader.displayImage(trip.trip_creator_icon, trip_creator_icon, CommonAdapter.options_user);

		signed = false;
		signuped_linearlayout.removeAllViews();
		// Only a TripInfoEntity from get_trip_info carries sign-ups; the handed-over TripEntity
		// shows an empty list and an enter button until that answer arrives.
		if (trip instanceof TripInfoEntity) {
			for (TripInfoEntity.SignupEntity signup : ((TripInfoEntity) trip).signUpList) {
				View item = inflater.inflate(R.layout.user_signuped_agreed, signuped_linearlayout, false);
				((TextView) item.findViewById(R.id.signup_name)).setText(signup.user_nicename);
				CommonAdapter.mImageLoader.displayImage(signup.user_icon,
						(ImageView) item.findViewById(R.id.signup_icon), CommonAdapter.options_user);
				signuped_linearlayout.addView(item);
				// A sign-up belongs to the current user when its user_login equals the openid.
				if (Constants.UserInfo.openid.equals(signup.user_login)) {
					signed = true;
				}
			}
		}
		// The creator does not sign up for the own trip.
		if (Constants.UserInfo.openid.equals(trip.trip_creator)) {
			btn_ok.setVisibility(View.GONE);
		} else {
			btn_ok.setVisibility(View.VISIBLE);
			btn_ok.setText(signed ? R.string.cancel_signup : R.string.enter_signup);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.set_places_layout:
				// MapActivity reads the static tripEntity, which the handler keeps in step with
				// the trip shown here.
				startActivity(new Intent(getActivity(), MapActivity.class));
				break;
			case R.id.item_user:
				startActivity(new Intent(getActivity(), UserInfoActivity.class).putExtra("openid", trip.trip_creator));
				break;
			case R.id.btn_ok:
				((BaseActivity) getActivity()).mProgress.show();
				if (signed) {
					HttpProcess.cancel_signup(trip.trip_id + "", Constants.UserInfo.openid, handler);
				} else {
					// When the extra user info is not loaded, an empty car_id is sent.
					String car_id = Constants.USER_INFO_MORE != null ? Constants.USER_INFO_MORE.car_id : "";
					HttpProcess.signup_trip(trip.trip_id + "", trip.trip_creator, Constants.UserInfo.openid,
							car_id, handler);
				}
				break;
		}
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Answers can arrive after the fragment has left its activity; show(), the toast and
			// the dialog all need the activity, so those answers are dropped.
			if (getActivity() == null) {
				return;
			}
			switch (msg.what) {
				case HttpProcess.get_trip_info:
					// A null answer leaves the current trip on screen.
					if (msg.obj != null) {
						trip = (TripInfoEntity) msg.obj;
						// Written back so that MapActivity and other readers of tripEntity see the
						// fresh trip.
						tripEntity = trip;
						show();
					}
					break;
				case HttpProcess.signup_trip:
				case HttpProcess.cancel_signup:
					((BaseActivity) getActivity()).mProgress.dismiss();
					HttpProcess.ResultEntity result = (HttpProcess.ResultEntity) msg.obj;
					String text;
					if (result.ret) {
						// On success, the text is fixed per request: after a sign-up it says to
						// wait for the creator's approval, after a cancel that the sign-up is
						// cancelled.
						text = msg.what == HttpProcess.signup_trip ? "报名成功，请等待发起人同意" : "已取消报名";
					} else {
						// On failure, the known error text for errcode comes first; if there is
						// none, errcode -1 shows the no-network text and any other code shows the
						// server's errmsg.
						text = Constants.getErrorString(getActivity(), result.errcode);
						if (TextUtils.isEmpty(text)) {
							text = result.errcode == -1 ? getString(R.string.not_network) : result.errmsg;
						}
					}
					Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
					// Fetches the trip again whatever the outcome, so the list, signed and the
					// button text follow the server.
					HttpProcess.get_trip_info(trip.trip_id, handler);
					break;
			}
		}
	};
}
