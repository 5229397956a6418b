// Stand-in for the Baidu map SDK's RoutePlanSearch (Baidu's route-planning server): a driving route is the straight line between two places of a small table, driven at 60 km/h; answers reach the listener on the main thread.
package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.RouteNode;
import com.baidu.mapapi.search.core.SearchResult;

public class RoutePlanSearch {
	/** name, latitude, longitude. Scenic spots come before cities, so "杭州西湖" finds 西湖. */
	private static final String[][] PLACES = {
			{ "长城", "40.3597", "116.0200" }, { "故宫", "39.9163", "116.3972" },
			{ "颐和园", "39.9999", "116.2755" }, { "天安门", "39.9087", "116.3975" },
			{ "西湖", "30.2422", "120.1488" }, { "外滩", "31.2400", "121.4900" },
			{ "兵马俑", "34.3841", "109.2785" }, { "黄山", "30.1333", "118.1667" },
			{ "泰山", "36.2567", "117.1008" }, { "九寨沟", "33.2600", "103.9180" },
			{ "鼓浪屿", "24.4475", "118.0645" }, { "北戴河", "39.8250", "119.4850" },
			{ "千岛湖", "29.6050", "119.0400" }, { "乌镇", "30.7450", "120.4870" },
			{ "周庄", "31.1170", "120.8460" }, { "张家界", "29.1170", "110.4790" },
			{ "北京", "39.9042", "116.4074" }, { "天津", "39.3434", "117.3616" },
			{ "上海", "31.2304", "121.4737" }, { "重庆", "29.5630", "106.5516" },
			{ "杭州", "30.2741", "120.1551" }, { "苏州", "31.2990", "120.5853" },
			{ "南京", "32.0603", "118.7969" }, { "广州", "23.1291", "113.2644" },
			{ "深圳", "22.5431", "114.0579" }, { "成都", "30.5728", "104.0668" },
			{ "西安", "34.3416", "108.9398" }, { "武汉", "30.5928", "114.3055" },
			{ "长沙", "28.2282", "112.9388" }, { "郑州", "34.7466", "113.6254" },
			{ "济南", "36.6512", "117.1201" }, { "青岛", "36.0671", "120.3826" },
			{ "大连", "38.9140", "121.6147" }, { "沈阳", "41.8057", "123.4315" },
			{ "哈尔滨", "45.8038", "126.5349" }, { "石家庄", "38.0428", "114.5149" },
			{ "太原", "37.8706", "112.5489" }, { "承德", "40.9515", "117.9634" },
			{ "秦皇岛", "39.9354", "119.6005" }, { "保定", "38.8739", "115.4646" },
			{ "厦门", "24.4798", "118.0894" }, { "桂林", "25.2740", "110.2900" },
			{ "丽江", "26.8721", "100.2299" }, { "三亚", "18.2528", "109.5120" } };

	private static final double EARTH_RADIUS = 6371000;
	private static final double SPEED = 60000 / 3600.0; // metres per second

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private OnGetRoutePlanResultListener mListener;

	private RoutePlanSearch() {
	}

	public static RoutePlanSearch newInstance() {
		return new RoutePlanSearch();
	}

	public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
		mListener = listener;
	}

	/** Starts the search; the answer comes to the listener later, on the main thread. */
	public boolean drivingSearch(DrivingRoutePlanOption option) {
		final DrivingRouteResult result = new DrivingRouteResult();
		String[] from = find(option.mFrom.getName());
		String[] to = find(option.mTo.getName());
		if (from == null || to == null) {
			result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
		} else {
			DrivingRouteLine line = new DrivingRouteLine();
			line.setStarting(new RouteNode(from[0]));
			line.setTerminal(new RouteNode(to[0]));
			double metres = distance(Double.parseDouble(from[1]), Double.parseDouble(from[2]),
					Double.parseDouble(to[1]), Double.parseDouble(to[2]));
			line.setDistance((int) Math.round(metres));
			line.setDuration((int) Math.round(metres / SPEED));
			result.getRouteLines().add(line);
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onGetDrivingRouteResult(result);
				}
			}
		});
		return true;
	}

	/** No answer is delivered after this. */
	public void destroy() {
		mListener = null;
	}

	/** The first table entry that is the place name or is contained in it; null if none. */
	private static String[] find(String place) {
		if (place != null) {
			for (String[] p : PLACES) {
				if (place.contains(p[0])) {
					return p;
				}
			}
		}
		return null;
	}

	/** Haversine distance in metres. */
	private static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a));
	}
}
