/*
 * Shows the saved trip's driving route between its start and end places on a map, plus a grid of
 * image URLs. The image list arrives as a SET_ADAPTER message and is joined with '|' into
 * PublishActivity.trip.trip_scene. Tapping a grid item rewrites that string with the tapped URL
 * first. The route places come from DetailFragment.tripEntity. The search runs asynchronously and
 * its result is drawn in onGetDrivingRouteResult. A create_trip reply either broadcasts success,
 * opens PublishSuccessActivity and finishes, or toasts the mapped error text.
 */
package com.telnonor.datefordrive;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.overlayutil.OverlayManager;
import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.telnonor.datefordrive.adapter.GridAdapter;
import com.telnonor.datefordrive.config.Constants;
import com.telnonor.datefordrive.fragment.DetailFragment;
import com.telnonor.http.HttpProcess;

import java.util.List;

public class MapActivity extends BaseActivity implements View.OnClickListener,
		OnGetRoutePlanResultListener, AdapterView.OnItemClickListener {
	TextView back_btn_title;
	TextView title;
	TextView title_right;
	GridView gridView;
	GridAdapter gridAdapter;

	public static final int SET_ADAPTER = 17;

	/**
	 * Messages come both from HttpProcess (create_trip replies) and from whoever posts
	 * SET_ADAPTER; any message whose obj is null is ignored.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj != null) {
				switch (msg.what) {
				case HttpProcess.create_trip:
					HttpProcess.TripResultEntity result = (HttpProcess.TripResultEntity) msg.obj;
					if (result.ret) {
						sendBroadcast(new Intent(
								"com.telnonor.intent.action.PUBLISH_SUCCESS"));
						Intent intent = new Intent(MapActivity.this,
								PublishSuccessActivity.class);
						intent.putExtra("trip_id", result.trip_id);
						startActivity(intent);
						finish();

					} else {
						// When the error code maps to an empty string, no toast is shown and the
						// screen stays open.
						String msgStr = Constants.getErrorString(MapActivity.this,
								result.errcode);
						if (!TextUtils.isEmpty(msgStr)) {
							Toast.makeText(MapActivity.this, msgStr,
									Toast.LENGTH_SHORT).show();
						}
					}
					break;
				case SET_ADAPTER:
					@SuppressWarnings("unchecked")
					List<String> data = (List<String>) msg.obj;
					// A fresh adapter is built for every SET_ADAPTER message, so the last list
					// received replaces the grid contents.
					gridAdapter = new GridAdapter(MapActivity.this, data);
					gridView.setAdapter(gridAdapter);
					gridView.setOnItemClickListener(MapActivity.this);
					// The empty check is needed because an empty list leaves sb empty, and
					// substring(0, -1) would throw. For ["a","b","c"] the buffer holds "a|b|c|"
					// and the trailing '|' is cut, giving "a|b|c".
					if (!data.isEmpty()) {
						StringBuffer sb = new StringBuffer();
						for (String url : data) {
							sb.append(url).append('|');
						}
						PublishActivity.trip.trip_scene = sb.substring(0,
								sb.length() - 1);
					}
					break;
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		getActionBar().hide();

		back_btn_title = (TextView) findViewById(R.id.back_btn_title);
		back_btn_title.setText(R.string.map_title);
		Drawable draw = getResources().getDrawable(R.drawable.btn_back);
		draw.setBounds(0, 0, draw.getMinimumWidth(), draw.getMinimumHeight());
		back_btn_title.setCompoundDrawables(draw, null, null, null);
		back_btn_title.setOnClickListener(this);

		title = (TextView) findViewById(R.id.title);
		title.setText("");
		title_right = (TextView) findViewById(R.id.title_right);
		title_right.setVisibility(View.GONE);

		gridView = (GridView) findViewById(R.id.grid_view);

		// 获取地图控件引用
		mMapView = (MapView) findViewById(R.id.map);
		mBaidumap = mMapView.getMap();

		// 初始化搜索模块，注册事件监听
		mSearch = RoutePlanSearch.newInstance();
		mSearch.setOnGetRoutePlanResultListener(this);
		// The progress dialog shown here is dismissed on every path of onGetDrivingRouteResult.
		mProgress.show();
		new Thread() {
			@Override
			public void run() {
				SearchButtonProcess(null);
			}
		}.start();

		TextView set_places = (TextView) findViewById(R.id.set_places);
		set_places.setText(getString(R.string.start_place,
				DetailFragment.tripEntity.start_place)
				+ "\n\n"
				+ getString(R.string.end_place, DetailFragment.tripEntity.end_place));
	}

	@Override
	protected void onDestroy() {
		// The route search and map view are released before the superclass teardown.
		mSearch.destroy();
		mMapView.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn_title:
			finish();
			break;
		case R.id.title_right:
			HttpProcess.create_trip(PublishActivity.trip, mHandler);
			break;
		}
	}

	// 浏览路线节点相关
	int nodeIndex = -1;
	RouteLine route = null;
	OverlayManager routeOverlay = null;
	/**
	 * While false, the custom overlay returns null for both the start and terminal markers.
	 */
	boolean useDefaultIcon = false;
	/** 地图控制 **/
	MapView mMapView = null;
	BaiduMap mBaidumap = null;
	/** 搜索相关 **/
	RoutePlanSearch mSearch = null;

	
	// 发起驾车路线搜索
	public void SearchButtonProcess(View v) {
		// Clearing the old route and all map overlays first keeps a previous result from staying
		// on screen until the new one arrives.
		route = null;
		mBaidumap.clear();
        // 设置起终点信息
        PlanNode stNode = PlanNode.withCityNameAndPlaceName("北京", DetailFragment.tripEntity.start_place);
        PlanNode enNode = PlanNode.withCityNameAndPlaceName("北京", DetailFragment.tripEntity.end_place);
        mSearch.drivingSearch((new DrivingRoutePlanOption())
        .from(stNode).to(enNode));
        
	}


	@Override
	public void onGetDrivingRouteResult(DrivingRouteResult result) {
		// A null result or any error code other than NO_ERROR ends here with a toast, so only
		// successful results reach the drawing code.
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toast.makeText(this, "抱歉，未匹配路线", Toast.LENGTH_SHORT).show();
			mProgress.dismiss();
			return;
		}
		if (result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
			// 起终点或途经点地址有岐义
			mProgress.dismiss();
			return;
		}
		if (result.error == SearchResult.ERRORNO.NO_ERROR) {
			nodeIndex = -1;
			// Only the first returned route line is kept and drawn. The overlay also becomes the
			// map's marker click listener.
			route = result.getRouteLines().get(0);
			DrivingRouteOverlay overlay = new MyDrivingRouteOverlay(mBaidumap);
			routeOverlay = overlay;
			mBaidumap.setOnMarkerClickListener(overlay);
			overlay.setData(result.getRouteLines().get(0));
			overlay.addToMap();
			// zoomToSpan is called after addToMap so the camera fits the route that was just
			// added.
			overlay.zoomToSpan();
		}
		mProgress.dismiss();
	}

	@Override
	public void onGetTransitRouteResult(TransitRouteResult result) {
	}

	@Override
	public void onGetWalkingRouteResult(WalkingRouteResult result) {
	}

	// 定制RouteOverly
	private class MyDrivingRouteOverlay extends DrivingRouteOverlay {

		public MyDrivingRouteOverlay(BaiduMap baiduMap) {
			super(baiduMap);
		}

		@Override
		public BitmapDescriptor getStartMarker() {
			if (useDefaultIcon) {
				return BitmapDescriptorFactory.fromResource(R.drawable.icon_st);
			}
			return null;
		}

		@Override
		public BitmapDescriptor getTerminalMarker() {
			if (useDefaultIcon) {
				return BitmapDescriptorFactory.fromResource(R.drawable.icon_en);
			}
			return null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Moves the tapped URL to the front and keeps the rest in adapter order. With data
		// ["a","b","c"] and "b" tapped, the result is "b|a|c". Every entry equal to the selection
		// is skipped, so duplicates of it collapse into the single leading copy. The buffer always
		// holds at least one '|', so trimming the last character is safe.
		String sel = gridAdapter.getItem(position).toString();
		StringBuffer sb = new StringBuffer();
		sb.append(sel).append('|');
		for (String url : gridAdapter.getData()) {
			if (!sel.equals(url)) {
				sb.append(url).append('|');
			}
		}
		PublishActivity.trip.trip_scene = sb.substring(0, sb.length() - 1);
		// The adapter is told the new cover and redrawn so the selection shows in the grid.
		gridAdapter.set_sel_cover_url(sel);
		gridAdapter.notifyDataSetChanged();
	}
	

}
