/*
 * Shows a first-run guide over the host activity: two full-screen image pages, then an agreement
 * page with a start button and a tick box. Each page has a matching dot in mBottomLayer.
 * onPageSelected moves the dot highlight and hides the dots and the skip button on the last page.
 * onCreateView must find mBottomLayer and mPassButton before initViews runs, because initViews
 * adds the dots to one and a click listener to the other. Start leads on only while the agreement
 * is ticked; it then stores showGuide as 1, opens login and finishes the host.
 */
package com.lorrato.index.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnonor.datefordrive.AgreementWebView;
import com.telnonor.datefordrive.LoginAndRegisterActivity;
import com.telnonor.datefordrive.R;
import com.telnonor.datefordrive.utils.Pref;
import com.telnonor.utils.ReflectUtil;

import java.util.ArrayList;
import java.util.List;

public class GuidePageFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener {

	/**
	 * Pages in display order. The index of a page is also the index of its dot, and the last entry
	 * is the agreement page.
	 */
	private List<View> mViewList;
	private ViewPager mViewPager;
	private LinearLayout mBottomLayer;
	private View mPassButton;
	/**
	 * Index of the highlighted dot. It starts at 0 to match the dot that initViews pre-selects.
	 */
	private int mPrePosition = 0;
	/**
	 * Starts true, so Start works without touching the tick box; each tap on the box flips it.
	 */
	private boolean agreementIsSelected = true;

	/**
	 * Lowercased once at class load, so the lowercase contains checks in isMiuiRom match
	 * regardless of case.
	 */
	private static final String FINGERPRINT = Build.FINGERPRINT.toLowerCase();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.main_guide, container, false);
		mBottomLayer = (LinearLayout) root.findViewById(R.id.guide_bottom_layer);
		mViewPager = (ViewPager) root.findViewById(R.id.viewPager);
		mPassButton = root.findViewById(R.id.guide_pass_button);
		// Runs before setAdapter because getCount reads mViewList, which initViews fills.
		initViews();
		mViewPager.setOnPageChangeListener(this);
		mViewPager.setAdapter(new ViewPagerAdapter());
		return root;
	}
	private void initViews() {
		mViewList = new ArrayList<View>();
		addImagePage(R.drawable.main_guide_1, ImageView.ScaleType.CENTER_CROP);
		addImagePage(R.drawable.main_guide_2, ImageView.ScaleType.CENTER_CROP);
		// Inflated without a parent; the pager's container attaches it in instantiateItem.
		View agreementView = getActivity().getLayoutInflater().inflate(R.layout.guide_agreement, null, false);
		mViewList.add(agreementView);
		
        Button start = (Button) agreementView.findViewById(R.id.guide_start);
        start.setOnClickListener(this);
        TextView agreementText = (TextView) agreementView.findViewById(R.id.user_agreement_text);
        // setFlags replaces every paint flag with underline only, so anti-aliasing has to be
        // switched back on right after.
        agreementText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        agreementText.getPaint().setAntiAlias(true);
        agreementText.setOnClickListener(this);
        ImageView agreementSelect = (ImageView) agreementView.findViewById(R.id.user_agreement_select);
        agreementSelect.setOnClickListener(this);
        // The skip button belongs to the root layout, not the agreement page, but it is wired here
        // with the rest.
        mPassButton.setOnClickListener(this);
		
		Context context = getActivity();
		// Adds one dot per page, three in all, so dot i is child i of mBottomLayer. Each dot is
		// 8dp square with a 10dp left margin; at density 2.0 that is 16px with a 20px margin.
		for (int i = 0; i < mViewList.size(); i++) {
			View view = new View(context);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dip2px(context, 8),
					dip2px(context, 8));
			lp.setMargins(dip2px(context, 10), 0, 0, 0);
			view.setLayoutParams(lp);
			view.setBackgroundResource(R.drawable.main_guide_dot_selector);
			if (i == 0) {
				view.setSelected(true);
			}
			mBottomLayer.addView(view);
		}
	}
	
	private void addImagePage(int resId, ImageView.ScaleType scaleType) {
		// lowQuality false always selects ARGB_8888. If decoding runs out of memory, bm is null
		// and the ImageView stays empty.
		Bitmap bm = safelyDecodeBitmapFromResId(getResources(), resId, false, true);
		ImageView iv = new ImageView(getActivity());
		iv.setImageBitmap(bm);
		iv.setScaleType(scaleType);
		mViewList.add(iv);
	}
	
	/**
	 * Matches a ROM marker in the build fingerprint, or falls back to the version-name property
	 * read by isMiuiV5.
	 */
	public static boolean isMiuiRom() {
		return FINGERPRINT.contains("miui")
				|| FINGERPRINT.contains("xiaomi")
				|| isMiuiV5();
	}

	/**
	 * Reads a system property by calling SystemProperties.get through reflection. Any exception or
	 * non-String result leaves "", so isMiuiV5 and isMiuiV6 then return false.
	 */
	public static String getMiuiVersionName() {
		String miuiVersionName = "";
		try {
			Object obj = ReflectUtil.invokeStaticMethod(
					"android.os.SystemProperties",
					"get",
					new Class<?>[] { String.class },
					"ro.miui.ui.version.name");
			if (obj instanceof String) {
				miuiVersionName = (String) obj;
			}
		} catch (Exception e) {
		}
		return miuiVersionName;
	}
	
	public static boolean isMiuiV5() {
		return "V5".equalsIgnoreCase(getMiuiVersionName());
	}

	public static boolean isMiuiV6() {
		return "V6".equalsIgnoreCase(getMiuiVersionName());
	}
	
	/**
	 * Returns null when id is not positive or when decoding throws OutOfMemoryError. inScaled is
	 * false only when nonScale is set and densityDpi exceeds DENSITY_HIGH (240). At 320 dpi with
	 * nonScale true, the image is decoded at its stored pixel size; at 240 dpi it is still scaled.
	 */
	public static Bitmap safelyDecodeBitmapFromResId(Resources res, int id, boolean lowQuality, boolean nonScale) {
		Bitmap bm = null;
		if (id > 0) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = !nonScale || res.getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_HIGH;

			// RGB_565 is avoided on the X909 model and on MIUI ROMs
			if (lowQuality && !"X909".equals(Build.MODEL)
					&& !isMiuiRom()) {
				options.inPreferredConfig = Bitmap.Config.RGB_565;
			} else {
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			}
			try {
				bm = BitmapFactory.decodeResource(res, id, options);
			} catch (OutOfMemoryError e) {
			}
		}
		return bm;
	}
	
	/**
	 * Adds this fragment over the host's content view under the tag "MainGuide".
	 * commitAllowingStateLoss does not throw if the host has already saved its state, but the add
	 * can then be lost on restore.
	 */
	public void show(FragmentManager fm) {
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(android.R.id.content, this, "MainGuide");
		ft.commitAllowingStateLoss();
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	
	@Override
	public void onPageSelected(int position) {
		if (position == mViewList.size() - 1) {
			mBottomLayer.setVisibility(View.GONE);
			mPassButton.setVisibility(View.GONE);
		}
		if (mPrePosition == mViewList.size() - 1) {
			mBottomLayer.setVisibility(View.VISIBLE);
			mPassButton.setVisibility(View.VISIBLE);
		}
		// Relies on dot i being child i of mBottomLayer, the order initViews adds them in.
		View preDot = mBottomLayer.getChildAt(mPrePosition);
		preDot.setSelected(false);
		mBottomLayer.getChildAt(position).setSelected(true);
		mPrePosition = position;
	}

	@Override
	public void onPageScrollStateChanged(int stats) {
	}

	/**
	 * Adds 0.5 before truncating to round to the nearest pixel; 10dp at density 0.75 gives 7.5,
	 * which becomes 8.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Pages are built once and reused. instantiateItem attaches the stored view and returns it as
	 * its own key, which isViewFromObject matches by identity. destroyItem detaches the view but
	 * keeps it in mViewList.
	 */
	class ViewPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return mViewList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(mViewList.get(position));
			return mViewList.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mViewList.get(position));
		}
	}

	 @Override
	 public void onClick(View view) {
	   switch (view.getId()) {
	     case R.id.guide_start:
	        // Login opens only while the agreement is ticked.
	        if (agreementIsSelected) jump2Login();
	          break;
	     case R.id.user_agreement_select:
            // Shows the image for the state being switched to, then flips the flag to match.
            if(agreementIsSelected){              
                ((ImageView)view).setImageDrawable(getResources().getDrawable(R.drawable.agreement_select_no));
            }else{                
                ((ImageView)view).setImageDrawable(getResources().getDrawable(R.drawable.agreement_selected));     
            }
            agreementIsSelected = !agreementIsSelected;                     
	          break;
	     case R.id.user_agreement_text:
	         startActivity(new Intent(getActivity(), AgreementWebView.class));
	        break;
	     case R.id.guide_pass_button:
	         // Jumps straight to the agreement page without animation; onPageSelected then hides
	         // the dots and the skip button.
	         mViewPager.setCurrentItem(mViewList.size() - 1, false);
	       break;
	     default:
	          break;
	     }
	    }
	 /**
	  * Storing 1 sends AppEnterActivity's showGuide check to its other branch on later launches.
	  * Finishing the host closes the activity this guide was added to.
	  */
	 private void jump2Login(){
		 Pref.putInt("showGuide", 1);
		 Intent i = new Intent(getActivity(), LoginAndRegisterActivity.class);
       	 getActivity().startActivity(i);
       	 getActivity().finish();
	 }
}
