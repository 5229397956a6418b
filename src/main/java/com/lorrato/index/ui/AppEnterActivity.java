/*
 * Decides the first screen at launch. When the stored showGuide value is 0, it goes full screen
 * and shows GuidePageFragment inside this same activity. Otherwise it opens the login screen or
 * the main screen, depending on needLogin(), and then finishes itself.
 */
package com.lorrato.index.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import com.telnonor.datefordrive.DDApplication;
import com.telnonor.datefordrive.LoginAndRegisterActivity;
import com.telnonor.datefordrive.MainActivity;
import com.telnonor.datefordrive.config.TokenKeeper;
import com.telnonor.datefordrive.utils.Pref;

public class AppEnterActivity extends FragmentActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TokenKeeper.readAccessToken(this);
		
		int show_guide = Pref.getInt("showGuide");
		// The guide branch returns without calling finish(), because this activity hosts the guide
		// fragment; jump2Login in GuidePageFragment finishes it later.
		if(0 == show_guide){
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			GuidePageFragment mPage = new GuidePageFragment();
			mPage.show(getSupportFragmentManager());
			return;
		}else{
			if(((DDApplication)getApplication()).needLogin()){
				Intent i = new Intent(this, LoginAndRegisterActivity.class);
				startActivity(i);
			}else{
				goMainActivity();
			}
			// Both non-guide routes finish this activity, so Back from the started screen does not
			// land on this empty launcher.
			finish();
		}

	}

	private void goMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TOP drops any activities that sit above an existing MainActivity in the task,
		// instead of stacking another one over them.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
}
