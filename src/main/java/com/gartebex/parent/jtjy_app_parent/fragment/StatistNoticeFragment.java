/*
 * Requests up to three class notice statistics reports with type 1 and lists those whose
 * totalPojos array has more than three entries. Each row shows a chart table, a
 * this-week/last-week bar view and a percentage change line. onCreateView inflates the layout, and
 * initViews finds the views, creates the items list and starts loadData. The xUtils callback
 * parses the reply, keeps the qualifying SubjectReport objects in items and then attaches a
 * NoticeAdapter that reads items by position. The empty view is hidden when the request starts and
 * shown on network failure, on a parse error or when the report array is empty.
 */
package com.gartebex.parent.jtjy_app_parent.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.MyView.MyTableView;
import com.gartebex.parent.jtjy_app_parent.MyView.MyTableVirView;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.ServerUrls;
import com.gartebex.parent.jtjy_app_parent.model.SubjectReport;
import com.gartebex.parent.jtjy_app_parent.model.TextItem;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 班级通知统计碎片
 */
public class StatistNoticeFragment extends Fragment {
	private View rootView;
	private ListView listView;
	/**
	 * The reports that pass the entry-count filter. onSuccess fills this list and NoticeAdapter
	 * reads it.
	 */
	private List<SubjectReport> items;
	private LinearLayout emptyView;
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView=getActivity().getLayoutInflater().inflate(R.layout.fragment_statist_notice, null);
		initViews();
		return rootView;
	}
	private void initViews(){
		listView=(ListView)rootView.findViewById(R.id.listview);
		emptyView=(LinearLayout)rootView.findViewById(R.id.nodata);
		items=new ArrayList<SubjectReport>();
		loadData();
	}
	/**
	 * Sends the saved user id and token from the private news preferences with type 1, asking for
	 * the first page of three reports.
	 */
	public void loadData() {
		SharedPreferences sp= getActivity().getSharedPreferences("news",  
				getActivity().MODE_PRIVATE);
		int userId=sp.getInt("userId", 0);
		String token=sp.getString("token", "");
		RequestParams params=new RequestParams();
		params.addBodyParameter("userId", userId+"");
		params.addBodyParameter("token", token);
		params.addBodyParameter("type", "1");
		params.addBodyParameter("pageNumber", "1");
		params.addBodyParameter("pageSize", "3");
		HttpUtils utils=new HttpUtils();
		utils.send(HttpRequest.HttpMethod.POST, ServerUrls.baseUrl+"/getTjSendHomework.html", params, new RequestCallBack<String>() {

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// Failures leave the list without an adapter and show the placeholder.
				emptyView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				JSONObject json;
				try {
					json = new JSONObject(responseInfo.result);
					Log.d("jsonstatistnotice", json.toString());
					String status=json.getString("status");
					// Status 0 puts an error message string in info. The toast needs an attached
					// activity. Statuses other than 0 and 200 change nothing on screen.
					if(status.equals("0")){
						if (getActivity() != null)
							Toast.makeText(getActivity(), (String)json.get("info"), Toast.LENGTH_SHORT).show();
					}else if(status.equals("200")){
						// Each report is fully read before the filter is applied, so a missing key
						// in any report, kept or not, throws into the catch below.
						JSONArray array=json.getJSONArray("info");
						if(array.length()>0){
							for(int i=0;i<array.length();i++){
								JSONObject obj=array.getJSONObject(i);
								SubjectReport report=new SubjectReport();
								report.setTitle(obj.getString("dateTime"));
								report.setSubtitle(obj.getString("lastNum"));
								report.setSummary(obj.getString("num"));
								report.setDetail(obj.getString("periodTime"));
								// reportType is read with getInt, so it must be numeric.
								report.setTotal(obj.getInt("reportType"));
								JSONArray array2=obj.getJSONArray("totalPojos");
								// only reports with more than three entries are listed
								if(array2.length()>3){
									List<TextItem> item=new ArrayList<TextItem>();
									for(int j=0;j<array2.length();j++){
										JSONObject object=array2.getJSONObject(j);
										item.add(new TextItem(object.getInt("totalNum"), object.getString("times")));
									}
									report.setItems(item);
									// No local list shadows the field here, so items refers to the
									// fragment's list directly.
									items.add(report);
								}
							}
							// The adapter is set whenever the array was non-empty, even if the
							// filter kept no report. In that case the list has no rows and the
							// placeholder stays hidden.
							listView.setAdapter(new NoticeAdapter());
						}else{
							emptyView.setVisibility(View.VISIBLE);
						}
						
					}
				} catch (Exception e) {
					Log.e("jsonstatistnotice", "failed to read notice statistics", e);
					emptyView.setVisibility(View.VISIBLE);
				}
				
			}
			@Override
			public void onStart() {
				super.onStart();
				// xUtils calls onStart before sending, so a placeholder shown by an earlier
				// failure is hidden while the request runs.
				emptyView.setVisibility(View.GONE);
			}
		});
	}
	/**
	 * Row adapter over the filtered items, attached only after parsing completes.
	 */
	class NoticeAdapter extends BaseAdapter{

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
			NoticeViewHolder holder;
			SubjectReport report=items.get(position);
			// Recycled rows carry their holder as a tag, so view lookups run only for newly
			// inflated rows.
			if(convertView==null){
				holder=new NoticeViewHolder();
				convertView=getActivity().getLayoutInflater().inflate(R.layout.fragment_statist_item, null);
				holder.dateView=(TextView)convertView.findViewById(R.id.statist_date);
				holder.timeView=(TextView)convertView.findViewById(R.id.statist_time);
				holder.titleView=(TextView)convertView.findViewById(R.id.statist_title);
				holder.compareView=(TextView)convertView.findViewById(R.id.statist_betwoon);
				holder.tableView=(MyTableView)convertView.findViewById(R.id.statist_tableview);
				holder.virView=(MyTableVirView)convertView.findViewById(R.id.statist_virview);
				convertView.setTag(holder);
			}else {
				holder=(NoticeViewHolder) convertView.getTag();
			}
			holder.dateView.setText(report.getTitle());
			holder.timeView.setText(report.getDetail());
			holder.tableView.setItems(report.getItems());
			// summary (num) and subtitle (lastNum) must be integer strings, or parseInt throws
			// while the row is drawn.
			TextItem item1=new TextItem(Integer.parseInt(report.getSummary()),"本周");
			TextItem item2=new TextItem(Integer.parseInt(report.getSubtitle()),"上周");
			List<TextItem> items=new ArrayList<TextItem>();
			items.add(item1);
			items.add(item2);
			// For example, 15 this week against 10 last week gives (15-10)*100/10 = 50%. Integer
			// division truncates, so 13 against 9 gives 44%.
			if(item1.order>item2.order&&item2.order>0){
				holder.compareView.setText("同比增长"+(item1.order-item2.order)*100/item2.order+"%");
			}else if(item1.order<item2.order&&item1.order>=0){
				// A non-negative item1.order below item2.order makes the divisor at least 1. For
				// example, 7 against 10 gives 30%.
				holder.compareView.setText("同比降低"+(item2.order-item1.order)*100/item2.order+"%");
			}else if(item1.order==item2.order){
				holder.compareView.setText("同比降低0%");
			}else{
				// Other cases, such as a rise from zero, show no text. This also clears a value
				// left on a recycled row.
				holder.compareView.setText("");
			}
			holder.virView.setItems(items);
			return convertView;
		}
		
	}
	/**
	 * Caches the row's views so a recycled row skips findViewById.
	 */
	class NoticeViewHolder{
		private TextView dateView,timeView,titleView,compareView;
		private MyTableView tableView;
		private MyTableVirView virView;
	}
}
