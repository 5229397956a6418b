// Stand-in for the Baidu map SDK's overlayutil.OverlayManager: a group of lines put on a BaiduMap together (the stand-in puts no markers).
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;

public abstract class OverlayManager implements BaiduMap.OnMarkerClickListener {
	protected BaiduMap mBaiduMap;

	public OverlayManager(BaiduMap baiduMap) {
		mBaiduMap = baiduMap;
	}

	/** Puts this overlay's markers and lines on the map. */
	public abstract void addToMap();

	/** Nothing is rendered, so there is no view to move onto the overlay. */
	public void zoomToSpan() {
	}
}
