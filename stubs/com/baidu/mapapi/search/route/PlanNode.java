// Stand-in for the Baidu map SDK's PlanNode: a route end given by city and place name (the stand-in's search needs only the place name).
package com.baidu.mapapi.search.route;

public class PlanNode {
	private final String mName;

	private PlanNode(String name) {
		mName = name;
	}

	public static PlanNode withCityNameAndPlaceName(String city, String name) {
		return new PlanNode(name);
	}

	public String getName() {
		return mName;
	}
}
