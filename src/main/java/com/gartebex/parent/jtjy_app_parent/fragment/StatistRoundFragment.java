/*
 * Shows weekly homework statistics for the signed-in user. initViews finds the list and the
 * no-data panel, then calls loadData. loadData posts userId and token from the "news" preferences
 * to getTjSendHomework.html. The JSON reply becomes SubjectReport rows in homeworkList. The inner
 * StatistAdapter draws each row as a table of per-entry counts plus a two-bar comparison of this
 * week against last week. homeworkList is filled by the request callback and read by the adapter,
 * and the adapter is attached only after the whole reply has been parsed.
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
import com.gartebex.parent.jtjy_app_parent.model.SubjectReport;
import com.gartebex.parent.jtjy_app_parent.model.TextItem;
import com.gartebex.parent.jtjy_app_parent.model.ServerUrls;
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

public class StatistRoundFragment extends Fragment {


    @Override
    public
    @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates through the activity's inflater with no parent, so the root layout attributes
        // of fragment_statist_notice are not resolved against the container.
        rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_statist_notice, null);
        initViews();
        return rootView;
    }

    /**
     * Set in onCreateView before initViews runs; every view lookup in initViews goes through it.
     */
    private View rootView;
    private ListView listView;
    private LinearLayout noDataLayout;
    /**
     * Created empty in initViews and only appended to by the success callback; StatistAdapter
     * reads it by position.
     */
    private List<SubjectReport> homeworkList;

    private void initViews() {
        listView = (ListView) rootView.findViewById(R.id.listview);
        noDataLayout = (LinearLayout) rootView.findViewById(R.id.nodata);
        homeworkList = new ArrayList<SubjectReport>();
        // The request starts at once, and the list has no adapter until the reply has been parsed.
        loadData();
    }

    public void loadData() {
        // Missing preferences fall back to userId 0 and an empty token, and the request is still
        // sent with them.
        SharedPreferences sp = getActivity().getSharedPreferences("news", getActivity().MODE_PRIVATE);

        int userId = sp.getInt("userId", 0);
        String token = sp.getString("token", "");

        RequestParams params = new RequestParams();
        params.addBodyParameter("userId", userId + "");
        params.addBodyParameter("token", token);
        // Fixed query: type 4, page 1, 3 rows per page; no other page is requested from this
        // fragment.
        params.addBodyParameter("type", "4");
        params.addBodyParameter("pageNumber", "1");
        params.addBodyParameter("pageSize", 3 + "");
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, ServerUrls.baseUrl + "/getTjSendHomework.html", params, new RequestCallBack<String>() {
            @Override
            public void onLoading(long total, long current, boolean isUploading) {
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject json = new JSONObject(responseInfo.result);
                    Log.d("jsonstatistround", json.toString());
                    String status = json.getString("status");
                    // Status "0" carries a message in "info" that is toasted, skipped while the
                    // fragment is detached and getActivity() is null. Status "200" carries the row
                    // array in "info". Any other status changes nothing on screen.
                    if (status.equals("0")) {
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), (String) json.get("info"), Toast.LENGTH_SHORT).show();
                    } else if (status.equals("200")) {
                        JSONArray arr = json.getJSONArray("info");
                        if (arr.length() > 0) {
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject temp = arr.getJSONObject(i);
                                SubjectReport sr = new SubjectReport();
                                // Mapping as used later: subtitle holds lastNum and summary holds
                                // num, and getView parses both as integers for the weekly
                                // comparison.
                                sr.setTitle(temp.getString("dateTime"));
                                sr.setSubtitle(temp.getString("lastNum"));
                                sr.setSummary(temp.getString("num"));
                                sr.setDetail(temp.getString("periodTime"));
                                sr.setTotal(temp.getInt("reportType"));

                                // Each totalPojos entry becomes a TextItem of totalNum and times,
                                // which feeds the row's table view.
                                JSONArray totalArr = temp.getJSONArray("totalPojos");
                                List<TextItem> items = new ArrayList<TextItem>();
                                for (int k = 0; k < totalArr.length(); k++) {
                                    JSONObject object = totalArr.getJSONObject(k);
                                    items.add(new TextItem(object.getInt("totalNum"), object.getString("times")));
                                }
                                sr.setItems(items);
                                homeworkList.add(sr);
                            }
                            // A fresh adapter is set after the loop, so all parsed rows appear
                            // together.
                            listView.setAdapter(new StatistAdapter());
                            noDataLayout.setVisibility(View.GONE);
                        } else {
                            noDataLayout.setVisibility(View.VISIBLE);
                        }

                    }
                } catch (Exception e) {
                    // Any JSON error, such as a key missing from one row, lands here and shows the
                    // no-data panel; rows parsed before the error stay in homeworkList, but no
                    // adapter is set for them.
                    Log.e("jsonstatistround", "parse failed", e);
                    noDataLayout.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // On a network failure only the list is hidden; the no-data panel keeps whatever
                // visibility it already had.
                listView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Reads homeworkList directly, so its count is the list size at the moment the ListView asks.
     */
    class StatistAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return homeworkList.size();
        }

        @Override
        public Object getItem(int position) {
            return homeworkList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SubjectReport homework = homeworkList.get(position);
            // An inflated row keeps its ViewHolder in the view tag, so the findViewById lookups
            // run once per inflated row, not once per bind.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getActivity().getLayoutInflater().inflate(R.layout.fragment_statist_item, null);
                holder.dateText = (TextView) convertView.findViewById(R.id.statist_date);
                holder.timeText = (TextView) convertView.findViewById(R.id.statist_time);
                holder.titleText = (TextView) convertView.findViewById(R.id.statist_title);
                holder.compareText = (TextView) convertView.findViewById(R.id.statist_betwoon);
                holder.tableView = (MyTableView) convertView.findViewById(R.id.statist_tableview);
                holder.virView = (MyTableVirView) convertView.findViewById(R.id.statist_virview);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.dateText.setText(homework.getTitle());
            holder.timeText.setText(homework.getDetail());

            holder.tableView.setItems(homework.getItems());

            TextItem curWeekAss = null;
            TextItem lastWeekAss = null;
            // summary is this week's count and subtitle is last week's; they become the two bars,
            // this week first.
            int current = Integer.parseInt(homework.getSummary());
            int last = Integer.parseInt(homework.getSubtitle());


            curWeekAss = new TextItem(current, "本周");
            lastWeekAss = new TextItem(last, "上周");
            List<TextItem> earlyItems = new ArrayList<TextItem>();
            earlyItems.add(curWeekAss);
            earlyItems.add(lastWeekAss);

            // Percentages are relative to last week's order and use integer division, which
            // truncates. Orders 15 and 10 give (15-10)*100/10 = 50, shown as "同比增长50%". Orders 5
            // and 8 give (8-5)*100/8 = 37, with 37.5 truncated. The order checks keep
            // lastWeekAss.order non-zero in both branches.
            if (curWeekAss.order > lastWeekAss.order && lastWeekAss.order > 0) {
                int addRate = (curWeekAss.order - lastWeekAss.order) * 100 / lastWeekAss.order;
                holder.compareText.setText("同比增长" + addRate + "%");
            } else if (curWeekAss.order < lastWeekAss.order && curWeekAss.order >= 0) {
                int lowRate = (lastWeekAss.order - curWeekAss.order) * 100 / lastWeekAss.order;
                holder.compareText.setText("同比降低" + lowRate + "%");
            } else if (curWeekAss.order == lastWeekAss.order) {
                holder.compareText.setText("同比降低" + 0 + "%");
            } else {
                holder.compareText.setText("");
            }
            // The bar view gets the two-item list built above, current week before last week.
            holder.virView.setItems(earlyItems);
            return convertView;
        }
    }

    /**
     * Per-row cache of the views that getView looks up, stored as the row's tag.
     */
    class ViewHolder {
        private TextView titleText, compareText, dateText, timeText;
        private MyTableView tableView;
        private MyTableVirView virView;

    }

}
