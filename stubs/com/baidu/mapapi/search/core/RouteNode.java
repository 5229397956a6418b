// Stand-in for the Baidu map SDK's RouteNode: an end of a route, by its place name.
package com.baidu.mapapi.search.core;

public class RouteNode {
	private final String mTitle;

	public RouteNode(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}
}
