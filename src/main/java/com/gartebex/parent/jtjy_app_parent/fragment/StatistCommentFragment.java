/*
 * Fetches up to three statistics reports of type 3 from the server and shows each one as a row
 * with a chart table, a this-week/last-week bar view and a percentage change line. onCreateView
 * inflates the layout, then initViews looks up the list and empty views, creates the shared items
 * list and starts loadData. The xUtils callback parses the reply into SubjectReport objects and
 * appends them to items. Only after that does it attach a CommentAdapter, which reads items by
 * position. The empty view is hidden when the request starts and shown on network failure, on a
 * parse error or when the info array is empty.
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
 * 评阅统计碎片
 */
public class StatistCommentFragment extends Fragment {
	/**
	 * Reports parsed from the server. onSuccess fills this list and CommentAdapter reads it, so it
	 * must exist before loadData runs.
	 */
	private List<SubjectReport> items;
	private ListView listView;
	private LinearLayout emptyView;
	private View rootView;
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView=getActivity().getLayoutInflater().inflate(R.layout.fragment_statist_notice, null);
		initViews();
		return rootView;
	}
	/**
	 * The list is created before loadData because the asynchronous callback appends to it.
	 */
	private void initViews() {
		listView=(ListView)rootView.findViewById(R.id.listview);
		emptyView=(LinearLayout)rootView.findViewById(R.id.nodata);
		items=new ArrayList<SubjectReport>();
		loadData();
	}
	/**
	 * Row adapter over items. It is attached only after parsing finishes, so getCount sees the
	 * full list.
	 */
	class CommentAdapter extends BaseAdapter{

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
			// Row ids are plain positions, since no report field is used as a stable id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CommentViewHolder holder;
			SubjectReport report=items.get(position);
			// A recycled row already carries its holder as its tag, so the findViewById lookups
			// run only for newly inflated rows.
			if(convertView==null){
				holder=new CommentViewHolder();
				convertView=getActivity().getLayoutInflater().inflate(R.layout.fragment_statist_item, null);
				holder.dateView=(TextView)convertView.findViewById(R.id.statist_date);
				holder.timeView=(TextView)convertView.findViewById(R.id.statist_time);
				holder.titleView=(TextView)convertView.findViewById(R.id.statist_title);
				holder.compareView=(TextView)convertView.findViewById(R.id.statist_betwoon);
				holder.tableView=(MyTableView)convertView.findViewById(R.id.statist_tableview);
				holder.virView=(MyTableVirView)convertView.findViewById(R.id.statist_virview);
				convertView.setTag(holder);
			}else {
				holder=(CommentViewHolder) convertView.getTag();
			}
			// title holds the reply's dateTime and detail holds its periodTime, as set in
			// onSuccess.
			holder.dateView.setText(report.getTitle());
			holder.timeView.setText(report.getDetail());
			holder.tableView.setItems(report.getItems());
			// summary is the current count (num) and subtitle is the previous one (lastNum). Both
			// must parse as int, or parseInt throws while the row is being drawn.
			TextItem item1=new TextItem(Integer.parseInt(report.getSummary()),"本周");
			TextItem item2=new TextItem(Integer.parseInt(report.getSubtitle()),"上周");
			// From here on this local list shadows the fragment's items field; report was already
			// read from the field above.
			List<TextItem> items=new ArrayList<TextItem>();
			items.add(item1);
			items.add(item2);
			// A rise is measured against last week and needs last week above zero. For example, 15
			// now and 10 before gives (15-10)*100/10 = 50%. Integer division truncates, so 13
			// against 9 gives 44%.
			if(item1.order>item2.order&&item2.order>0){
				holder.compareView.setText("同比增长"+(item1.order-item2.order)*100/item2.order+"%");
			}else if(item1.order<item2.order&&item1.order>=0){
				// Here item2.order is greater than a non-negative item1.order, so it is at least 1
				// and the divisor is never zero. For example, 7 now and 10 before gives
				// (10-7)*100/10 = 30%.
				holder.compareView.setText("同比降低"+(item2.order-item1.order)*100/item2.order+"%");
			}else if(item1.order==item2.order){
				// Equal counts, including both zero, show a zero change.
				holder.compareView.setText("同比降低0%");
			}else{
				// The remaining cases, such as a rise from zero or negative counts, leave the line
				// empty. Setting it here also clears text left on a recycled row.
				holder.compareView.setText("");
			}
			holder.virView.setItems(items);
			return convertView;
		}
		
	}
	class CommentViewHolder{
		private TextView dateView,timeView,titleView,compareView;
		private MyTableView tableView;
		private MyTableVirView virView;
	}
	/**
	 * Reads the saved user id and token from the private news preferences and posts them with type
	 * 3 to request the first page of three reports.
	 */
	public void loadData() {
		SharedPreferences sp= getActivity().getSharedPreferences("news",  
				getActivity().MODE_PRIVATE);
		int userId=sp.getInt("userId", 0);
		String token=sp.getString("token", "");
		RequestParams params=new RequestParams();
		params.addBodyParameter("userId", userId+"");
		params.addBodyParameter("token", token);
		params.addBodyParameter("type", "3");
		params.addBodyParameter("pageNumber", "1");
		params.addBodyParameter("pageSize", "3");
		HttpUtils utils=new HttpUtils();
		utils.send(HttpRequest.HttpMethod.POST, ServerUrls.baseUrl+"/getTjSendHomework.html", params, new RequestCallBack<String>() {

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
			}

			// Network or HTTP errors leave the list without an adapter and show the placeholder
			// instead.
			@Override
			public void onFailure(HttpException error, String msg) {
				emptyView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				JSONObject json;
				try {
					json = new JSONObject(responseInfo.result);
					Log.d("jsonstatistcomment", json.toString());
					String status=json.getString("status");
					// Status 0 carries an error message string in info. getActivity is checked
					// because the fragment may be detached when the reply arrives. Any status
					// other than 0 or 200 changes nothing on screen.
					if(status.equals("0")){
						if (getActivity() != null)
							Toast.makeText(getActivity(), (String)json.get("info"), Toast.LENGTH_SHORT).show();
					}else if(status.equals("200")){
						// Each report must have all five fields and a totalPojos array, because a
						// missing key throws into the catch below.
						JSONArray array=json.getJSONArray("info");
						if(array.length()>0){
							for(int i=0;i<array.length();i++){
								JSONObject obj=array.getJSONObject(i);
								SubjectReport report=new SubjectReport();
								report.setTitle(obj.getString("dateTime"));
								report.setSubtitle(obj.getString("lastNum"));
								report.setSummary(obj.getString("num"));
								report.setDetail(obj.getString("periodTime"));
								report.setTotal(obj.getInt("reportType"));
								// Each totalPojos entry becomes a TextItem made from its totalNum
								// and times values, and MyTableView draws the list.
								JSONArray array2=obj.getJSONArray("totalPojos");
								List<TextItem> items=new ArrayList<TextItem>();
								for(int j=0;j<array2.length();j++){
									JSONObject object=array2.getJSONObject(j);
									items.add(new TextItem(object.getInt("totalNum"), object.getString("times")));
								}
								report.setItems(items);
								// The field is qualified with the outer class because the local
								// items list above shadows it.
								StatistCommentFragment.this.items.add(report);
							}
							// The adapter is set once, after the loop. If any report throws first,
							// this line is skipped and reports already appended are never shown.
							listView.setAdapter(new CommentAdapter());
						}else{
							emptyView.setVisibility(View.VISIBLE);
						}
						
					}
				} catch (Exception e) {
					Log.e("jsonstatistcomment", "parse failed", e);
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
}
