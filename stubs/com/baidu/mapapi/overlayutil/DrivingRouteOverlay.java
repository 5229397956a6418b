// Stand-in for the Baidu map SDK's overlayutil.DrivingRouteOverlay: draws a driving route's line on a BaiduMap (nothing is rendered, so no start and end markers are put and their icons are never asked for).
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.search.route.DrivingRouteLine;

public class DrivingRouteOverlay extends OverlayManager {
	private DrivingRouteLine mRouteLine;

	public DrivingRouteOverlay(BaiduMap baiduMap) {
		super(baiduMap);
	}

	public void setData(DrivingRouteLine line) {
		mRouteLine = line;
	}

	@Override
	public void addToMap() {
		if (mRouteLine == null) {
			return;
		}
		mBaiduMap.addRouteLine(mRouteLine);
	}

	/** The start marker's icon; null gives the default one. */
	public BitmapDescriptor getStartMarker() {
		return null;
	}

	/** The end marker's icon; null gives the default one. */
	public BitmapDescriptor getTerminalMarker() {
		return null;
	}

	/** This overlay puts no markers, so no tap is its own. */
	@Override
	public boolean onMarkerClick(Marker marker) {
		return false;
	}
}
