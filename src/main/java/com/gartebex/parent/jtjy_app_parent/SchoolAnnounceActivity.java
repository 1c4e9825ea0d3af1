package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.adapter.NewsTrendsAdapter;
import com.gartebex.parent.jtjy_app_parent.model.Bulletin;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a list of Bulletin items with a title taken from the "news_type" extra.
 */
public class SchoolAnnounceActivity extends Activity{
	private String newsType; //承載號外資訊
	private int newsId;
	private ListView listView;
	private List<Bulletin> newsItems = new ArrayList<Bulletin>();
	private NewsTrendsAdapter adapter;
	private TextView titleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_item);
		// titleView and listView are assigned here and used below.
		initViews();
		// Two fixed sample items are built locally. No data is loaded from elsewhere.
		for (int i = 0; i < 2; i++) {
			Bulletin mItem = new Bulletin();
			mItem.setContent("轻轻地我走了正如我轻轻地来，挥一挥衣袖不带走一片云彩");
			mItem.setSummary("学校公告");
			mItem.setTitle("2015/12/25");
			mItem.setSendTime("9:50");
			newsItems.add(mItem);
		}
		newsType = getIntent().getStringExtra("news_type");//承載號外資訊
		// Defaults to 0 when the extra is missing. The value is passed on to the adapter.
		newsId = getIntent().getIntExtra("news_id", 0);
		titleView.setText(newsType);
		adapter = new NewsTrendsAdapter(newsItems, SchoolAnnounceActivity.this,newsId);
		listView.setAdapter(adapter);
	}

	private void initViews(){
		listView = (ListView) findViewById(R.id.activity_news_item_ll);
		titleView = (TextView) findViewById(R.id.news_item_tital);
	}
}
