/*
 * Lists the people who signed up for the current user's trips. On every resume it asks HttpProcess
 * for the sign-up list under the stored openid. The shared handler gets the reply, sets the title
 * to the count and refills the adapter. Tapping a row requests that trip's details by row id. When
 * they arrive, the trip is handed to DetailFragment through a static field and DetailActivity
 * starts. itemClickMap holds the ids with a request in flight, so repeated taps don't send
 * duplicates.
 */
package com.telnonor.datefordrive.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.telnonor.datefordrive.BaseActivity;
import com.telnonor.datefordrive.DetailActivity;
import com.telnonor.datefordrive.R;
import com.telnonor.datefordrive.adapter.ApplicantsAdapter;
import com.telnonor.datefordrive.config.ConstantKeys;
import com.telnonor.datefordrive.config.Constants;
import com.telnonor.http.HttpProcess;
import com.telnonor.http.SignInfoEntity;
import com.telnonor.http.TripInfoEntity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 申请人列表
 *
 */
public class ApplicantsFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * The fragment argument representing the section number for a fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Created eagerly and handed out by newInstance, so its fields, pending taps included, last
     * across every use of the fragment.
     */
    private static ApplicantsFragment fragment = new ApplicantsFragment();

    /**
     * Returns the shared instance of this fragment; the section number is ignored.
     */
    public static ApplicantsFragment newInstance(int sectionNumber) {
        if (fragment == null) {
            fragment = new ApplicantsFragment();
        }

        return fragment;
    }

    ListView listView;
    ApplicantsAdapter adapter;
    EditText msg;
    Button send;
    /**
     * Keys are row ids whose trip request is still pending; the values are always null.
     */
    private HashMap itemClickMap = new HashMap();
    /**
     * HttpProcess gets this handler and reports back by msg.what, with the result in msg.obj.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case HttpProcess.get_trip_signup_list:
                if (msg.obj != null && getActivity() != null) {
                    ArrayList<SignInfoEntity> list = (ArrayList<SignInfoEntity>) msg.obj;
                    // The count fills the applicants string, so a list of 3 shows 3 in the title.
                    getActivity().setTitle(getActivity().getString(R.string.applicants,
                            list.size()));

                    adapter.setList(list);
                    adapter.notifyDataSetChanged();
                }
                break;
                case HttpProcess.get_trip_info: {
                    TripInfoEntity tripInfo = (TripInfoEntity) msg.obj;
                    // A failed reply, or one after the user has left, opens nothing and forgets the
                    // pending taps, so the rows can be tapped again.
                    if (tripInfo == null || getActivity() == null) {
                        itemClickMap.clear();
                        break;
                    }
                    // Set before the activity starts, so the detail screen can read the trip
                    // without fetching it again.
                    DetailFragment.tripEntity=tripInfo;

                    Intent intent = new Intent(getActivity(), DetailActivity.class);
                    intent.putExtra(ConstantKeys.KEY_TRIP_ID, tripInfo.trip_id);
                    startActivity(intent);
                    // Drops the pending mark once the detail screen is launched, so the row can
                    // open it again later.
                    itemClickMap.remove(tripInfo.trip_id);
                }
                break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_msg, container, false);

        listView = (ListView) rootView.findViewById(R.id.list_msg);
        // The host activity must be a BaseActivity, or this cast throws.
        adapter = new ApplicantsAdapter((BaseActivity) getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // The message input bar in this shared layout is hidden, so the list can only be viewed.
        rootView.findViewById(R.id.msg_layout).setVisibility(View.GONE);
        msg = (EditText) rootView.findViewById(R.id.msg);
        send = (Button) rootView.findViewById(R.id.send);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Asking again on each resume refreshes the list after the user returns from the detail
        // screen.
        HttpProcess.get_trip_signup_list(Constants.UserInfo.openid, handler);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows without a positive id are ignored. The map check means two quick taps on id 42 send
        // only one request until its reply comes back.
        if (id > 0 && !itemClickMap.containsKey(id)) {
            itemClickMap.put(id, null);
            HttpProcess.get_trip_info(id,handler);
        }
    }


}
