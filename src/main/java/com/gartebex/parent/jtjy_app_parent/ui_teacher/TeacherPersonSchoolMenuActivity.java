package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.R;

import java.util.ArrayList;
import java.util.List;

import adapter.ReadListAdapter;
import adapter.UnreadListAdapter;
import model.SchoolItem;
import myview.HomeListView;

public class TeacherPersonSchoolMenuActivity extends Activity implements
		View.OnClickListener {

	private TextView titleText;
	TextView yearButton;
	private HomeListView readList;
	private HomeListView unreadList;

	private ReadListAdapter readAdapter;
	private UnreadListAdapter unreadAdapter;

	private List<SchoolItem> readItems = new ArrayList<SchoolItem>();
	private List<SchoolItem> unreadItems = new ArrayList<SchoolItem>();

	ListView yearList ;
	
	List<String> yearNames = new ArrayList<String>() ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState   ) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_teacher_school_meun);

		// Gives "2000年" through "2008年". The bound must stay below 10: index 10 would produce
		// "20010年".
		for (int index = 0 ; index < 9 ; index++){
			yearNames.add("200"+index+"年") ;
		}
		
		// Four empty SchoolItem entries per list, so each list has rows to show.
		for (int index = 0; index < 4 ; index++){
			readItems.add(new SchoolItem()) ;
			unreadItems.add(new SchoolItem()) ;
		}
		
		readAdapter = new ReadListAdapter(this, readItems) ;
		unreadAdapter = new UnreadListAdapter(this, unreadItems) ;
		
		// Must run before the listeners and adapters below, since it looks up yearList, readList
		// and unreadList.
		initViews();

		
		yearList.setOnItemClickListener(new YearItemClickListener(this)) ;
		yearList.setAdapter(new ArrayAdapter<String>(this, R.layout.textitem, R.id.text, yearNames)) ;
		readList.setAdapter(readAdapter);
		unreadList.setAdapter(unreadAdapter);

		readList.setOnItemClickListener(new ReadItemClickListener(this));
		unreadList.setOnItemClickListener(new UnreadItemClickListener(this));
	}

	private void initViews() {
		findViewById(R.id.go_back).setOnClickListener(this);
		findViewById(R.id.choseyear).setOnClickListener(this);
		yearButton = (TextView) findViewById(R.id.choseyear);

		readList = (HomeListView) findViewById(R.id.isread_lv);
		unreadList = (HomeListView) findViewById(R.id.isunread_lv);
		yearList = (ListView) findViewById(R.id.choselv);
		// Hidden at start; tapping choseyear only shows it, and nothing in this class hides it
		// again.
		yearList.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.go_back:
			finish();
			break;
		case R.id.choseyear:
			yearList.setVisibility(View.VISIBLE) ;
			break;
		}
	}
}
