// Stand-in for the Baidu map SDK's Marker: a place title and its icon, as put on a BaiduMap.
package com.baidu.mapapi.map;

public final class Marker {
	private final String mTitle;
	private final BitmapDescriptor mIcon;

	Marker(String title, BitmapDescriptor icon) {
		mTitle = title;
		mIcon = icon;
	}

	public String getTitle() {
		return mTitle;
	}

	/** Null for the SDK's default icon. */
	public BitmapDescriptor getIcon() {
		return mIcon;
	}
}
