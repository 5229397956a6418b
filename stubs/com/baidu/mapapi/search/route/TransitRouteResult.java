// Stand-in for the Baidu map SDK's TransitRouteResult (the app never searches transit routes).
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

public class TransitRouteResult extends SearchResult {
}
