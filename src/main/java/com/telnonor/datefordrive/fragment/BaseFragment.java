package com.telnonor.datefordrive.fragment;

import android.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnonor.datefordrive.R;

/**
 * Base of the app's fragments; initBar finds the title bar's views in the fragment's root.
 */
public class BaseFragment extends Fragment {
	protected ImageView back_btn;
	protected TextView back_btn_title;
	protected TextView title;
	protected TextView edit_btn;

	protected void initBar(View rootView) {
		back_btn = (ImageView) rootView.findViewById(R.id.back_btn);
		back_btn_title = (TextView) rootView.findViewById(R.id.back_btn_title);
		title = (TextView) rootView.findViewById(R.id.title);
		edit_btn = (TextView) rootView.findViewById(R.id.edit_btn);
	}
}
