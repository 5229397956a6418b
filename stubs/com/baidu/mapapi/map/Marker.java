// Stand-in for the Baidu map SDK's Marker: only the type a marker tap hands over; the stand-in map has no markers.
package com.baidu.mapapi.map;

public final class Marker {

	private Marker() {
	}
}
