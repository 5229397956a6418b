/*
 * Shows trip cards with a cover image, creator, route, totals, like and comment counts, and an
 * ended marker, and handles three kinds of click. Tapping the creator opens UserInfoActivity with
 * the openid from the tag. Tapping the comment count stores the trip in DetailFragment.tripEntity
 * and opens DetailActivity with action 1. Tapping like disables the button, records it in map
 * under the trip id and calls HttpProcess.thumbs_trip with handler. The reply raises the count and
 * records the like through add_user_thumbs, which bindView later reads through is_user_thumbs to
 * keep liked trips unclickable.
 */
package com.telnonor.datefordrive.adapter;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnonor.datefordrive.BaseActivity;
import com.telnonor.datefordrive.DetailActivity;
import com.telnonor.datefordrive.R;
import com.telnonor.datefordrive.UserInfoActivity;
import com.telnonor.datefordrive.config.Constants;
import com.telnonor.datefordrive.fragment.DetailFragment;
import com.telnonor.http.HttpProcess;
import com.telnonor.http.TripEntity;

import java.util.ArrayList;
import java.util.HashMap;

public class RankingAdapter extends CommonAdapter implements View.OnClickListener{
	public static class ListItemHolder{
		public ImageView item_bg;//行程背景图片
		public View item_user;//发起人
		public ImageView trip_creator_icon;//行程的发起人头像
		public TextView trip_creator;//行程的发起人
		public TextView trip_title;//行程标题
		public TextView start_end_place;//起终点
		public TextView trip_all_num;//出行总时间 出行总车辆 出行总人数 总里程
		public TextView thumbs_up;//顶
		public TextView trip_msg_num;//评
		public ImageView activity_ends;//活动是否结束
	}
	BaseActivity activity;
	LayoutInflater inflater;

	/**
	 * Like requests awaiting a reply: the key is the trip id as a string and the value is the like
	 * button pressed for it.
	 */
	HashMap<String,TextView> map = new HashMap<String,TextView>();
	public RankingAdapter(BaseActivity activity){
		super(activity);
		this.activity = activity;
		inflater = LayoutInflater.from(activity);
	}
	
	ArrayList<TripEntity> list;
	public void setList(ArrayList<TripEntity> list){
		this.list = list;
	}
	
	@Override
	public int getCount() {
		return list == null?0:list.size();
	}

	@Override
	public Object getItem(int position) {
		return list == null?null:list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return list == null?0:list.get(position).trip_id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemHolder holder;
		if(convertView == null){
			// Click listeners are attached once, when the row is inflated; after that, bindView
			// changes only the like button's listener.
			holder = new ListItemHolder();
			convertView =  inflater.inflate(R.layout.new_list_item, null);
			holder.item_bg = (ImageView)convertView.findViewById(R.id.item_bg);
			holder.item_user = convertView.findViewById(R.id.item_user);
			holder.item_user.setOnClickListener(this);		
			holder.trip_creator = (TextView)convertView.findViewById(R.id.trip_creator);
			holder.trip_creator_icon = (ImageView)convertView.findViewById(R.id.trip_creator_icon);
			holder.trip_title = (TextView)convertView.findViewById(R.id.trip_title);
			holder.trip_all_num = (TextView)convertView.findViewById(R.id.trip_all_num);
			holder.start_end_place = (TextView)convertView.findViewById(R.id.start_end_place);
			holder.thumbs_up = (TextView)convertView.findViewById(R.id.thumbs_up);
			holder.thumbs_up.setOnClickListener(this);
			holder.trip_msg_num = (TextView)convertView.findViewById(R.id.trip_msg_num);
			holder.trip_msg_num.setOnClickListener(this);
			holder.activity_ends = (ImageView)convertView.findViewById(R.id.activity_ends);
			convertView.setTag(holder);
		}else{
			holder = (ListItemHolder)convertView.getTag();
		}
		bindView(position,holder);
		return convertView;
	}
	
	private void bindView(int position,ListItemHolder holder){
		TripEntity entity = list.get(position);
		// The creator value rides in the tag, and onClick sends it as the openid extra.
		holder.item_user.setTag(entity.trip_creator);
		holder.thumbs_up.setTag(position);
		holder.trip_title.setText(entity.trip_title);
		long days = 0;
		try{
			// The dates are taken as seconds, and the span is rounded up to whole days when the
			// remainder exceeds one minute. For example, 90000 s gives 90000000 ms, which is 1 day
			// plus 3600000 ms, so 2 days; 86430 s leaves only 30000 ms, so it stays 1 day.
			long cost_time = 1000L*(entity.end_date - entity.start_date);
			
			days = cost_time/86400000L;
			if(cost_time%(86400000L)>60*1000){
				days+=1;
			}			
		}catch(Exception e){
			
		}
		// The ended marker shows once HttpProcess.SERVER_TIME passes end_date; equal values still
		// count as running.
		if(HttpProcess.SERVER_TIME>entity.end_date){
			holder.activity_ends.setVisibility(View.VISIBLE);
		}else{
			holder.activity_ends.setVisibility(View.GONE);
		}
		// trip_km is divided by 1000.0 before df formats it, so 12500 becomes 12.5.
		holder.trip_all_num.setText(activity.getString(R.string.trip_all_num, days,entity.plan_car_num,entity.plan_user_num,df.format(entity.trip_km/1000.0)));
		holder.trip_creator.setText(entity.trip_creator_nicename);
		mImageLoader.displayImage(entity.trip_creator_icon,holder.trip_creator_icon,options_user);
		holder.start_end_place.setText(activity.getString(R.string.start_end_place,entity.start_place,entity.end_place));

		holder.thumbs_up.setText(activity.getString(R.string.thumbs_up,entity.thumbs_up));//顶
		// A trip the application already records as liked shows the pressed icon and gets no
		// listener, so it cannot be liked again from the list.
		boolean is_my = activity.getDDApplication().is_user_thumbs(String.valueOf(entity.trip_id));//是否顶过
		if(is_my){
			Drawable draw = activity.getResources().getDrawable(R.drawable.icon_counting_zan_pressed);
			// setCompoundDrawables draws only with bounds set, so the icon is given its natural
			// size first.
			draw.setBounds(0, 0, draw.getMinimumWidth(), draw.getMinimumHeight());
			holder.thumbs_up.setCompoundDrawables(draw, null, null, null);
			holder.thumbs_up.setOnClickListener(null);
		}else{
			Drawable draw = activity.getResources().getDrawable(R.drawable.icon_counting_zan);
			draw.setBounds(0, 0, draw.getMinimumWidth(), draw.getMinimumHeight());
			holder.thumbs_up.setCompoundDrawables(draw, null, null, null);
			holder.thumbs_up.setOnClickListener(this);
		}
		holder.trip_msg_num.setTag(position);
		holder.trip_msg_num.setText(activity.getString(R.string.trip_msg_num,entity.trip_msg_num));//评
		
		if(!TextUtils.isEmpty(entity.trip_scene)){
			// trip_scene holds "|"-separated URLs and only the first becomes the card background;
			// an empty value shows plain blue instead.
			String[] urls = entity.trip_scene.split("\\|");
			if(urls.length>0){
				String url = urls[0];
				mImageLoader.displayImage(url, holder.item_bg, options);
			}
		}else{
			holder.item_bg.setImageResource(R.color.blue);
		}
	}

    public void onClick(View v){
    	switch(v.getId()){
    	case R.id.item_user: 		
    		activity.startActivity(new Intent(activity,UserInfoActivity.class).setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT).putExtra("openid", v.getTag().toString()));
    		break;
    	case R.id.thumbs_up:
    		// The listener is removed at once so repeated taps send a single request. bindView
    		// restores it if the trip is still unliked when the row is rebound.
    		v.setOnClickListener(null);
    		// The tag holds the row position set in bindView.
    		int position = (Integer)v.getTag();
    		TripEntity entity = list.get(position);
    		map.put(String.valueOf(entity.trip_id), (TextView)v);
    		HttpProcess.thumbs_trip(Constants.UserInfo.openid, entity.trip_id, handler);
    		break;
    	case R.id.trip_msg_num://查看评论
    		int position2 = (Integer)v.getTag();
    		TripEntity entity2 = list.get(position2);
    		// The trip is passed through a static field, not the intent, so it must be set before
    		// DetailActivity starts.
    		DetailFragment.tripEntity = entity2;
    	    activity.startActivity(new Intent(activity,DetailActivity.class).putExtra("action", 1));
    		break;
    	}
    }
	
	
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			// Only the thumbs_trip reply is acted on.
			case HttpProcess.thumbs_trip:
				if(msg.obj!=null){
					HttpProcess.ResultEntity resultEntity = (HttpProcess.ResultEntity)msg.obj;
					if(resultEntity.ret){
						TextView tv = map.get(resultEntity.key);
						if(tv!=null){
							// The trip named by the reply's key gets the incremented count and is
							// recorded as liked; the button, which may show another trip by now, is
							// redrawn only if its row (read from its tag) is still that trip.
							int position = (Integer) tv.getTag();
							for(TripEntity entity : list){
								if(!resultEntity.key.equals(String.valueOf(entity.trip_id))) continue;
								++entity.thumbs_up;
								activity.getDDApplication().add_user_thumbs(String.valueOf(entity.trip_id));
								if(list.get(position)!=entity) continue;
								tv.setText(activity.getString(R.string.thumbs_up, entity.thumbs_up));
								Drawable draw = activity.getResources().getDrawable(R.drawable.icon_counting_zan_pressed);
								draw.setBounds(0, 0, draw.getMinimumWidth(), draw.getMinimumHeight());
								tv.setCompoundDrawables(draw, null, null, null);
							}
						}
					}
					// The key is dropped whether or not the like succeeded, so after a failed like
					// the button stays without a listener until its row is rebound.
					map.remove(resultEntity.key);
				}
				break;
			}
		}
		
	};
}
