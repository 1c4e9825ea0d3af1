/*
 * Lists the entries of one HomeWork, one row per HomeItem_Item from getHomeList(). The subject
 * icon, date and type label come from the parent HomeWork, and only the body text comes from each
 * entry. Rows reuse a ViewHolder stored as the view tag, and tapping a row opens
 * TeacherHomeCountActivity with that entry's data.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.HomeItem_Item;
import com.gartebex.parent.jtjy_app_parent.model.HomeWork;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherHomeCountActivity;

//教师-家庭作业子适配器
public class HomeItemAdapter extends BaseAdapter{

	private Activity activity;
	private HomeWork homeWork ;
	public HomeItemAdapter(Activity activity,HomeWork homeWork){
		
		this.activity = activity;
		this.homeWork = homeWork;
	}
	
	@Override
	public int getCount() {
		// The count and items are read live from homeWork.getHomeList() on each call, so they
		// follow whatever list the HomeWork holds at that moment.
		return homeWork.getHomeList().size();
	}

	@Override
	public Object getItem(int position) {
		return homeWork.getHomeList().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View contentview, ViewGroup parent) {
		
		final HomeItem_Item item = homeWork.getHomeList().get(position);
		ViewHolder holder ;
		// A null contentview means a fresh row: the layout is inflated and its four child views
		// are cached in a holder set as the tag. Otherwise the holder from that earlier inflate is
		// reused.
		if(contentview == null){
			
			holder = new ViewHolder();
			contentview = activity.getLayoutInflater().inflate(R.layout.teacher_homework_item_item, null);
			holder.image = (ImageView) contentview.findViewById(R.id.home_image);
			holder.type = (TextView) contentview.findViewById(R.id.home_type);
			holder.body = (TextView) contentview.findViewById(R.id.home_body);
			holder.time = (TextView) contentview.findViewById(R.id.home_time);
			contentview.setTag(holder);
		}else{
			
			holder = (ViewHolder) contentview.getTag();
		}
		// The keywords are checked in this order, and the first match picks the icon. For example,
		// a type containing both the first and the second keyword gets home_parent_chinese. A type
		// matching none of them gets the normal "another" icon.
		if(homeWork.getHomeType().contains("语文")){
			holder.image.setImageResource(R.drawable.home_parent_chinese);
		}else if(homeWork.getHomeType().contains("数学")){
			holder.image.setImageResource(R.drawable.home_parent_math);
		}else if(homeWork.getHomeType().contains("英语")){
			holder.image.setImageResource(R.drawable.home_parent_english);
		}else{
			holder.image.setImageResource(R.drawable.home_parent_another_normal);
		}
		holder.time.setText(homeWork.getHometime());
		holder.body.setText(item.getHome_body());
		holder.type.setText(homeWork.getHomeType()+"作业");
		
		// The listener is set again on every bind so that it captures this position's item and not
		// the one the recycled row showed before.
		contentview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Passes the entry id together with the same type, time and body text that this
				// row displays.
				Intent intent = new Intent(activity,TeacherHomeCountActivity.class);
				intent.putExtra("id", item.getId());
				intent.putExtra("hometype", homeWork.getHomeType());
				intent.putExtra("hometime", homeWork.getHometime());
				intent.putExtra("homebody", item.getHome_body());
				activity.startActivity(intent);
			}
		});
		return contentview;
	}

	class ViewHolder {
		private ImageView image;
		private TextView type;
		private TextView body;
		private TextView time;
	}


}
