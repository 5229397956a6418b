// Stand-in for the Baidu map SDK's BaiduMap: keeps the route lines put on the map (tests read them); nothing is rendered and no markers are put on it.
package com.baidu.mapapi.map;

import com.baidu.mapapi.search.core.RouteLine;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final List<RouteLine> mRouteLines = new ArrayList<RouteLine>();

	BaiduMap() {
	}

	/** Removes everything drawn. */
	public void clear() {
		mRouteLines.clear();
	}

	/** There are no markers to tap, so the listener is never called. */
	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
	}

	/** Draws a route's line on the map. */
	public void addRouteLine(RouteLine line) {
		mRouteLines.add(line);
	}

	public List<RouteLine> getRouteLines() {
		return mRouteLines;
	}
}
