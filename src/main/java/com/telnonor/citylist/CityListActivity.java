/*
 * Reads city names from an asset file into a list and shows them in a plain list view. A tap
 * stores the chosen name in the shared Constants.LOCATION field and, through TokenKeeper, under
 * the manual-location key, then closes the screen. The back arrow and its label both just finish,
 * leaving the earlier choice unchanged.
 */
package com.telnonor.citylist;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telnonor.datefordrive.BaseActivity;
import com.telnonor.datefordrive.R;
import com.telnonor.datefordrive.config.Constants;
import com.telnonor.datefordrive.config.TokenKeeper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Picks the city whose trips the main list shows, from assets/cities.txt (one a line). The pick is
 * the manual location; RankingFragment.onResume reloads for it.
 */
public class CityListActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	ImageView back_btn;
	TextView back_btn_title;
	TextView title;
	TextView edit_btn;
	ListView list;
	/**
	 * Backs the adapter and is indexed by the click position, so both must stay the same list;
	 * blank lines are never added, so every entry is a non-empty trimmed name.
	 */
	ArrayList<String> cities = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city_list);
		getActionBar().hide();

		back_btn = (ImageView) findViewById(R.id.back_btn);
		back_btn.setOnClickListener(this);
		back_btn_title = (TextView) findViewById(R.id.back_btn_title);
		back_btn_title.setText(R.string.back);
		back_btn_title.setOnClickListener(this);
		title = (TextView) findViewById(R.id.title);
		title.setText(R.string.city_sel);
		edit_btn = (TextView) findViewById(R.id.edit_btn);
		edit_btn.setVisibility(View.GONE);

		// A read failure is only printed, leaving the list with whatever lines were read before
		// it, possibly none.
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open("cities.txt"), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().length() > 0) {
					cities.add(line.trim());
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, cities));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position matches this list because the adapter wraps the very same ArrayList.
		String city = cities.get(position);
		Constants.LOCATION = city;
		// Saved through TokenKeeper as well as in the in-memory field, so the choice is kept
		// outside this process's static state.
		TokenKeeper.writeSpByKey(this, TokenKeeper.KEY_LOCATION_MANUAL, city);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn_title:
		case R.id.back_btn:
			finish();
			break;
		default:
			break;
		}
	}
}
