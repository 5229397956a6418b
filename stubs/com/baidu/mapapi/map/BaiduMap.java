// Stand-in for the Baidu map SDK's BaiduMap: keeps the markers and route lines put on the map (tests read them); nothing is rendered.
package com.baidu.mapapi.map;

import com.baidu.mapapi.search.core.RouteLine;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final List<RouteLine> mRouteLines = new ArrayList<RouteLine>();
	private OnMarkerClickListener mMarkerClickListener;

	BaiduMap() {
	}

	/** Removes everything drawn. */
	public void clear() {
		mMarkers.clear();
		mRouteLines.clear();
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerClickListener = listener;
	}

	/** Puts a marker titled with a place on the map; a null icon is the SDK's default one. */
	public Marker addMarker(String title, BitmapDescriptor icon) {
		Marker marker = new Marker(title, icon);
		mMarkers.add(marker);
		return marker;
	}

	/** Draws a route's line on the map. */
	public void addRouteLine(RouteLine line) {
		mRouteLines.add(line);
	}

	public List<Marker> getMarkers() {
		return mMarkers;
	}

	public List<RouteLine> getRouteLines() {
		return mRouteLines;
	}

	/** A tap on a marker, as the user would make it. */
	public boolean performMarkerClick(Marker marker) {
		return mMarkerClickListener != null && mMarkerClickListener.onMarkerClick(marker);
	}
}
