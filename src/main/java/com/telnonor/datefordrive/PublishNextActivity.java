/*
 * Second step of publishing a trip: it works on the shared PublishActivity.trip, fills in route
 * and scene data, then submits it. On create it starts a driving-route search between the trip's
 * start and end places, and onGetDrivingRouteResult draws the first route and copies its duration
 * and distance into the trip. A background thread fetches a string list for the end place and
 * posts it to mHandler, which builds the image grid and joins the list into trip_scene. Tapping a
 * grid cell moves that entry to the front. The done button submits the trip, and a successful
 * reply opens PublishSuccessActivity with the new trip_id.
 */
package com.telnonor.datefordrive;

import android.content.Intent;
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
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.telnonor.datefordrive.adapter.GridAdapter;
import com.telnonor.datefordrive.config.Constants;
import com.telnonor.datefordrive.net.GetHttpImage;
import com.telnonor.http.HttpProcess;

import java.util.List;

public class PublishNextActivity extends BaseActivity implements
		View.OnClickListener, OnGetRoutePlanResultListener, AdapterView.OnItemClickListener {
	TextView title, title_right;
	TextView back_btn_title;
	GridView gridView;
	GridAdapter gridAdapter;

	/**
	 * Runs on the main thread and receives both the create-trip reply and the worker thread's
	 * image list. A message without obj is dropped, so a null image list leaves the grid without
	 * an adapter.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj == null) {
				return;
			}
			switch (msg.what) {
			case HttpProcess.create_trip:
				HttpProcess.TripResultEntity entity = (HttpProcess.TripResultEntity) msg.obj;
				if (entity.ret) {
					// The success broadcast goes out before the success screen opens with the
					// server's trip_id. finish drops this step, so Back does not return to it.
					sendBroadcast(new Intent("com.telnonor.intent.action.PUBLISH_SUCCESS"));
					Intent intent = new Intent(PublishNextActivity.this,
							PublishSuccessActivity.class);
					intent.putExtra("trip_id", entity.trip_id);
					startActivity(intent);
					finish();
				} else {
					// On failure the errcode is mapped to a message, and a toast appears only when
					// the mapping yields non-empty text.
					String str = Constants.getErrorString(
							PublishNextActivity.this, entity.errcode);
					if (!TextUtils.isEmpty(str)) {
						Toast.makeText(PublishNextActivity.this, str,
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case SET_ADAPTER:
				@SuppressWarnings("unchecked")
				List<String> img_urls = (List<String>) msg.obj;
				gridAdapter = new GridAdapter(PublishNextActivity.this,
						img_urls);
				gridView.setAdapter(gridAdapter);
				// The item listener is attached only once gridAdapter exists, which onItemClick
				// relies on.
				gridView.setOnItemClickListener(PublishNextActivity.this);
				if (!img_urls.isEmpty()) {
					// Joins the list with '|' and cuts the trailing separator, e.g. [a, b, c]
					// becomes "a|b|c". An empty list leaves trip_scene unchanged.
					StringBuffer sb = new StringBuffer();
					for (String url : img_urls) {
						sb.append(url);
						sb.append('|');
					}
					PublishActivity.trip.trip_scene = sb.substring(0, sb
							.length() - 1);
				}
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish_next);
		getActionBar().hide();

		back_btn_title = (TextView) findViewById(R.id.back_btn_title);
		back_btn_title.setText(R.string.previous);
		back_btn_title.setOnClickListener(this);

		title = (TextView) findViewById(R.id.title);
		title.setText(R.string.publish);

		title_right = (TextView) findViewById(R.id.title_right);
		title_right.setText(R.string.publish_done);
		title_right.setOnClickListener(this);

		gridView = (GridView) findViewById(R.id.grid_view);

		// 路线
		// 获取地图控件引用
		mMapView = (MapView) findViewById(R.id.map);
		// mBaidumap and mSearch must be set before SearchButtonProcess, which clears the map and
		// starts the search.
		mBaidumap = mMapView.getMap();
		// 初始化搜索模块，注册事件监听
		mSearch = RoutePlanSearch.newInstance();
		mSearch.setOnGetRoutePlanResultListener(this);
		SearchButtonProcess(null);

		// The network fetch runs off the main thread, and its result goes back through mHandler
		// because only the main thread may touch the grid.
		new Thread() {
			public void run() {
				List<String> data = GetHttpImage.GetHttpImage(PublishActivity.trip.end_place);
				Message msg = Message.obtain();
				msg.what = SET_ADAPTER;
				msg.obj = data;
				mHandler.sendMessage(msg);
			};
		}.start();

		final String start_place = PublishActivity.trip.start_place;
		final String end_place = PublishActivity.trip.end_place;

		TextView set_places = (TextView) findViewById(R.id.set_places);
		set_places.setText(getString(R.string.start_place, start_place)
				+ "\n\n" + getString(R.string.end_place, end_place));
	}

	@Override
	protected void onDestroy() {
		// 释放检索
		mSearch.destroy();
		// The search module is released before the map view's own teardown.
		mMapView.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// MapView must receive the activity's resume and pause calls to keep its rendering in step
		// with the screen.
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_btn_title:
			finish();
			break;
		case R.id.title_right:
			// The reply comes back on mHandler under what = HttpProcess.create_trip.
			HttpProcess.create_trip(PublishActivity.trip, mHandler);
			break;
		}
	}

	/**
	 * Message code the image thread uses to deliver its list to mHandler.
	 */
	public static final int SET_ADAPTER = 0x11;

	int nodeIndex = -1;
	RouteLine route = null;
	OverlayManager routeOverlay = null;
	// 地图相关
	boolean useDefaultIcon = false;
	MapView mMapView = null; // 地图View
	BaiduMap mBaidumap = null;

	// 搜索相关
	RoutePlanSearch mSearch = null; // 搜索模块，也可去掉地图模块独立使用
	/**
	 * 发起路线规划搜索示例
	 * 
	 * @param view
	 */
	public void SearchButtonProcess(View view) {
		// Clears the previous route and overlays, then starts an asynchronous driving search whose
		// answer arrives in onGetDrivingRouteResult. Both nodes use the same fixed city name with
		// the trip's place names. The view argument is not read, so onCreate passes null.
		route = null;
		mBaidumap.clear();
		// 设置起终点信息，对于tranist search 来说，城市名无意义
		PlanNode stNode = PlanNode.withCityNameAndPlaceName("北京",
				PublishActivity.trip.start_place);
		PlanNode enNode = PlanNode.withCityNameAndPlaceName("北京",
				PublishActivity.trip.end_place);
		mSearch.drivingSearch(new DrivingRoutePlanOption().from(stNode).to(
				enNode));
	}

	// 驾车路线结果回调
	@Override
	public void onGetDrivingRouteResult(DrivingRouteResult result) {
		// A null result or any error code other than NO_ERROR ends here with a toast, leaving the
		// trip's duration and distance untouched.
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toast.makeText(this, "抱歉，未找到结果", Toast.LENGTH_SHORT).show();
			return;
		}
		if (result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
			// 起终点或途经点地址有岐义，通过以下接口获取建议查询信息
			// result.getSuggestAddrInfo()
			return;
		}
		if (result.error == SearchResult.ERRORNO.NO_ERROR) {
			nodeIndex = -1;
			// Only the first route line is used. Its duration and distance are written into the
			// shared trip before submission, and the same line is drawn.
			route = result.getRouteLines().get(0);
			PublishActivity.trip.trip_duration = route.getDuration();
			PublishActivity.trip.trip_km = route.getDistance();
			DrivingRouteOverlay overlay = new MyDrivingRouteOverlay(mBaidumap);
			routeOverlay = overlay;
			// The overlay also handles marker taps, and zoomToSpan fits the camera to the whole
			// route.
			mBaidumap.setOnMarkerClickListener(overlay);
			overlay.setData(result.getRouteLines().get(0));
			overlay.addToMap();
			overlay.zoomToSpan();
		}

	}

	@Override
	public void onGetTransitRouteResult(TransitRouteResult result) {

	}

	@Override
	public void onGetWalkingRouteResult(WalkingRouteResult result) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rebuilds trip_scene with the tapped entry first and the rest in grid order, e.g. tapping
		// b in [a, b, c] gives "b|a|c". Any other entry equal to the tapped string is dropped. The
		// adapter then marks the tapped entry as the cover and redraws.
		String sel = gridAdapter.getItem(position).toString();
		StringBuffer sb = new StringBuffer();
		sb.append(sel);
		sb.append('|');
		for (String url : gridAdapter.getData()) {
			if (!sel.equals(url)) {
				sb.append(url);
				sb.append('|');
			}
		}
		PublishActivity.trip.trip_scene = sb.substring(0, sb.length() - 1);
		gridAdapter.set_sel_cover_url(sel);
		gridAdapter.notifyDataSetChanged();
	}

	private class MyDrivingRouteOverlay extends DrivingRouteOverlay {
		public MyDrivingRouteOverlay(BaiduMap baiduMap) {
			super(baiduMap);
		}

		@Override
		public BitmapDescriptor getStartMarker() {
			// With useDefaultIcon false, as initialised, both markers return null instead of the
			// bundled start and end icons.
			if (useDefaultIcon) {
				return BitmapDescriptorFactory
						.fromResource(R.drawable.icon_st);
			}
			return null;
		}

		@Override
		public BitmapDescriptor getTerminalMarker() {
			if (useDefaultIcon) {
				return BitmapDescriptorFactory
						.fromResource(R.drawable.icon_en);
			}
			return null;
		}

	}

}
