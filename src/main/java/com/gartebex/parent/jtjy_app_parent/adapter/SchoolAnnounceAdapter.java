/*
 * Lists school notices (MessageInfo) in rows from news_school_announce, caching each row's child
 * views in a SchoolAnnounceViewHolder stored as the row's tag. The constructor reads the current
 * user id once from the "news" shared preferences. Rows whose notice has that user id show read
 * and unread links, which open TeacherSchoolAnnounceReadUnReadListActivity with the notice id and
 * type 1 or 0. Content is shown as HTML. An attachment row opens SchoolAnnounceTextUploadActivity
 * with the attachment as "url", and image keys fill a nested grid through PictureAdapter.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.MyView.MyGridView;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.SchoolAnnounceTextUploadActivity;
import com.gartebex.parent.jtjy_app_parent.model.MessageInfo;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherSchoolAnnounceReadUnReadListActivity;

import java.util.List;

public class SchoolAnnounceAdapter extends BaseAdapter {
	private List<MessageInfo> items;
	private Activity activity;
	private int type;
	private int userId;
	public SchoolAnnounceAdapter(List<MessageInfo> items,Activity activity,int type) {
		this.activity = activity;
		this.items = items;
		// The id is read only here, so a change of user later needs a new adapter. A missing key
		// gives 0, which then matches only notices whose user id is 0.
		SharedPreferences sp = activity.getSharedPreferences("news",Context.MODE_PRIVATE);
		userId  = sp.getInt("userId", 0);
		this.type = type;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final MessageInfo message = items.get(position);
		SchoolAnnounceViewHolder viewHolder = null;
		View view = null;
		// On first inflate the child views are looked up once and kept in the holder; recycled
		// rows get the holder back from their tag, so no lookups are repeated.
		if (convertView==null) {
			viewHolder = new SchoolAnnounceViewHolder();
			view = activity.getLayoutInflater().inflate(R.layout.news_school_announce, null);
			viewHolder.titleView = (TextView)view.findViewById(R.id.news_item_trends_item_tital);
			viewHolder.timeView = (TextView)view.findViewById(R.id.news_item_trends_item_time);
			viewHolder.bodyView = (TextView)view.findViewById(R.id.news_item_trends_item_body);
			viewHolder.attachmentLayout = (LinearLayout)view.findViewById(R.id.fujian);
			viewHolder.attachmentView = (TextView)view.findViewById(R.id.fujian_content);
			viewHolder.imageGrid = (MyGridView)view.findViewById(R.id.gridview);
			viewHolder.senderView = (TextView)view.findViewById(R.id.sender);
			viewHolder.readView = (TextView)view.findViewById(R.id.isread);
			viewHolder.readUnreadLayout = (LinearLayout)view.findViewById(R.id.read_unread);
			viewHolder.unreadView = (TextView)view.findViewById(R.id.unread);
			view.setTag(viewHolder);
		} else {
			viewHolder = (SchoolAnnounceViewHolder)convertView.getTag();
			view = convertView;
		}
		// Read/unread lists are only shown to the publisher of the notice
		if (message.getUserId()==userId) {
			viewHolder.readUnreadLayout.setVisibility(View.VISIBLE);
		} else {
			viewHolder.readUnreadLayout.setVisibility(View.GONE);
		}
		// Both links get new listeners on every bind, even when their layout is hidden, so a
		// recycled row always points at its current notice. The read link sends type 1 and the
		// unread link sends type 0, each with the notice's content id.
		viewHolder.readView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, TeacherSchoolAnnounceReadUnReadListActivity.class);
				intent.putExtra("type", 1);
				intent.putExtra("noticeId", message.getContentId());
				activity.startActivity(intent);
			}
		});
		viewHolder.unreadView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity,TeacherSchoolAnnounceReadUnReadListActivity.class);
				intent.putExtra("type", 0);
				intent.putExtra("noticeId", message.getContentId());
				activity.startActivity(intent);
			}
		});
		// Html.fromHtml turns markup in the content into styled text, so tags in the content are
		// rendered, not shown as raw text.
		Spanned sp = Html.fromHtml(message.getContent());
		viewHolder.bodyView.setText(sp);
		viewHolder.timeView.setText(message.getSendTime());
		// isEmpty is called directly, so the summary must not be null; an empty summary falls back
		// to a fixed default title.
		if (!message.getMessageSummary().isEmpty()) {
			viewHolder.titleView.setText(message.getMessageSummary());
		} else {
			viewHolder.titleView.setText("学校公告");
		}
		viewHolder.senderView.setText(message.getPublisher());
		// Visibility is set in both branches because a recycled row may still carry another
		// notice's state. The attachment string itself is shown as the link text and passed on as
		// "url".
		if (!message.getAttachment().equals("")) {
			viewHolder.attachmentLayout.setVisibility(View.VISIBLE);
			viewHolder.attachmentView.setText(message.getAttachment());
			viewHolder.attachmentLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent attachmentIntent = new Intent(activity, SchoolAnnounceTextUploadActivity.class);
					attachmentIntent.putExtra("url", message.getAttachment());
					activity.startActivity(attachmentIntent);
				}
			});
		} else {
			viewHolder.attachmentLayout.setVisibility(View.GONE);
		}
		// A new PictureAdapter is made on each bind of a notice with images. With no keys the grid
		// is hidden, so a former row's images are not left showing.
		if (message.getImgKeys().size()>0) {
			viewHolder.imageGrid.setVisibility(View.VISIBLE);
			PictureAdapter pictureAdapter = new PictureAdapter(message.getImgKeys(),activity);
			viewHolder.imageGrid.setAdapter(pictureAdapter);
		}else{
			viewHolder.imageGrid.setVisibility(View.GONE);
		}
		return view;
	}
	/**
	 * Holds one row's child views so that rebinding only sets values.
	 */
	class SchoolAnnounceViewHolder {
		private TextView titleView;
		private TextView timeView;
		private TextView bodyView;
		private TextView attachmentView;
		private TextView readView;
		private TextView unreadView;
		private TextView senderView;
		private MyGridView imageGrid;
		private LinearLayout attachmentLayout;
		private LinearLayout readUnreadLayout;
	}

}
