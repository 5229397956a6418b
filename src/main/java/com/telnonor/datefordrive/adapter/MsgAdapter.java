/*
 * Lists messages of one of two kinds, chosen by the msg_type passed with the list: 0 means system
 * push messages (PushMsgEntity) and any other value means trip messages (TripMsgEntity). Each
 * row's element is cast according to msg_type. Both kinds share one row layout. Push rows show a
 * fixed system name and the launcher icon, while trip rows show the sender's name and an icon
 * loaded through mImageLoader.
 */
package com.telnonor.datefordrive.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnonor.datefordrive.BaseActivity;
import com.telnonor.datefordrive.R;
import com.telnonor.datefordrive.utils.DateUtils;
import com.telnonor.http.PushMsgEntity;
import com.telnonor.http.TripMsgEntity;

import java.util.ArrayList;

public class MsgAdapter extends CommonAdapter {
	BaseActivity activity;
	LayoutInflater inflater;
	/**
	 * All elements must be of the type that msg_type selects, because getItemId and bindView cast
	 * them to it.
	 */
	ArrayList list;
	int msg_type;
	public MsgAdapter(BaseActivity activity){
		super(activity);
		this.activity = activity;
		inflater = LayoutInflater.from(activity);
	}
	public ArrayList getList(){
		return list;
	}
	public void setList(ArrayList list,int msg_type){
		this.list = list;
		this.msg_type = msg_type;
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
		// Either entity type supplies its trip id as the row id.
		return list == null?0:(msg_type==0?((PushMsgEntity)list.get(position)).trip_id:((TripMsgEntity)list.get(position)).trip_id);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemHolder holder = new ListItemHolder();
		if(convertView == null){
			convertView =  inflater.inflate(R.layout.msg_list_item, null);
			holder.msg_sender_icon = (ImageView)convertView.findViewById(R.id.msg_sender_icon);
			holder.msg_sender_nickname = (TextView)convertView.findViewById(R.id.msg_sender_nickname);
			holder.msg_content = (TextView)convertView.findViewById(R.id.msg_content);
			holder.send_time = (TextView)convertView.findViewById(R.id.send_time);			
			convertView.setTag(holder);
		}else{
			holder = (ListItemHolder)convertView.getTag();
		}
		bindView(position,holder);
		return convertView;
	}
	
	private void bindView(int position,ListItemHolder holder){
		if(msg_type==0){
			PushMsgEntity entity = (PushMsgEntity)list.get(position);
			holder.msg_sender_nickname.setText(R.string.system_nicename);
			holder.msg_sender_icon.setImageResource( R.drawable.ic_launcher );
			holder.msg_content.setText(entity.msg_content);
			// msg_time is multiplied by 1000 in long arithmetic before formatting, so 1500000000
			// becomes 1500000000000 and the int product cannot overflow.
			String time = DateUtils.formatGMTUnixTime(entity.msg_time*1000L);
			holder.send_time.setText(time);
		}else{
			TripMsgEntity entity = (TripMsgEntity)list.get(position);
			holder.msg_sender_nickname.setText(entity.msg_sender_nicename);
			holder.msg_content.setText(entity.msg_content);
			String time = DateUtils.formatGMTUnixTime(entity.send_time*1000L);
			// A positive error_num replaces the time with the error icon as background and empty
			// text. Otherwise the background is cleared, so a recycled row that showed the error
			// does not keep it.
			if(entity.error_num>0){
				holder.send_time.setBackgroundResource(R.drawable.icon_error);
				holder.send_time.setText("");
			}else{
				holder.send_time.setBackgroundDrawable(null);
				holder.send_time.setText(time);
			}
			mImageLoader.displayImage(entity.msg_sender_icon,holder.msg_sender_icon,options_user);
		}
	}
	
	public class ListItemHolder{
		public ImageView msg_sender_icon;//发送者头像
		public TextView msg_sender_nickname;//发送者昵称
		public TextView msg_content;//内容
		public TextView send_time;//发送时间
	}

	@Override
	public void onClick(View v) {
		
	}
}
