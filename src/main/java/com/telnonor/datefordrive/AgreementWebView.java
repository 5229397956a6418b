/*
 * Shows a bundled HTML page in a WebView under the app's standard header, with the edit button
 * hidden and both back controls closing the screen. isLoginActivity returns true, so the base
 * class's sign-in check lets it open without a stored openid.
 */
package com.telnonor.datefordrive;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The user agreement shipped with the app (assets/agreement.html). Opened from the first-run
 * guide, before anyone has signed in.
 */
public class AgreementWebView extends BaseActivity implements View.OnClickListener {
	ImageView back_btn;
	TextView back_btn_title;
	TextView title;
	TextView edit_btn;
	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.agreement_webview);
		getActionBar().hide();

		back_btn = (ImageView) findViewById(R.id.back_btn);
		back_btn.setOnClickListener(this);
		back_btn_title = (TextView) findViewById(R.id.back_btn_title);
		back_btn_title.setText(R.string.back);
		back_btn_title.setOnClickListener(this);
		title = (TextView) findViewById(R.id.title);
		title.setText(R.string.main_guide_agreement_string_1);
		edit_btn = (TextView) findViewById(R.id.edit_btn);
		edit_btn.setVisibility(View.GONE);

		webView = (WebView) findViewById(R.id.agreement_webview);
		webView.loadUrl("file:///android_asset/agreement.html");
	}

	@Override
	protected boolean isLoginActivity() {
		return true;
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
