// Stand-in for the Baidu map SDK's MapView: a plain View holding a BaiduMap that records what is drawn; no map is rendered.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
	private final BaiduMap mMap = new BaiduMap();

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaiduMap getMap() {
		return mMap;
	}

	// Nothing is rendered, so there is no renderer to resume, pause or free.
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}
}
