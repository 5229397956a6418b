// Stand-in for the Baidu map SDK's overlayutil.DrivingRouteOverlay: draws a driving route's line and its start and end markers on a BaiduMap.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.search.route.DrivingRouteLine;

import java.util.ArrayList;
import java.util.List;

public class DrivingRouteOverlay extends OverlayManager {
	private DrivingRouteLine mRouteLine;
	private final List<Marker> mMarkers = new ArrayList<Marker>();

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
		mMarkers.add(mBaiduMap.addMarker(mRouteLine.getStarting().getTitle(), getStartMarker()));
		mMarkers.add(mBaiduMap.addMarker(mRouteLine.getTerminal().getTitle(), getTerminalMarker()));
	}

	/** The start marker's icon; null gives the default one. */
	public BitmapDescriptor getStartMarker() {
		return null;
	}

	/** The end marker's icon; null gives the default one. */
	public BitmapDescriptor getTerminalMarker() {
		return null;
	}

	/** Takes the taps on this route's own markers. */
	@Override
	public boolean onMarkerClick(Marker marker) {
		return mMarkers.contains(marker);
	}
}
