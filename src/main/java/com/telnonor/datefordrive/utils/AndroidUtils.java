package com.telnonor.datefordrive.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.telnonor.datefordrive.R;

public class AndroidUtils {

	/**
	 * The "not filled in" text for an empty or "null" value, else the value.
	 */
	public static String getDefaultString(Context context, String text) {
		if (TextUtils.isEmpty(text) || "null".equals(text)) {
			return context.getString(R.string.null_info);
		}
		return text;
	}

	public static void toast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * A text input dialog titled titleId. OK sends a message whose what is titleId and whose obj
	 * is the entered text.
	 */
	public static void showHandlerDialog(Activity activity, final int titleId, final Handler handler) {
		final EditText edit = new EditText(activity);
		new AlertDialog.Builder(activity)
				.setTitle(titleId)
				.setView(edit)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Message m = Message.obtain();
						m.what = titleId;
						m.obj = edit.getText().toString();
						handler.sendMessage(m);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	/**
	 * A list dialog titled titleId. A tap sends a message whose what is titleId and whose obj is
	 * the chosen item.
	 */
	public static void showHandlerDialogList(Activity activity, final int titleId, final String[] items,
			final Handler handler) {
		new AlertDialog.Builder(activity)
				.setTitle(titleId)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Message m = Message.obtain();
						m.what = titleId;
						m.obj = items[which];
						handler.sendMessage(m);
					}
				})
				.show();
	}
}
