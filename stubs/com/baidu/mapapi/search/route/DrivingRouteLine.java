// Stand-in for the Baidu map SDK's DrivingRouteLine: a driving route (see RouteLine).
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.RouteLine;

public class DrivingRouteLine extends RouteLine {
}
