/*
 * Lists the evaluation records of one student for a month picked from a horizontal strip of twelve
 * months. onCreate reads the user id and token from the "news" preferences and the student id,
 * type and name from the intent, sets the current month as a "yyyy-MM" string, builds the strip
 * and the list, and calls loadHistory. loadHistory posts those values to /evaluationRecord.html
 * with xUtils, and the callback fills records from the evaluationDetails of the first info
 * element. It then sends handler message 1 when rows were added or 0 otherwise, which hides the
 * progress bar, shows or hides the no-data layout and refreshes the list. Tapping a month updates
 * selectedMonth and month and loads again.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.Found;
import com.gartebex.parent.jtjy_app_parent.model.School;
import com.gartebex.parent.jtjy_app_parent.model.ServerUrls;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeacherEvaluateFreeHistoryActivity extends Activity{

	private String token;
	private int userId;
	private RecyclerView bannerView;
	private ListView contentList;
	private EvaluateAdapter historyAdapter;
	private MonthAdapter monthAdapter;
	private List<School> schools = new ArrayList<School>();
	/**
	 * Rows shown by EvaluateAdapter. Found fields are reused: time is createTime, content is
	 * content, body is teacherName, image is studentName and title is score.
	 */
	private List<Found> records = new ArrayList<>();
	private int stuId;
	/**
	 * Taken from the intent, default 0, and sent as is with each request.
	 */
	private int type;
	private String studentName;
	private ProgressBar progressBar;
	private LinearLayout noDataLayout;
	/**
	 * Set once in initDate; every month string and the year label use its year, so the strip
	 * always covers that one year.
	 */
	private Calendar calendar;
	/**
	 * Month number from 1 to 12. Month p sits at position p-1 in the strip.
	 */
	private int selectedMonth;
	/**
	 * The "month" request parameter, rebuilt whenever selectedMonth changes.
	 */
	private String month;
	
	/**
	 * Created at field initialisation on the main thread. Message 0 shows the no-data layout and
	 * message 1 hides it. Both hide the progress bar and refresh the list, and any other value is
	 * ignored.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				noDataLayout.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				historyAdapter.notifyDataSetChanged();
				break;
			case 1:
				noDataLayout.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				historyAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
		
	};
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_teacherevaluatefreehistory);
		SharedPreferences sp = getSharedPreferences("news", MODE_PRIVATE);
		userId = sp.getInt("userId", 0);
		token = sp.getString("token", "");
		stuId = getIntent().getIntExtra("stuId", 0);
		type = getIntent().getIntExtra("type", 0);
		studentName = getIntent().getStringExtra("studentName");
		initDate();
		initViews();
		loadHistory();
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	private void initDate(){
		calendar = Calendar.getInstance();
		// Calendar.MONTH counts from 0, so 1 is added. With MONTH 2, selectedMonth is 3 and month
		// becomes the year followed by "-03". With 11 it becomes the year followed by "-11".
		selectedMonth = calendar.get(Calendar.MONTH)+1;
		// "yyyy-MM"
		month = calendar.get(Calendar.YEAR)+"-"+(selectedMonth>9?selectedMonth:"0"+selectedMonth);
	}
	
	private void initViews() {
		bannerView = (RecyclerView) findViewById(R.id.bannerview);
		contentList = (ListView) findViewById(R.id.contentview);
		noDataLayout = (LinearLayout) findViewById(R.id.nodata);
		progressBar = (ProgressBar) findViewById(R.id.progessbar);
		
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
		bannerView.setLayoutManager(mLayoutManager);
		// Lays the month items side by side in one row.
		mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		bannerView.setItemAnimator(new DefaultItemAnimator());
		monthAdapter = new MonthAdapter();
		bannerView.setAdapter(monthAdapter);
		// Must exist before loadHistory, because the callback and the handler both call
		// notifyDataSetChanged on it.
		historyAdapter = new EvaluateAdapter();	
		contentList.setAdapter(historyAdapter);
	}
	
	public void loadHistory(){
		RequestParams params = new RequestParams();
		params.addBodyParameter("userId", ""+userId);
		params.addBodyParameter("token", token);
		params.addBodyParameter("month", month);
		params.addBodyParameter("studentName", studentName);
		params.addBodyParameter("stuId", ""+stuId);
		params.addBodyParameter("type", ""+type);
		HttpUtils http = new HttpUtils();
		// Each call sends a new POST, so choosing a month again starts another request.
		http.send(HttpRequest.HttpMethod.POST, ServerUrls.baseUrl+"/evaluationRecord.html", params,new RequestCallBack<String>() {

					@Override
					public void onStart() {
						// The progress bar shown here stays until the handler hides it on success,
						// failure or parse error.
						noDataLayout.setVisibility(View.GONE);
						progressBar.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
						
					}

					@Override
					public void onSuccess(ResponseInfo<String> result) {
						JSONObject object = null;
						try {
							object = new JSONObject(result.result);
							Log.d("jsonevalutehistory",object.toString()+month);
							String status = object.getString("status");
							// Status "0" shows the server's info text as a toast and leaves
							// records untouched. Any status other than "200" sends message 0.
							if (status.equals("0")) {
								Toast.makeText(TeacherEvaluateFreeHistoryActivity.this,(String) object.get("info"), Toast.LENGTH_SHORT).show();
								handler.sendEmptyMessage(0);
							} else if (status.equals("200")) {
								// Cleared only on status 200. Status "0", other statuses and
								// failures keep the rows already shown.
								records.clear();
								JSONArray info = object.getJSONArray("info");
								if(info.length()>0){
									// Only the first element of info is read; any further elements
									// are ignored.
									JSONArray array = info.getJSONObject(0).getJSONArray("evaluationDetails");
									if(array.length()>0){
										for(int i =0;i<array.length();i++){
											JSONObject obj = array.getJSONObject(i);
											Found record = new Found();
											record.time = obj.getString("createTime");
											record.content = obj.getString("content");
											record.body = obj.getString("teacherName");
											record.image = obj.getString("studentName");
											// The score is kept as text so getView can append it
											// to the content.
											record.title = obj.getString("score");
											records.add(record);
										}
										// The handler message below refreshes the list again and
										// also sets the no-data and progress views.
										historyAdapter.notifyDataSetChanged();
										handler.sendEmptyMessage(1);
									}else{
										handler.sendEmptyMessage(0);
									}
								}else{
									handler.sendEmptyMessage(0);
								}															
							} else {
								handler.sendEmptyMessage(0);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(0);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// A network failure keeps the current records and only switches to the
						// no-data state.
						handler.sendEmptyMessage(0);
					}
				});
	}
	
	class EvaluateAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return records.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reads records by position. The list holds no other copy.
			Found record = records.get(position);
			EvaluateViewHolder holder = null;
			if(convertView==null){
				convertView = getLayoutInflater().inflate(R.layout.teacher_evaluate_freehistory_item, null);
				holder = new EvaluateViewHolder(convertView);
				convertView.setTag(holder);
			}else{
				holder = (EvaluateViewHolder) convertView.getTag();
			}
			// content followed by the score in red
			SpannableString spannableString = new SpannableString(record.content+record.title);
			ForegroundColorSpan fcs = new ForegroundColorSpan(Color.RED);
			// The red span covers exactly the appended score. For example, content "Good" (4
			// chars) and score "5" colour index 4 to 5. Exclusive bounds keep the colour from
			// spreading to text inserted at either edge.
			spannableString.setSpan(fcs, record.content.length(), record.content.length()+record.title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.contentText.setText(spannableString);
			// The teacher name and the student name each get a fixed suffix character appended.
			holder.teacherText.setText(record.body+"对");
			holder.studentText.setText(record.image+"点评");
			holder.timeText.setText(record.time);
			return convertView;
		}
		
	}
	
	/**
	 * Holds the four text views of one list row and is stored as the row tag for reuse.
	 */
	class EvaluateViewHolder extends RecyclerView.ViewHolder{
		TextView timeText;
		TextView teacherText;
		TextView studentText;
		TextView contentText;
		public EvaluateViewHolder(View view) {
			super(view);
			timeText = (TextView) view.findViewById(R.id.evaluate_time);
			teacherText = (TextView) view.findViewById(R.id.evaluate_teacher);
			studentText = (TextView) view.findViewById(R.id.evaluate_student);
			contentText = (TextView) view.findViewById(R.id.evaluate_content);
		}
		
	}
	
	/**
	 * A fixed count of twelve items, one per month. Position p shows month p+1.
	 */
	class MonthAdapter extends RecyclerView.Adapter{

		@Override
		public int getItemCount() {
			return 12;
		}
		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindMonthViewHolder((MonthViewHolder) holder, position);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createMonthViewHolder(parent, viewType);
		}
		
		public MonthViewHolder createMonthViewHolder(ViewGroup parent, int viewType){
			View v = getLayoutInflater().inflate(R.layout.activity_evaluatefree_history_banner_item, null);
			return new MonthViewHolder(v);
		}

		public void bindMonthViewHolder(MonthViewHolder holder,final int position){
			holder.monthText.setText((position+1)+"月");
			// Every item carries the year, but only the selected month shows it.
			holder.yearText.setText(""+calendar.get(Calendar.YEAR));
			// the year is shown only under the selected month
			if(position==selectedMonth-1){
				holder.yearText.setVisibility(View.VISIBLE);
			}else{
				holder.yearText.setVisibility(View.GONE);
			}
			// Only the month text reacts to taps. The final position is captured so each listener
			// knows its own month.
			holder.monthText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selectedMonth = position + 1;
					// Rebinds all twelve items so the year label moves under the new month.
					monthAdapter.notifyDataSetChanged();
					// Built the same way as in initDate, so a single digit month gets a leading
					// zero.
					month = calendar.get(Calendar.YEAR) + "-"
							+ (selectedMonth > 9 ? selectedMonth : "0"+selectedMonth);
					loadHistory();
				}

			});
		}
		
		/**
		 * Caches the month and year text views of one strip item.
		 */
		class MonthViewHolder extends RecyclerView.ViewHolder{

			TextView monthText;
			TextView yearText;
			public MonthViewHolder(View view) {
				super(view);
				monthText = (TextView) view.findViewById(R.id.history_month);
				yearText = (TextView) view.findViewById(R.id.history_year);		
			}
			
		}
	}
	
}
