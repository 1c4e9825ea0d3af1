/*
 * Shows a ranking of the students in one class for a period picked from a horizontal tab strip.
 * onCreate reads the user id and token from the "news" preferences and the class id from the
 * intent, then loadTerms fetches the week labels on a worker thread and hands them to the main
 * thread through a Handler. Choosing a tab highlights it and starts a RankTask, which calls
 * /getRank.html in the background and, back on the main thread, refills ranks and rebuilds the
 * list. The terms list feeds TermAdapter, termTexts and termLines tie each tab position to its
 * views, and ranks feeds RankAdapter, whose rows draw score icons through renderStars.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.StudentRank;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeacherEvaluateClassRankActivity extends Activity{

	private Gallery termGallery;
	/**
	 * Tab views indexed by tab position; TermAdapter.getView writes them and onItemSelected reads
	 * them.
	 */
	private List<TextView> termTexts;
	private List<TextView> termLines;	
	/**
	 * Read once from preferences and sent with every request; a missing entry gives 0 and an empty
	 * token.
	 */
	private int userId;
	private String token;
	private ListView rankList;
	/**
	 * Tab labels: a "this week" label first, then one label per week from the server, then a "this
	 * term" label. loadTerms fills it on its worker thread.
	 */
	private List<String> terms;
	private TextView noDataView;
	/**
	 * Rows of the current selection; showRank replaces them and RankAdapter reads them by
	 * position.
	 */
	private List<StudentRank> ranks;
	private FragmentManager fragmentManager;
	private FragmentTransaction fragmentTransaction;
	private int classId;
	
	@Override
	@TargetApi(11)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_evaluteclassrank);
		SharedPreferences sp = getSharedPreferences("news", MODE_PRIVATE);
		userId = sp.getInt("userId", 0);
		token = sp.getString("token", "");
		classId = getIntent().getIntExtra("classId", 0);
		// The lists must exist before initViews, because the adapters set there read their sizes
		// in getCount.
		initLists();
		fragmentManager = getFragmentManager();
        fragmentTransaction=fragmentManager.beginTransaction();
		initViews();
		// Runs after initViews, because its Handler replaces the adapter on termGallery.
		loadTerms();
	}
	
	private void initLists(){
		termTexts = new ArrayList<TextView>();
		termLines = new ArrayList<TextView>();
		ranks = new ArrayList<StudentRank>();
		terms = new ArrayList<String>();
	}

	private void initViews() {
		termGallery = (Gallery)findViewById(R.id.gallery);
		rankList = (ListView)findViewById(R.id.evaluate_list);
		// Starts with an empty ranks list, so the list shows nothing until the first RankTask
		// finishes.
		rankList.setAdapter(new RankAdapter());
		noDataView = (TextView)findViewById(R.id.nodata);
		
		// The strip is empty at first; loadTerms swaps in a fresh TermAdapter once labels arrive.
		termGallery.setAdapter(new TermAdapter());
		termGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@TargetApi(11)
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				TextView line = (TextView) view.findViewById(R.id.line);
				TextView text = (TextView) view.findViewById(R.id.text);
				// termTexts and termLines are filled in pairs by TermAdapter.getView, so index i
				// is the same tab in both. The latest tab at each position is reset to the
				// unselected colours before the chosen one is highlighted.
				for(int i=0;i<termTexts.size();i++){
					termLines.get(i).setBackgroundResource(R.color.writer);
					termTexts.get(i).setTextColor(getResources().getColor(R.color.bluck_bg));
				}
				text.setTextColor(getResources().getColor(R.color.total_bg));
				line.setBackgroundResource(R.color.total_bg);
				// first item: this week, last item: this term, otherwise a week number
				if(position==0){
					// Type 2 makes requestRank send neither a term nor a week parameter.
					new RankTask().execute(2,0);
				}else if(position==(terms.size()-1)){
					// Type 1 sends term=1 and no week.
					new RankTask().execute(1,0);
				}else{
					// Sends term=0 and week set to the tab position, not the label text; for
					// example the third week label sits at position 3 and sends week=3.
					new RankTask().execute(0,position);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
	}
	
	/**
	 * The Handler is created here on the main thread, so its handleMessage runs there. Message 1
	 * means labels were loaded. Messages 0 and -1 change nothing on screen.
	 */
	public void loadTerms(){
		final Handler handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what==1){
					termGallery.setAdapter(new TermAdapter());
				}else if(msg.what==0){
				}else if(msg.what==-1){
				}
			}
			
		};
		
		Thread thread = new Thread(){

			@Override
			public void run() {
				super.run();
				Map<String,String> params = new HashMap<String, String>();
				params.put("userId", userId+"");
				params.put("token", token);
				String weaks = HttpUtils.request("/getWeeks.html", params);
				Log.d("json,weak", weaks);
				// An empty response counts as a failure and sends -1.
				if(!weaks.equals("")){
					JSONObject object = null;
					try {
						object = new JSONObject(weaks);
						// The cast throws if "status" is not a string, for example a bare number.
						// The catch below then sends -1.
						if(((String) object.get("status")).equals("200")){
							JSONArray array = (JSONArray)object.get("info");
							// Added before the length check, so an empty week array leaves just
							// this label in terms, while message 0 does not refresh the strip.
							terms.add("本周");
							if(array.length()>0){
								for(int i=0;i<array.length();i++){
									terms.add(array.getString(i));
								}								
								// The closing "this term" label is added only when at least one
								// week came back.
								terms.add("本学期");
								handler.sendEmptyMessage(1);
							}else{
								handler.sendEmptyMessage(0);
							}
						}
					} catch (Exception e) {
						handler.sendEmptyMessage(-1);
					}
				}else{
					handler.sendEmptyMessage(-1);
				}
			}
			
		};
		thread.start();
	}
			
	/**
	 * Parameters are (type, week). doInBackground does the network call off the main thread, and
	 * onPostExecute applies the result on the main thread.
	 */
	private class RankTask extends AsyncTask<Integer,Integer,String>{
		
		@Override
		protected String doInBackground(Integer... params) {
			return requestRank(params);
		}
	
		@Override
		protected void onPostExecute(String result) {
			showRank(result);
		}
		
	    /**
	     * A week of 0 leaves out the week parameter, and type 2 leaves out the term parameter. For
	     * example, (0,3) sends term=0 and week=3, and (2,0) sends only userId, token and classId.
	     */
	    protected String requestRank(Integer... params){
	    	int type = params[0];
	    	int week = params[1];
			Map<String,String> mparams = new HashMap<String, String>();
			mparams.put("userId", userId+"");
			mparams.put("token", token);
			mparams.put("classId", classId+"");
			if(week!=0){
				mparams.put("week", week+"");
			}
			if(type!=2){
				mparams.put("term", type+"");
			}
			String json = HttpUtils.request("/getRank.html", mparams);
			Log.d("json,rank", json+"---"+classId);
			return json;
		}

		/**
		 * Status 200 with an empty array hides the list and shows the no-data view. A non-empty
		 * array rebuilds the list.
		 */
		protected void showRank(String result) {
				try {
					JSONObject object = new JSONObject(result);
					if(object.getString("status").equals("200")){
						JSONArray array = object.getJSONArray("info");
						// The list is cleared only on status 200. Any other status leaves the
						// previous ranking on screen; a parse error hides it for the no-data view.
						ranks.clear();
						if(array.length()>0){
							rankList.setVisibility(View.VISIBLE);
							noDataView.setVisibility(View.GONE);
							for(int i = 0;i<array.length();i++){
								// Each array element becomes one StudentRank, kept in server
								// order.
								StudentRank rank = StudentRank.fromJson(array.getJSONObject(i));
								ranks.add(rank);
							}										
							// A new adapter, rather than a change notification, makes the list
							// reread ranks.
							rankList.setAdapter(new RankAdapter());
						}else{
							rankList.setVisibility(View.GONE);
							noDataView.setVisibility(View.VISIBLE);
						}
						
					}
				} catch (Exception e) {
					Log.d("eeeeee", e.toString());
					rankList.setVisibility(View.GONE);
					noDataView.setVisibility(View.VISIBLE);
				}		
			super.onPostExecute(result);
		}
	}
	
	// one icon per 125 points, then one per 25, then one per 5
	public void renderStars(int score,ScoreHolder holder){
		// Rows are recycled, so icons left over from the previous score must be removed first.
		holder.starsLayout.removeAllViews();
		// For example, score 287 gives 287/125 = 2 first icons, 37/25 = 1 second icon and 12/5 = 2
		// third icons. The last 2 points draw nothing. A negative score gives counts of zero or
		// below, so no loop runs.
		int noeS = score/125;
		int toweS = (score%125)/25;
		int threeS = (score%125%25)/5;
		// One LayoutParams instance, with a 4 px margin on each side, is shared by every icon
		// added here.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(4, 4, 4, 4);
		for(int i=0;i<noeS;i++){
			ImageView imageView = new ImageView(TeacherEvaluateClassRankActivity.this);
			imageView.setBackgroundResource(R.drawable.evaluate_score_noe);
			imageView.setLayoutParams(params);
			holder.starsLayout.addView(imageView);
		}
		for(int i=0;i<toweS;i++){
			ImageView imageView = new ImageView(TeacherEvaluateClassRankActivity.this);
			imageView.setBackgroundResource(R.drawable.evaluate_score_towe);
			imageView.setLayoutParams(params);
			holder.starsLayout.addView(imageView);
		}
		for(int i=0;i<threeS;i++){
			ImageView imageView = new ImageView(TeacherEvaluateClassRankActivity.this);
			imageView.setBackgroundResource(R.drawable.evaluate_score_three);
			imageView.setLayoutParams(params);
			holder.starsLayout.addView(imageView);
		}
	}
	
	/**
	 * Caches a row's three views on the row through setTag, so recycled rows skip findViewById.
	 */
	class ScoreHolder	{
		private  TextView nameText;
		private TextView scoreText;
		private LinearLayout starsLayout;
	}

	class RankAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return ranks.size();
		}

		@Override
		public Object getItem(int position) {
			return ranks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			StudentRank rank = ranks.get(position);
			ScoreHolder holder = null;
			if(convertView==null){
				holder = new ScoreHolder();
				// Inflated without a parent, then kept for reuse through the holder tag.
				convertView = getLayoutInflater().inflate(R.layout.evalute_classrank_item, null);
				holder.nameText = (TextView) convertView.findViewById(R.id.student_name);
				holder.scoreText = (TextView) convertView.findViewById(R.id.evalute_score);
				holder.starsLayout = (LinearLayout) convertView.findViewById(R.id.score_ll);
				convertView.setTag(holder);
			}else{
				holder = (ScoreHolder) convertView.getTag();
			}
			// Reads as "rank. name : ".
			holder.nameText.setText(rank.rank+". "+rank.studentName+" : ");
			holder.scoreText.setText(rank.score+"分");
			// Icons are redrawn on every bind, because the holder's layout still carries the last
			// row's icons.
			renderStars(rank.score,holder);
			return convertView;
		}
		
	}

	/**
	 * Serves the tab labels in terms to the Gallery, one inflated tab per call.
	 */
	public class TermAdapter extends BaseAdapter{
		
		@Override
		public int getCount() {
			return terms.size();
		}

		@Override
		public Object getItem(int position) {
			return terms.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a new tab and stores its views at its position in termLines and
			// termTexts, which onItemSelected walks to reset the colours.
			convertView = getLayoutInflater().inflate(R.layout.smallclass_top_item,null);
			TextView text = (TextView) convertView.findViewById(R.id.text);
			text.setText(terms.get(position));
			TextView line = (TextView) convertView.findViewById(R.id.line);
			line.setBackgroundResource(R.color.writer);
			// Grows both lists until the position has a slot, so the set calls below do not throw
			// when positions come in out of order. For example, a first call for position 2 adds
			// three entries, then sets index 2.
			while(termLines.size()<=position){
				termLines.add(line);
				termTexts.add(text);
			}
			termLines.set(position, line);
			termTexts.set(position, text);
			return convertView;
		}
		
	}
}
