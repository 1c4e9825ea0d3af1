/*
 * Shows one homework item's description, time and type, taken from the launching intent, and
 * splits the students it covers across two swipeable tabs by their state. Each onResume runs
 * HomeworkDetailTask, which fetches the detail list with the session's userId and token. It
 * rebuilds finishedList and unfinishedList on the main thread, then posts to its Handler, which
 * hands the lists to the two fragments and writes each list's size into its tab label. The order
 * of the fragments list fixes the tab indices: 0 for the finished fragment, 1 for the unfinished
 * one.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.fragment.teacher_homecount_finish_fragment;
import com.gartebex.parent.jtjy_app_parent.fragment.teacher_homecount_unfinish_fragment;
import com.gartebex.parent.jtjy_app_parent.model.TeacherSHome;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeacherHomeCountActivity extends FragmentActivity {
	private int homeworkId;
	private int userId;
	private TextView backButton;
	private TextView homeBodyView;
	private ImageView homeImage;
	private ViewPager viewPager;
	private TextView finishTab, unfinishTab;
	private List<Fragment> fragments;
	private FragmentManager fragmentManager;
	private teacher_homecount_finish_fragment finishFragment;
	private teacher_homecount_unfinish_fragment unfinishFragment;
	/**
	 * Filled by HomeworkDetailTask and passed to the fragments through loadData; cleared and
	 * rebuilt on each load whose status is "200".
	 */
	private ArrayList<TeacherSHome> finishedList;
	private ArrayList<TeacherSHome> unfinishedList;
	private String token;
	private TextView homeTimeView;
	private TextView homeTypeView;
	private String homeBody, homeTime, homeType;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_student_homecount);
		SharedPreferences settings = getSharedPreferences("news", MODE_PRIVATE);
		token = settings.getString("token", "");
		homeworkId = this.getIntent().getIntExtra("id", 0);
		userId = settings.getInt("userId", 0);
		homeBody = this.getIntent().getStringExtra("homebody");
		homeTime = this.getIntent().getStringExtra("hometime");
		homeType = this.getIntent().getStringExtra("hometype");
		finishedList = new ArrayList<TeacherSHome>();
		unfinishedList = new ArrayList<TeacherSHome>();
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loading on every resume refreshes the counts after returning from another screen;
		// onCreate itself starts no load.
		loadHomework();
	}

	private void loadHomework() {
		new HomeworkDetailTask().execute(new Integer[0]);
	}

	private void initViews() {
		backButton = (TextView) findViewById(R.id.go_back);
		homeBodyView = (TextView) findViewById(R.id.home_body);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		homeTimeView = (TextView) findViewById(R.id.home_time);
		homeTypeView = (TextView) findViewById(R.id.home_type);
		homeImage = (ImageView) findViewById(R.id.home_image);
		finishTab = (TextView) findViewById(R.id.finish_tv);
		unfinishTab = (TextView) findViewById(R.id.unfinish_tv);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		fragments = new ArrayList<Fragment>();
		finishFragment = new teacher_homecount_finish_fragment();
		unfinishFragment = new teacher_homecount_unfinish_fragment();
		fragments.add(finishFragment);
		fragments.add(unfinishFragment);
		fragmentManager = getSupportFragmentManager();

		// getItem returns the instances built above rather than new ones, so the handler's
		// loadData calls reach the same fragment objects this pager shows.
		viewPager.setAdapter(new FragmentPagerAdapter(fragmentManager) {

			@Override
			public Fragment getItem(int position) {
				return fragments.get(position);
			}

			@Override
			public int getCount() {
				return fragments.size();
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// The selected tab gets total_bg and the other bluck_bg; the click listeners below
				// apply the same pair so the colors change on tap.
				if (position == 0) {
					finishTab.setTextColor(getResources().getColor(
							R.color.total_bg));
					unfinishTab.setTextColor(getResources().getColor(
							R.color.bluck_bg));

				} else {
					unfinishTab.setTextColor(getResources().getColor(
							R.color.total_bg));
					finishTab.setTextColor(getResources().getColor(
							R.color.bluck_bg));

				}
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		finishTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(0);
				finishTab.setTextColor(getResources()
						.getColor(R.color.total_bg));
				unfinishTab.setTextColor(getResources().getColor(
						R.color.bluck_bg));
			}
		});
		unfinishTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(1);
				unfinishTab.setTextColor(getResources().getColor(
						R.color.total_bg));
				finishTab.setTextColor(getResources().getColor(
						R.color.bluck_bg));
			}
		});
		homeBodyView.setText(homeBody);
		homeTimeView.setText(homeTime);
		homeTypeView.setText(homeType);
	}

	private class HomeworkDetailTask extends AsyncTask {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// Only what 1 is handled; the -1 sent by the empty and error paths matches no
				// case, so fragments and tab counts keep their previous values.
				case 1:
					finishFragment.loadData(homeworkId, finishedList);
					unfinishFragment.loadData(unfinishedList);
					// Example: 3 finished and 5 unfinished items give the labels 已完成(3人) and
					// 未完成(5人).
					finishTab.setText("已完成("+finishedList.size()+"人)");
					unfinishTab.setText("未完成("+unfinishedList.size()+"人)");


					break;

				}
			};
		};

		@Override
		protected Object doInBackground(Object... params) {
			return fetchDetail((Integer[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			parseDetail((String) result);
		}

		protected String fetchDetail(Integer... params) {
			Map<String, String> reqParams = new HashMap<String, String>();
			reqParams.put("userId", userId + "");
			reqParams.put("token", token);
			reqParams.put("homeworkId", homeworkId + "");
			String json = HttpUtils.request("/teacher/getHomeworkDetail.html", reqParams);
			return json;
		}

		protected void parseDetail(String json) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				String status = jsonObject.getString("status");
				Log.d("jsonteacherHOME", jsonObject.toString() + homeworkId);
				// Only status "200" proceeds; any other status posts no message and leaves both
				// lists as they were.
				if (!status.equals("0") && status.equals("200")) {
					JSONArray info = jsonObject.getJSONArray("info");
					// Cleared before the loop so each resume rebuilds rather than appends; with an
					// empty info array the lists end up empty, yet no message reloads the
					// fragments.
					finishedList.clear();
					unfinishedList.clear();
					if (info.length() > 0) {
						for (int i = 0; i < info.length(); i++) {
							JSONObject object = info.getJSONObject(i);
							TeacherSHome home = TeacherSHome.fromJson(object);
							// readOver from the raw object is stored as the item's sequence.
							home.setSequence(object.getInt("readOver"));
							// Items whose state equals pendingFlag go to finishedList and those
							// equal to doneFlag go to unfinishedList; an item with any other state
							// lands in neither list and neither tab count.
							if (home.getState() == AppConstants.pendingFlag) {
								finishedList.add(home);
							}
							if (home.getState() == AppConstants.doneFlag) {
								unfinishedList.add(home);
							}
						}
                       handler.sendEmptyMessage(1);
					}else{
						handler.sendEmptyMessage(-1);
					}
				}
			} catch (Exception e) {
				Log.d("eeeeee", e.toString());
				// Posts -1, which the handler ignores, so a failed parse changes nothing on
				// screen, though the lists may already be cleared or partly filled.
				handler.sendEmptyMessage(-1);
			}
			super.onPostExecute(json);
		}
	}
}
