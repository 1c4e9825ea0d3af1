/*
 * Loads up to three homework statistics reports, requested with type 2, and lists each one with a
 * chart table, a this-week/last-week bar view and a percentage change line. onCreateView inflates
 * the shared statistics layout, then initViews looks up the views, creates the items list and
 * calls loadData. The xUtils callback turns the JSON reply into SubjectReport objects and appends
 * them to items. After that it attaches a HomeAdapter, which reads items by position. The empty
 * view is hidden when the request starts and shown on network failure, on a parse error or when
 * the report array is empty.
 */
package com.gartebex.parent.jtjy_app_parent.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
 * 作业统计碎片
 */
public class StatistHomeFragment extends Fragment {
	private View rootView;
	/**
	 * Filled by onSuccess and read by HomeAdapter, so it must be created before loadData starts
	 * the request.
	 */
	private List<SubjectReport> items;
	private ListView listView;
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
	 * Row adapter over items. It is attached only once parsing is done, so its count reflects
	 * every appended report.
	 */
	class HomeAdapter extends BaseAdapter{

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
			// Row ids are plain positions.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// report is read from the fragment field before the local items list below shadows it.
			SubjectReport report=items.get(position);
			// each row is inflated anew; convertView is not reused
			HomeViewHolder holder=new HomeViewHolder();
			View itemView=getActivity().getLayoutInflater().inflate(R.layout.fragment_statist_item, null);
			holder.dateView=(TextView)itemView.findViewById(R.id.statist_date);
			holder.timeView=(TextView)itemView.findViewById(R.id.statist_time);
			holder.titleView=(TextView)itemView.findViewById(R.id.statist_title);
			holder.compareView=(TextView)itemView.findViewById(R.id.statist_betwoon);
			holder.tableView=(MyTableView)itemView.findViewById(R.id.statist_tableview);
			holder.virView=(MyTableVirView)itemView.findViewById(R.id.statist_virview);
			itemView.setTag(holder);
			// title is the reply's dateTime and detail is its periodTime.
			holder.dateView.setText(report.getTitle());
			holder.timeView.setText(report.getDetail());
			holder.tableView.setItems(report.getItems());
			// summary (num) is this week's count and subtitle (lastNum) is last week's. Both must
			// be integer strings, or parseInt throws during drawing.
			TextItem item1=new TextItem(Integer.parseInt(report.getSummary()),"本周");
			TextItem item2=new TextItem(Integer.parseInt(report.getSubtitle()),"上周");
			List<TextItem> items=new ArrayList<TextItem>();
			items.add(item1);
			items.add(item2);
			// For example, 15 now and 10 before gives (15-10)*100/10 = 50%. Integer division
			// truncates, so 13 against 9 gives 44%. The check on item2.order keeps the divisor
			// positive.
			if(item1.order>item2.order&&item2.order>0){
				holder.compareView.setText("同比增长"+(item1.order-item2.order)*100/item2.order+"%");
			}else if(item1.order<item2.order&&item1.order>=0){
				// item1.order is non-negative and smaller than item2.order, so the divisor is at
				// least 1. For example, 7 against 10 gives 30%.
				holder.compareView.setText("同比降低"+(item2.order-item1.order)*100/item2.order+"%");
			}else if(item1.order==item2.order){
				// Equal counts, including both zero, show a zero change. There is no final else,
				// so other cases leave the newly inflated line at its layout text.
				holder.compareView.setText("同比降低0%");
			}
			// Logs the position and the two counts used for the change line.
			Log.d("json", position+"0---"+item1.order+"--"+item2.order);
			holder.virView.setItems(items);
			return itemView;
		}
		
	}
	class HomeViewHolder{
		private TextView dateView,timeView,titleView,compareView;
		private MyTableView tableView;
		private MyTableVirView virView;
	}		
	public void loadData() {
		// The handler is bound to the looper of the thread that calls loadData. Any message it
		// handles hides the list.
		final Handler handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				listView.setVisibility(View.GONE);
			}
		};
		// The user id and token saved in the private news preferences are sent with type 2 to
		// request the first page of three reports.
		SharedPreferences sp= getActivity().getSharedPreferences("news",  
				getActivity().MODE_PRIVATE);
		int userId=sp.getInt("userId", 0);
		String token=sp.getString("token", "");
		RequestParams params=new RequestParams();
		params.addBodyParameter("userId", userId+"");
		params.addBodyParameter("token", token);
		params.addBodyParameter("type", "2");
		params.addBodyParameter("pageNumber", "1");
		params.addBodyParameter("pageSize", "3");
		HttpUtils utils=new HttpUtils();
		utils.send(HttpRequest.HttpMethod.POST, ServerUrls.baseUrl+"/getTjSendHomework.html", params, new RequestCallBack<String>() {

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// On network or HTTP failure no adapter is set and the placeholder is shown.
				emptyView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				JSONObject json;
				try {
					json = new JSONObject(responseInfo.result);
					Log.d("jsonstatisthome", json.toString());
					String status=json.getString("status");
					// Status 0 means info is an error message string. The toast is skipped if the
					// fragment has already left its activity. Other statuses besides 0 and 200
					// leave the screen unchanged.
					if(status.equals("0")){
						if (getActivity() != null)
							Toast.makeText(getActivity(), (String)json.get("info"), Toast.LENGTH_SHORT).show();
					}else if(status.equals("200")){
						// Every report needs dateTime, lastNum, num, periodTime, reportType and
						// totalPojos. Any missing key jumps to the catch block.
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
								JSONArray array2=obj.getJSONArray("totalPojos");
								List<TextItem> items=new ArrayList<TextItem>();
								for(int j=0;j<array2.length();j++){
									JSONObject object=array2.getJSONObject(j);
									items.add(new TextItem(object.getInt("totalNum"), object.getString("times")));
								}
								report.setItems(items);
								// The outer class qualifier is needed because the local items list
								// of TextItems shadows the field inside this loop.
								StatistHomeFragment.this.items.add(report);
							}
							// The adapter is set only after every report parsed. An exception
							// partway through skips it, and none of the appended reports are
							// shown.
							listView.setAdapter(new HomeAdapter());
						}else{
							emptyView.setVisibility(View.VISIBLE);
						}
					}
				} catch (Exception e) {
					Log.e("jsonstatisthome", "load failed", e);
					emptyView.setVisibility(View.VISIBLE);
				
				}
				
			}
			@Override
			public void onStart() {
				super.onStart();
				// Runs before the request is sent, hiding a placeholder left over from an earlier
				// failure.
				emptyView.setVisibility(View.GONE);
			}
		});
		
	}
}
