// Stand-in for the Baidu map SDK's BitmapDescriptorFactory: icons from drawable resources (nothing is rendered, so the resource is not kept).
package com.baidu.mapapi.map;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor();
	}
}
