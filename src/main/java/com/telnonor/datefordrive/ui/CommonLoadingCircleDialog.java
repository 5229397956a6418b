/*
 * Builds a dialog without a title, entirely in code, with a spinner and a message side by side.
 */
package com.telnonor.datefordrive.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small progress dialog: a spinning circle and a message.
 */
public class CommonLoadingCircleDialog extends Dialog {

	public CommonLoadingCircleDialog(Context context, CharSequence message) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 16 dp converted to pixels: at density 2.0 it is 32 px. It pads the whole dialog and also
		// separates the spinner from the text.
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(padding, padding, padding, padding);
		layout.addView(new ProgressBar(context));
		TextView text = new TextView(context);
		text.setPadding(padding, 0, 0, 0);
		text.setText(message);
		layout.addView(text);
		setContentView(layout);
	}
}
