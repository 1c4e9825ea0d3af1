package com.gartebex.parent.jtjy_app_parent.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.MyView.PullListView;
import com.gartebex.parent.jtjy_app_parent.MyView.pullableview.PullToRefreshLayout;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.adapter.InSchoolUnreadAdapter;
import com.gartebex.parent.jtjy_app_parent.model.MessageSummary;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherScoreBankChoseTimeActivity;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.Teacher_InSchoolArticleActivity;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class fragment_TeacherInSchoolUnRead extends Fragment {
	private View rootView;
	private List<MessageSummary> articles;
	private InSchoolUnreadAdapter adapter;
	private PullListView listView;
	private int page = 1;
	private LinearLayout scoreBankLayout;
	private PullToRefreshLayout refreshLayout;


	@Override
	public @android.support.annotation.Nullable View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_teacherinschool_unread, null);
		initAdapter();
		initViews();
		new LoadUnReadArticlesTask().execute(new Integer[0]);
		return rootView;
	}

	private void initAdapter() {
		articles = new ArrayList<>();
		adapter = new InSchoolUnreadAdapter(getActivity(), articles);
	}

	private void initViews() {
		listView = (PullListView) rootView.findViewById(R.id.listview);
		refreshLayout= (PullToRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
		listView.setAdapter(adapter);
		scoreBankLayout = (LinearLayout) rootView.findViewById(R.id.score_bank);
		scoreBankLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), TeacherScoreBankChoseTimeActivity.class));
			}
		});
		refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				page=1;
				articles.clear();
				adapter.notifyDataSetChanged();
				new LoadUnReadArticlesTask().execute(new Integer[0]);
			}

			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
				new LoadUnReadArticlesTask().execute(new Integer[0]);
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), Teacher_InSchoolArticleActivity.class);
				intent.putExtra("url", articles.get(position).sourceUrl);
				intent.putExtra("id", articles.get(position).id);
				intent.putExtra("type", 1);//0是已阅，1是未阅
				startActivity(intent);
			}
		});

	}

	/**
	 * 加载未读
	 */
	private class LoadUnReadArticlesTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object[] params) {
			return fetchList((Integer[]) params);
		}

		@Override
		protected void onPostExecute(Object s) {
			parseResponse((String) s);
		}

		protected String fetchList(Integer... params) {
			SharedPreferences preferences = getActivity().getSharedPreferences("news", Context.MODE_PRIVATE);
			String card = preferences.getString("card", "");
			Map<String, String> pa = new HashMap<>();
			pa.put("idcard", "" + card);
			pa.put("page", "" + page);
			pa.put("pageSize", "12");
			String url = "http://school-portal.example/wx/RecentUnReadedList.inf";
			String s = HttpUtils.request(url, pa);
			return s;
		}

		protected void parseResponse(String s) {
			try {
				JSONObject o = new JSONObject(s);
				String status = o.getString("status");
				Log.d("jsonteacherunread", o.toString());
				switch (status) {
					case "0":
						refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
						break;
					case "1":
						JSONObject data = o.getJSONObject("data");
						JSONObject page1 = data.getJSONObject("page");
						JSONArray array = page1.getJSONArray("recList");
						for (int i = 0; i < array.length(); i++) {
							JSONObject message = array.getJSONObject(i);
							MessageSummary article = new MessageSummary();
							article.id = message.getInt("id");
							article.title = message.getString("name");
							article.time = message.getString("create_time");
							article.sourceUrl = message.getString("source_url");
							articles.add(article);
						}
						page++;
						adapter.notifyDataSetChanged();
						refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
						break;
					case "-1":
						String msg = o.getString("msg");
						if (getActivity() != null)
							Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
						refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
						break;
				}
			} catch (Exception e) {
				Log.d("eeeeee",e.toString());
				refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
			}
			super.onPostExecute(s);
		}
	}
}
