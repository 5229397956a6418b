/*
 * Shows image URLs as square thumbnails in three columns and ticks the one equal to the URL passed
 * to set_sel_cover_url. The data list is given at construction and returned by getData. A new
 * selection only shows on cells bound after it is set.
 */
package com.telnonor.datefordrive.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telnonor.datefordrive.R;

import java.util.List;

public class GridAdapter extends CommonAdapter {
	private List<String> data=null;
	private String sel_cover_url = null;
	private LayoutInflater inflater=null;
	private int itemWidth;
	public static class Holder {
		public String url;
		public ImageView img;
		public ImageView sel_cover;
	}
	
	public GridAdapter(Context context,List<String> data) {
		super((Activity)context);
		this.data = data;
		DisplayMetrics dm=context.getResources().getDisplayMetrics();		  
		// Each cell is a third of the screen width after 40dp of margins. For a 1080-pixel screen
		// at density 3 that is (1080 - 120) / 3 = 320 pixels.
		itemWidth=(int)((context.getResources().getDisplayMetrics().widthPixels-40*dm.density)/3);
		inflater = LayoutInflater.from( context );	
	}
	public int getCount() {
		return data == null ? 0 :data.size();
	}

	public Object getItem(int position) {
		// With no data, an empty string is returned instead of null.
		return data == null ? "" :data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if( convertView == null ){
			convertView = inflater.inflate( R.layout.gridview_item, null );
			holder=new Holder();
			holder.img=(ImageView)convertView.findViewById( R.id.gridview_img );
			// Width and height both take itemWidth so the thumbnails stay square.
			holder.img.getLayoutParams( ).width=itemWidth;
			holder.img.getLayoutParams( ).height=itemWidth;
			holder.sel_cover=(ImageView)convertView.findViewById( R.id.sel_cover );
			convertView.setTag( holder );
		}else{
			holder = (Holder)convertView.getTag();
		}
		holder.url = data.get( position );
		// A null sel_cover_url matches no URL, so every cell shows the unchecked mark.
		if(holder.url.equals( sel_cover_url )){
			holder.sel_cover.setImageResource( R.drawable.img_check );
		}else{
			holder.sel_cover.setImageResource( R.drawable.img_uncheck );
		}
		mImageLoader.displayImage( holder.url, holder.img, options );
		return convertView;
	}
	
	public void onClick(View v){
		
	}
	
	public List<String> getData(){
		return this.data;
	}	
	
	public void set_sel_cover_url(String sel_cover_url){
		this.sel_cover_url = sel_cover_url;
	}
}
