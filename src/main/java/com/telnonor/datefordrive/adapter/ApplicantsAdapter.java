/*
 * Lists trip applicants, each row showing name, car, avatar and a status button that, while the
 * applicant is pending, sends an approval request. A click stores the pressed button in map under
 * the key trip_id, then "|", then user_login, and calls HttpProcess.update_trip_signup with
 * handler. The reply reaches handler, which marks matching entities as approved, redraws the
 * stored button if its row is now approved, and drops the key. setList must come before rows are
 * bound, because bindView and onClick index list directly.
 */
package com.telnonor.datefordrive.adapter;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnonor.datefordrive.BaseActivity;
import com.telnonor.datefordrive.R;
import com.telnonor.datefordrive.config.Constants;
import com.telnonor.http.HttpProcess;
import com.telnonor.http.SignInfoEntity;

import java.util.ArrayList;
import java.util.HashMap;

public class ApplicantsAdapter extends CommonAdapter {
	BaseActivity activity;
	LayoutInflater inflater;
	/**
	 * Approval requests awaiting a reply: the key is trip_id + "|" + user_login and the value is
	 * the status button pressed for it.
	 */
	HashMap<String,TextView> map = new HashMap<String,TextView>();
	public ApplicantsAdapter(BaseActivity activity){
		super(activity);
		this.activity = activity;
		inflater = LayoutInflater.from(activity);
	}
	ArrayList<SignInfoEntity> list;
	public void setList(ArrayList<SignInfoEntity> list){
		this.list = list;
	}
	@Override
	public int getCount() {
		// A null list counts as empty, so the list view shows no rows before setList.
		return list == null?0:list.size();
	}

	@Override
	public Object getItem(int position) {
		return list == null?null:list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The trip id serves as the row id, so rows of the same trip share an id.
		return list == null?0:list.get(position).trip_id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemHolder holder = new ListItemHolder();
		// Only a freshly inflated row looks up its views; a recycled row reuses the holder kept in
		// its tag.
		if(convertView == null){
			convertView =  inflater.inflate(R.layout.applicants_list_item, null);
			holder.user_icon = (ImageView)convertView.findViewById(R.id.user_icon);
			holder.user_nicename = (TextView)convertView.findViewById(R.id.user_nicename);
			holder.car_name = (TextView)convertView.findViewById(R.id.car_name);
			holder.signup_status = (TextView)convertView.findViewById(R.id.signup_status);			
			convertView.setTag(holder);
		}else{
			holder = (ListItemHolder)convertView.getTag();
		}
		bindView(position,holder);
		return convertView;
	}
	
	private void bindView(int position,ListItemHolder holder){
		SignInfoEntity entity = list.get(position);
		holder.user_nicename.setText(entity.user_nicename);
		holder.car_name.setText(entity.car_name);
		// The row position is stored on the button so that onClick and handler can find its
		// entity; a recycled button gets its new position here.
		holder.signup_status.setTag(position);		
		// Status 1 means approved: the button becomes a done label with no click listener. Any
		// other value shows the approve button, wired to onClick.
		if(entity.signup_status==1){
			holder.signup_status.setText(R.string.applicants_done);
			holder.signup_status.setBackgroundResource(R.drawable.applicants_done);
			holder.signup_status.setTextColor(activity.getResources().getColor(R.color.list_item_msg1));
			holder.signup_status.setOnClickListener(null);
		}else{
			holder.signup_status.setText(R.string.applicants_ok);
			holder.signup_status.setBackgroundResource(R.drawable.btn_applicants_yes);
			holder.signup_status.setTextColor(activity.getResources().getColor(R.color.list_item_msg2));
			holder.signup_status.setOnClickListener(this);
		}
		mImageLoader.displayImage(entity.user_icon,holder.user_icon,options_user);
	}
    @Override
    public void onClick(View v){
    	switch(v.getId()){
    	case R.id.signup_status:
    		// The tag is the position set in bindView, so tag 3 selects list.get(3).
    		SignInfoEntity entity = list.get(Integer.parseInt(v.getTag().toString()));
    		// A second press before the reply arrives replaces the stored button under the same
    		// key.
    		map.put(entity.trip_id + "|" + entity.user_login, (TextView)v);
    		HttpProcess.update_trip_signup(entity.trip_id, Constants.UserInfo.openid, entity.user_login,1, handler);
    		break;
    	}
    }
	
	public class ListItemHolder{
		public ImageView user_icon;//用户头像
		public TextView user_nicename;//用户昵称
		public TextView car_name;//车辆型号
		public TextView signup_status;//是否允许加入
	}
     
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			// Only the update_trip_signup reply is acted on; other messages are ignored.
			case HttpProcess.update_trip_signup:
				if(msg.obj!=null){
					HttpProcess.ResultEntity resultEntity = (HttpProcess.ResultEntity)msg.obj;
					if(resultEntity.ret){
						// The row's entity is marked too, or the next bindView of the row shows it pending again.
						for(SignInfoEntity entity : list){
							if(resultEntity.key.equals(entity.trip_id+"|"+entity.user_login)) entity.signup_status = 1;
						}
						TextView signup_status = map.get(resultEntity.key);
						// The button may have been rebound to another applicant meanwhile, so its current row decides.
						if(signup_status!=null && list.get(Integer.parseInt(signup_status.getTag().toString())).signup_status==1){
				    		signup_status.setText(R.string.applicants_done);
							signup_status.setBackgroundResource(R.drawable.applicants_done);
							signup_status.setTextColor(activity.getResources().getColor(R.color.list_item_msg1));
							signup_status.setOnClickListener(null);
						}
					}
					// The key is dropped whether the request succeeded or failed; a reply with a
					// null obj leaves it in the map.
					map.remove(resultEntity.key);
				}
				break;
			}
		}
		
	};
}
