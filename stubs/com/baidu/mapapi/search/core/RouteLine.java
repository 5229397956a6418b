// Stand-in for the Baidu map SDK's RouteLine: a route's two ends, its length in metres and its time in seconds.
package com.baidu.mapapi.search.core;

public class RouteLine {
	private RouteNode mStarting;
	private RouteNode mTerminal;
	private int mDistance;
	private int mDuration;

	public RouteNode getStarting() {
		return mStarting;
	}

	public void setStarting(RouteNode starting) {
		mStarting = starting;
	}

	public RouteNode getTerminal() {
		return mTerminal;
	}

	public void setTerminal(RouteNode terminal) {
		mTerminal = terminal;
	}

	/** Metres. */
	public int getDistance() {
		return mDistance;
	}

	public void setDistance(int distance) {
		mDistance = distance;
	}

	/** Seconds. */
	public int getDuration() {
		return mDuration;
	}

	public void setDuration(int duration) {
		mDuration = duration;
	}
}
