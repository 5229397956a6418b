// Stand-in for the Baidu map SDK's BitmapDescriptor: a marker icon; nothing is rendered, so it holds nothing.
package com.baidu.mapapi.map;

public final class BitmapDescriptor {

	BitmapDescriptor() {
	}
}
