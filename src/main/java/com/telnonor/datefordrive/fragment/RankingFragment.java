/*
 * Main trip list screen. The title bar shows the current location, a profile button, a
 * profile-completion hint and a search header above the list. On each resume it reloads the trip
 * list for Constants.LOCATION, and the handler fills the adapter from the reply. A progress dialog
 * shown on attach is closed by that reply. The user-info reply updates Constants and recomputes
 * the same hint that onResume shows, based on Pref's "person_info_times" and how much profile info
 * is empty. Taps on bar items, the header or the add button open other activities. Taps on a trip
 * store it in DetailFragment.tripEntity before opening DetailActivity.
 */
package com.telnonor.datefordrive.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnonor.citylist.CityListActivity;
import com.telnonor.datefordrive.BaseActivity;
import com.telnonor.datefordrive.DetailActivity;
import com.telnonor.datefordrive.MyInfoActivity;
import com.telnonor.datefordrive.MyInfoMoreActivity;
import com.telnonor.datefordrive.PublishActivity;
import com.telnonor.datefordrive.R;
import com.telnonor.datefordrive.SearchListActivity;
import com.telnonor.datefordrive.adapter.RankingAdapter;
import com.telnonor.datefordrive.config.Constants;
import com.telnonor.datefordrive.utils.Pref;
import com.telnonor.http.HttpProcess;
import com.telnonor.http.TripEntity;
import com.telnonor.http.UserEntity;

import java.util.ArrayList;

public class RankingFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    private static final String TAG = "RankingFragment";

	private static final String ARG_SECTION_NUMBER = "section_number";

	/**
	 * A single public static instance is reused, and newInstance returns it.
	 */
	public static RankingFragment fragment = new RankingFragment();

    public static RankingFragment newInstance(int sectionNumber) {
		if (fragment == null) {
			fragment = new RankingFragment();
		}
		return fragment;
    }

	ListView list;
    TextView person_info;
	RankingAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_rankding, container, false);
        // back_btn, back_btn_title, title and edit_btn are used right below without being assigned
        // here, so initBar must run first.
        initBar(rootView);

        person_info = (TextView)rootView.findViewById(R.id.person_info);
        person_info.setOnClickListener(this);
        back_btn.setBackgroundResource(R.drawable.icon_location);
        back_btn.setOnClickListener(this);
		back_btn_title.setText("");
        back_btn_title.setOnClickListener(this);
		title.setBackgroundResource(R.drawable.icon_main_title);
		title.setText("");
        ((BaseActivity)getActivity()).setEditBackgroundResource(edit_btn);
		edit_btn.setText("");
		edit_btn.setOnClickListener(this);

		list = (ListView)rootView.findViewById(R.id.list);
		//head
		View view = inflater.inflate(R.layout.search, null);
		// onClick matches this header's click against R.id.search_layout to open the search
		// screen.
		view.setOnClickListener(this);
		list.addHeaderView(view);
		adapter = new RankingAdapter((BaseActivity)getActivity());
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);

		//add new
		rootView.findViewById(R.id.add_new).setOnClickListener(this);

		// User info is fetched once per view creation; the get_user_info reply refreshes Constants
		// and the hint.
		HttpProcess.get_user_info(Constants.UserInfo.openid, handler);
        return rootView;
    }

	@Override
	public void onAttach(Activity activity) {
		// The dialog is dismissed only in the get_trip_list branch of the handler.
		super.onAttach(activity);
		((BaseActivity)activity).mProgress.show();
	}

	@Override
	public void onResume() {
		super.onResume();
		((BaseActivity)getActivity()).setEditBackgroundResource(edit_btn);
        //人物信息
        int info_times = Pref.getInt("person_info_times", 3);
        if (info_times > 0 && Constants.USER_INFO_MORE != null) {
            int empty = Constants.USER_INFO_MORE.getEmptyInfo();
            if (empty > 0) {
                // The empty count gets "0%" appended, so an empty value of 3 shows as "30%".
                person_info.setText(getActivity().getString(R.string.person_info, empty +"0%"));
                person_info.setVisibility(View.VISIBLE);
            }else {
                person_info.setText(getActivity().getString(R.string.person_info, ""));
                person_info.setVisibility(View.GONE);
            }
        } else {
            person_info.setText(getActivity().getString(R.string.person_info, ""));
            person_info.setVisibility(View.GONE);
        }
		// The location label and the trip list are refreshed on every resume, so a city picked
		// elsewhere shows up on return.
		back_btn_title.setText(Constants.LOCATION);
		HttpProcess.get_trip_list(Constants.UserInfo.openid,"",Constants.LOCATION, handler );


	}

	/**
	 * Does nothing before the view exists, and the next onResume overwrites the label with
	 * Constants.LOCATION.
	 */
	public void setLocation(String location) {
		if (back_btn_title != null) {
			back_btn_title.setText(location);
		}
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case HttpProcess.get_user_info:
					if(msg.obj != null) {
						UserEntity userEntity = (UserEntity)msg.obj;
						// Constants is updated even if the fragment has already left its activity.
						Constants.setUserInfo(userEntity);
						// The hint is left to the next onResume once the user has left the screen.
						if (getActivity() == null) break;

                        //提示
                        int info_times = Pref.getInt("person_info_times", 3);
                        if (info_times > 0 && Constants.USER_INFO_MORE != null) {
                            int empty = Constants.USER_INFO_MORE.getEmptyInfo();
                            if (empty > 0) {
                                person_info.setText(getActivity().getString(R.string.person_info, empty +"0%"));
                                person_info.setVisibility(View.VISIBLE);
                            }else {
                                person_info.setText(getActivity().getString(R.string.person_info, ""));
                                person_info.setVisibility(View.GONE);
                            }
                        } else {
                            person_info.setText(getActivity().getString(R.string.person_info, ""));
                            person_info.setVisibility(View.GONE);
                        }
					}

					break;
				case HttpProcess.get_trip_list:
					// A reply after the user has left the screen is dropped; onResume asks again.
					if (getActivity() == null) break;
					// A null list is still handed to the adapter before the network toast is
					// shown.
					ArrayList<TripEntity> list = (ArrayList<TripEntity>)msg.obj;
					adapter.setList(list);
					adapter.notifyDataSetChanged();
					((BaseActivity)getActivity()).mProgress.dismiss();
					if (list == null ) {
						Toast.makeText(getActivity(), R.string.not_network, Toast.LENGTH_SHORT).show();
					}
					break;
			}
		};
	};

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// A row with id 0 opens nothing. The id is passed on as the "trip_id" extra.
		if (id != 0 ) {
			// With the one search header, a tap on the first trip comes in as position 1 and
			// becomes adapter index 0.
			if (list.getHeaderViewsCount()>0)
				position -= 1;
			DetailFragment.tripEntity = (TripEntity)adapter.getItem(position);
			Intent intent = new Intent( getActivity(), DetailActivity.class);
			intent.putExtra("trip_id", id);
			getActivity().startActivity(intent);
		}
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.add_new:
				getActivity().startActivity(new Intent(getActivity(), PublishActivity.class));
				break;
			// The location icon and the location text below both open the city picker.
			case R.id.back_btn://location
                getActivity().startActivity(new Intent(getActivity(), CityListActivity.class));
				break;
			case R.id.back_btn_title:
				getActivity().startActivity(new Intent(getActivity(), CityListActivity.class));
				break;
			case R.id.edit_btn:
				getActivity().startActivity(new Intent(getActivity(), MyInfoActivity.class));
				break;
			case R.id.search_layout:
				getActivity().startActivity(new Intent(getActivity(), SearchListActivity.class));
				break;
            case R.id.person_info:
                getActivity().startActivity(new Intent(getActivity(), MyInfoMoreActivity.class));
                break;
		}
	}
}
