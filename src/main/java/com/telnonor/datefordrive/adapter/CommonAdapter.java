package com.telnonor.datefordrive.adapter;

import android.app.Activity;
import android.widget.BaseAdapter;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telnonor.datefordrive.R;

import java.text.DecimalFormat;

/**
 * Base of the list adapters: the shared image loader (set up by DDApplication), its display
 * options and the number format of distances.
 */
public abstract class CommonAdapter extends BaseAdapter implements View.OnClickListener {
	public static ImageLoader mImageLoader;

	/** Trip and scene images. */
	public static DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.default_img_min)
			.showImageForEmptyUri(R.drawable.default_img_min)
			.showImageOnFail(R.drawable.default_img_min)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.build();

	/** Users' icons. */
	public static DisplayImageOptions options_user = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.head_icon)
			.showImageForEmptyUri(R.drawable.head_icon)
			.showImageOnFail(R.drawable.head_icon)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.build();

	/** Kilometres with one decimal, e.g. 12.345 gives "12.3". */
	public static DecimalFormat df = new DecimalFormat("0.0");

	public CommonAdapter(Activity activity) {
		super();
	}
}
