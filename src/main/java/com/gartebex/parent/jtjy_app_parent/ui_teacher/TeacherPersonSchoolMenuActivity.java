/*
 * Menu screen with a year chooser and two lists, one of read and one of unread notices. onCreate
 * fills nine year labels and four blank MessageSummary rows per list, builds the adapters, binds
 * the views, then attaches adapters and listeners. Tapping choseyear shows the year list, and
 * picking a year writes it on the button and hides the list again. Tapping a notice opens
 * Teacher_InSchoolArticleActivity with its url, id and a type of 0 for read or 1 for unread.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.R;

import java.util.ArrayList;
import java.util.List;

import com.gartebex.parent.jtjy_app_parent.adapter.InSchoolReadAdapter;
import com.gartebex.parent.jtjy_app_parent.adapter.InSchoolUnreadAdapter;
import com.gartebex.parent.jtjy_app_parent.model.MessageSummary;
import com.gartebex.parent.jtjy_app_parent.MyView.HomeListView;

public class TeacherPersonSchoolMenuActivity extends Activity implements
		View.OnClickListener {

	private TextView titleText;
	TextView yearButton;
	private HomeListView readList;
	private HomeListView unreadList;

	private InSchoolReadAdapter readAdapter;
	private InSchoolUnreadAdapter unreadAdapter;

	private List<MessageSummary> readItems = new ArrayList<MessageSummary>();
	private List<MessageSummary> unreadItems = new ArrayList<MessageSummary>();

	ListView yearList ;
	
	List<String> yearNames = new ArrayList<String>() ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState   ) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_teacher_school_meun);

		for (int index = 0 ; index < 9 ; index++){
			// "200" plus one digit, so index 3 gives "2003年" and the nine labels run from 2000年 to
			// 2008年.
			yearNames.add("200"+index+"年") ;
		}
		
		// Four empty entries per list, so each list has rows to show.
		for (int index = 0; index < 4 ; index++){
			readItems.add(new MessageSummary()) ;
			unreadItems.add(new MessageSummary()) ;
		}
		
		readAdapter = new InSchoolReadAdapter(this, readItems) ;
		unreadAdapter = new InSchoolUnreadAdapter(this, unreadItems) ;
		
		initViews();

		
		yearList.setOnItemClickListener(new YearItemClickListener(this)) ;
		// The ArrayAdapter wraps yearNames itself, which is why YearItemClickListener can index
		// that list with the clicked position.
		yearList.setAdapter(new ArrayAdapter<String>(this, R.layout.textitem, R.id.text, yearNames)) ;
		readList.setAdapter(readAdapter);
		unreadList.setAdapter(unreadAdapter);

		readList.setOnItemClickListener(new ReadItemClickListener(this));
		unreadList.setOnItemClickListener(new UnreadItemClickListener(this));
	}

	private void initViews() {
		findViewById(R.id.go_back).setOnClickListener(this);
		findViewById(R.id.choseyear).setOnClickListener(this);
		// The same view whose click listener was just set; it also displays the chosen year.
		yearButton = (TextView) findViewById(R.id.choseyear);

		readList = (HomeListView) findViewById(R.id.isread_lv);
		unreadList = (HomeListView) findViewById(R.id.isunread_lv);
		yearList = (ListView) findViewById(R.id.choselv);
		// Hidden at start; tapping choseyear shows it, choosing a year hides it again.
		yearList.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_back:
			finish();
			break;
		case R.id.choseyear:
			yearList.setVisibility(View.VISIBLE) ;
			break;
		}
	}

	/** Shows the chosen year on the button and closes the year list. */
	static class YearItemClickListener implements AdapterView.OnItemClickListener {
		private final TeacherPersonSchoolMenuActivity activity;

		YearItemClickListener(TeacherPersonSchoolMenuActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position maps straight into yearNames, the list the ArrayAdapter shows.
			activity.yearButton.setText(activity.yearNames.get(position));
			activity.yearList.setVisibility(View.GONE);
		}
	}

	/** Opens the tapped notice as the in-school fragments do; type 0 is read, 1 unread. */
	static class ReadItemClickListener implements AdapterView.OnItemClickListener {
		private final Activity activity;
		private final List<MessageSummary> items;
		private final int type;

		ReadItemClickListener(TeacherPersonSchoolMenuActivity activity) {
			// Uses the read list with type 0.
			this(activity, activity.readItems, 0);
		}

		ReadItemClickListener(Activity activity, List<MessageSummary> items, int type) {
			this.activity = activity;
			this.items = items;
			this.type = type;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position indexes the list given at construction, the same list the matching
			// adapter displays.
			MessageSummary item = items.get(position);
			activity.startActivity(new Intent(activity, Teacher_InSchoolArticleActivity.class)
					.putExtra("url", item.sourceUrl).putExtra("id", item.id).putExtra("type", type));
		}
	}

	static class UnreadItemClickListener extends ReadItemClickListener {
		UnreadItemClickListener(TeacherPersonSchoolMenuActivity activity) {
			// Uses the unread list with type 1.
			super(activity, activity.unreadItems, 1);
		}
	}
}
