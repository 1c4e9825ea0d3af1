/*
 * Shows one student's evaluation history. A header holds the class, the name and the total score,
 * drawn as rows of icons. Below it is a pull-to-refresh list where each row is one day with its
 * own inner list of evaluations. onCreate reads the session (userId, token, name) from the "news"
 * preferences and the studentId extra, builds the views, then starts two independent loads: a
 * plain thread for the total score and FirstPageLoadTask for page 1. Both list tasks change the
 * shared evaluations list on the main thread, then post to their own Handler to switch visibility
 * and end the pull gesture.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.MyView.PullListView;
import com.gartebex.parent.jtjy_app_parent.MyView.pullableview.PullToRefreshLayout;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.adapter.SchoolEvaluateAdapter2;
import com.gartebex.parent.jtjy_app_parent.model.DayEvaluations;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeacherEvaluaterHistoryActivity extends Activity implements
		PullToRefreshLayout.OnRefreshListener {
	private int studentId;
	private TextView backButton;
	private PullListView listView;
	/**
	 * Backing list for every EvaluateHistoryAdapter instance; FirstPageLoadTask replaces its
	 * contents, NextPageLoadTask appends to it, and both do so on the main thread inside
	 * onPostExecute.
	 */
	private List<DayEvaluations> evaluations;
	/**
	 * Stays null until a load shows a non-empty result; the adapter set in initViews is a separate
	 * instance not stored here, which is why callers null-check before notifyDataSetChanged.
	 */
	private EvaluateHistoryAdapter adapter;
	private LinearLayout scoreLayout;
	private TextView studentNameView;
	private int totalScore;
	private TextView totalScoreView;
	private TextView classNameView;
	private String className;
	private String studentName;
	private PullToRefreshLayout refreshLayout;
	/**
	 * Next page to request on load-more; starts at 2 because FirstPageLoadTask always fetches page
	 * 1, and onRefresh resets it to 2 for the same reason.
	 */
	private int pageNo = 2;
	private int userId;
	private String token;
   private String headImage;
	private TextView emptyView;
	private int itemType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_teacher_evaluate_history);
		SharedPreferences settings = getSharedPreferences("news", MODE_PRIVATE);
		headImage = settings.getString("headimage", "");
		studentId = this.getIntent().getIntExtra("studentId", 0);
		studentName = settings.getString("name", "");
		// The default is the field itself, still 0 at this point, so a missing key yields userId
		// 0.
		userId = settings.getInt("userId", userId);
		token = settings.getString("token", "");
		// The list must exist before initViews, because ListView.setAdapter asks the adapter for
		// its count right away.
		initEvaluations();
		initViews();
		loadTotalScore();
		new FirstPageLoadTask().execute(new Integer[0]);
	}

	public void loadTotalScore() {
		// Built on the main thread, so handleMessage runs there; the message's what carries
		// totalScore, but the handler ignores it and reads the fields the worker thread wrote.
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// drawScoreStars appends to scoreLayout; initViews drew with a score of 0, which
				// adds nothing, so these are the first icons shown.
				drawScoreStars(totalScore, scoreLayout);
				totalScoreView.setText("总得分 " + totalScore);
				classNameView.setText(className);
				studentNameView.setText(studentName);
			}
		};
		new Thread() {
			public void run() {
				super.run();
                Map<String,String> reqParams = new HashMap<String, String>();
				reqParams.put("userId",userId+"");
				reqParams.put("studentId",studentId+"");
				reqParams.put("token",token);
				// Blocking network call, hence the separate thread; the response must hold an info
				// object with score, className and studentName.
				String json = HttpUtils.request("/getTotalScore.html",reqParams);
				Log.d("jsonscore", json);

				try {
					JSONObject jsonObject = new JSONObject(json);
					totalScore = jsonObject.getJSONObject("info").getInt(
							"score");
					className = jsonObject.getJSONObject("info").getString(
							"className");
					studentName = jsonObject.getJSONObject("info").getString(
							"studentName");
					handler.sendEmptyMessage(totalScore);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}.start();
	}

	private void initEvaluations() {
		evaluations = new ArrayList<DayEvaluations>();
	}

	private void initViews() {
		backButton = (TextView) findViewById(R.id.go_back);
		listView = (PullListView) findViewById(R.id.student_listview);
		refreshLayout = (PullToRefreshLayout) findViewById(R.id.pullToRefreshLayout);
		classNameView = (TextView) findViewById(R.id.student_class);
		studentNameView = (TextView) findViewById(R.id.student_name);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		emptyView = (TextView) findViewById(R.id.nodata);
		studentNameView.setText(studentName);
		totalScoreView = (TextView) findViewById(R.id.student_score);
		scoreLayout = (LinearLayout) findViewById(R.id.score_ll);
		totalScoreView.setText("总得分 " + totalScore);
		drawScoreStars(totalScore, scoreLayout);
		listView.setAdapter(new EvaluateHistoryAdapter());
		classNameView.setText(className);
		studentNameView.setText(studentName);
		refreshLayout.setOnRefreshListener(this);
	}

	// One icon per 125 points, then per 25, then per 5 of the remainder.
	public void drawScoreStars(int totalScore, LinearLayout scoreLayout) {
		// For 287: 287/125 gives 2 icons; 287%125 is 37, and 37/25 gives 1 icon; 37%25 is 12, and
		// 12/5 gives 2 icons; the leftover 2 points draw nothing.
		int star1 = totalScore / 125;
		int star2 = (totalScore % 125) / 25;
		int star3 = ((totalScore % 125) % 25) / 5;
		// One LayoutParams instance is shared by every icon added below.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(4, 4, 4, 4);

		for (int i = 0; i < star1; i++) {
			ImageView imageView = new ImageView(this);
			imageView.setBackgroundResource(R.drawable.evaluate_score_noe);
			imageView.setLayoutParams(lp);
			scoreLayout.addView(imageView);
		}
		for (int i = 0; i < star2; i++) {
			ImageView imageView = new ImageView(this);
			imageView.setBackgroundResource(R.drawable.evaluate_score_towe);
			imageView.setLayoutParams(lp);
			scoreLayout.addView(imageView);
		}
		for (int i = 0; i < star3; i++) {
			ImageView imageView = new ImageView(this);
			imageView.setBackgroundResource(R.drawable.evaluate_score_three);
			imageView.setLayoutParams(lp);
			scoreLayout.addView(imageView);
		}
	}

	/**
	 * Each row is one DayEvaluations: a date header plus an inner ListView of that day's
	 * evaluations.
	 */
	class EvaluateHistoryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return evaluations.size();
		}

		@Override
		public Object getItem(int position) {
			return evaluations.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DayEvaluations dayEvaluations = evaluations.get(position);
			EvaluateItemHolder holder;
			// Recycled rows reuse the holder kept in the view's tag, so findViewById runs only
			// when a row is first inflated.
			if (convertView == null) {
				holder = new EvaluateItemHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.person_evaluate_item, null);
				holder.listView = (ListView) convertView
						.findViewById(R.id.listview);
				holder.dateView = (TextView) convertView
						.findViewById(R.id.daytime);
				convertView.setTag(holder);
			} else {
				holder = (EvaluateItemHolder) convertView.getTag();
			}
			holder.dateView.setText(dayEvaluations.getDayTime());
			// A fresh inner adapter is built on every bind, so a recycled row never keeps the
			// previous day's items; itemType is never assigned in this class and passes its
			// default 0.
			SchoolEvaluateAdapter2 evaluateAdapter = new SchoolEvaluateAdapter2(
					dayEvaluations.getEvaluations(),
					TeacherEvaluaterHistoryActivity.this,itemType);
			holder.listView.setAdapter(evaluateAdapter);
			return convertView;
		}

	}

	class EvaluateItemHolder {
		private ListView listView;
		private TextView dateView;
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// Back to 2 because the refresh reloads page 1 and replaces the list, so the next
		// load-more must ask for page 2.
		pageNo = 2;
		new FirstPageLoadTask().execute(new Integer[0]);
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		new NextPageLoadTask().execute(new Integer[0]);
	}

	/**
	 * Loads page 1 and replaces the list; it is constructed on the main thread from onCreate or
	 * onRefresh, so its Handler posts back there.
	 */
	private class FirstPageLoadTask extends AsyncTask {
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// what 1 means page 1 had entries, so a new adapter is installed over the refilled
				// list; what 0 means it was empty, so the empty view replaces the list.
				if (msg.what == 1) {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
					// NextPageLoadTask calls notifyDataSetChanged on this instance, and sets one
					// itself only when none is set yet.
					adapter = new EvaluateHistoryAdapter();
					listView.setAdapter(adapter);
					refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
				}
				if (msg.what == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
					refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
				}
			};
		};

		@Override
		protected Object doInBackground(Object... params) {
			// execute is given an Integer[0], so the varargs array really is an Integer[] and this
			// cast holds.
			return fetchFirstPage((Integer[]) params);
		};

		@Override
		protected void onPostExecute(Object result) {
			parseFirstPage((String) result);
		}

		protected String fetchFirstPage(Integer... params) {

			Map<String, String> reqParams = new HashMap<String, String>();
			reqParams.put("userId", userId + "");
			reqParams.put("token", token);
			reqParams.put("studentId", studentId + "");
			// Page 1 asks for 6, the size later pages use.
			reqParams.put("pageNo", "1");
			reqParams.put("pageSize", "6");
			String json = HttpUtils.request("/user/getUserEvaluations.html", reqParams);
			Log.d("json,evaluatehistory", json + "-" + itemType);
			return json;
		}

		protected void parseFirstPage(String json) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				Log.d("json,evaluatehistory", jsonObject.toString() + "-" + userId );

				// Status "0" is a refusal whose info is a message string, shown as a toast; the
				// current list is left untouched.
				if (jsonObject.getString("status").equals("0")) {
					Toast.makeText(TeacherEvaluaterHistoryActivity.this,
							(String) jsonObject.get("info"),
							Toast.LENGTH_SHORT).show();
					refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);

				} else {
					JSONArray evaluateArray = jsonObject
							.getJSONArray("info");
					// Cleared only on a status other than "0", so a refused request keeps the old
					// history on screen.
					evaluations.clear();
					if (evaluateArray.length() > 0) {
						for (int i = 0; i < evaluateArray.length(); i++) {
							JSONObject evaluateObject = (JSONObject) evaluateArray
									.get(i);
							DayEvaluations evaluation = DayEvaluations
									.fromJson(evaluateObject);
							evaluations.add(evaluation);
						}
						handler.sendEmptyMessage(1);
					} else {
						handler.sendEmptyMessage(0);
					}
					// Runs before the queued message is handled, so the old adapter sees the new
					// contents first; the what 1 handler then installs a fresh adapter anyway.
					if (adapter != null) adapter.notifyDataSetChanged();

				}
			} catch (Exception e) {
				// Any parse or cast failure still ends the pull gesture, reported as success.
				Log.d("eeeeee", e.toString());
				refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
			}
			super.onPostExecute(json);
		}
	}

	/**
	 * Appends the page at pageNo; pageNo is read on the worker thread and advanced only when the
	 * handler receives the message for a non-empty page.
	 */
	private class NextPageLoadTask extends AsyncTask {
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					// Example: after a refresh pageNo is 2; a load-more returning 6 days appends
					// them and moves pageNo to 3, while an empty page leaves it at 2, so the next
					// pull asks for page 2 again.
					pageNo++;
					refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
				}
				if (msg.what == 0) {
					refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
				}
			};
		};

		@Override
		protected Object doInBackground(Object... params) {
			return fetchNextPage((Integer[]) params);
		};

		@Override
		protected void onPostExecute(Object result) {
			parseNextPage((String) result);
		}

		protected String fetchNextPage(Integer... params) {
			Map<String, String> reqParams = new HashMap<String, String>();
			reqParams.put("userId", userId + "");
			reqParams.put("token", token);
			reqParams.put("studentId", studentId + "");
			reqParams.put("pageNo", pageNo + "");
			reqParams.put("pageSize", "6");
			String json = HttpUtils.request("/user/getUserEvaluations.html", reqParams);
			Log.d("json,evaluatehistory", json + "-" + itemType);
			return json;
		}

		protected void parseNextPage(String json) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				Log.d("json,evaluatehistory", jsonObject.toString() + "-"
						+ pageNo + "--" + studentId);
				if (jsonObject.getString("status").equals("0")) {
					Toast.makeText(TeacherEvaluaterHistoryActivity.this,
							(String) jsonObject.get("info"),
							Toast.LENGTH_SHORT).show();
					refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);

				} else {
					JSONArray evaluateArray = jsonObject
							.getJSONArray("info");
					if (evaluateArray.length() > 0) {
						for (int i = 0; i < evaluateArray.length(); i++) {
							JSONObject evaluateObject = (JSONObject) evaluateArray
									.get(i);
							DayEvaluations evaluation = DayEvaluations
									.fromJson(evaluateObject);
							evaluations.add(evaluation);
						}
						handler.sendEmptyMessage(1);
						// When page 1 was empty or failed, no adapter is stored and the list is
						// hidden; this brings the list back to show the appended days.
						if (adapter == null) {
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
							adapter = new EvaluateHistoryAdapter();
							listView.setAdapter(adapter);
						}
						adapter.notifyDataSetChanged();
					} else {
						handler.sendEmptyMessage(0);
					}

				}
			} catch (Exception e) {
				Log.d("eeeeee", e.toString());
				refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
			}
			super.onPostExecute(json);
		}
	}

}
