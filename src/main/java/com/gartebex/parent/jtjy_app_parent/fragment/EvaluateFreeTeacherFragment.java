/*
 * Shows a list of teacher groups fetched from the server's getSchoolTeachers endpoint and opens an
 * evaluation screen for the tapped group. onCreateView inflates the layout, wires the views, reads
 * userId and token from the "news" preferences and then calls loadTeachers. After that, the IME
 * action on the search box calls searchTeachers with the typed key. Both requests post userId,
 * token and a search key, and parse the same JSON shape into EvaluateProject objects, each holding
 * a list of School entries. The parsed replies refill the shared projects list that TeacherAdapter
 * reads, and then notify the adapter.
 */
package com.gartebex.parent.jtjy_app_parent.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.EvaluateProject;
import com.gartebex.parent.jtjy_app_parent.model.School;
import com.gartebex.parent.jtjy_app_parent.model.ServerUrls;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherEvaluateChoseActivity;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvaluateFreeTeacherFragment extends Fragment {
    /**
     * Inflated once per onCreateView. initViews and the adapter find child views through it, so it
     * must be set before initViews runs.
     */
    private View rootView;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With a null parent, the root's layout_ attributes from the XML are not applied; the view
        // is returned for the fragment framework to attach.
        rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_evaluatefreeteacher, null);
        initViews();
        // Credentials must be read before loadTeachers, which posts them. A missing entry yields
        // userId 0 and an empty token.
        SharedPreferences preferences = getActivity().getSharedPreferences("news", getActivity().MODE_PRIVATE);
        userId = preferences.getInt("userId", 0);
        token = preferences.getString("token", "");
        loadTeachers();
        return rootView;
    }

    /**
     * projects is the only data source for TeacherAdapter. Both requests clear and refill it in
     * place, so the adapter keeps the same list reference.
     */
    private ListView listView;
    private LinearLayout searchLayout;
    private EditText searchEdit;
    private TeacherAdapter adapter;
    private List<EvaluateProject> projects = new ArrayList<>();

    private void initViews() {
        listView = (ListView) rootView.findViewById(R.id.listview);
        searchLayout = (LinearLayout) rootView.findViewById(R.id.evaluatefree_studentsearchll);
        searchEdit = (EditText) rootView.findViewById(R.id.evaluatefree_studentsearchet);
        // Tapping the placeholder row swaps it for the real EditText. The swap is one-way: nothing
        // here shows the placeholder again.
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchLayout.setVisibility(View.GONE);
                searchEdit.setVisibility(View.VISIBLE);
            }
        });

        adapter = new TeacherAdapter();
        listView.setAdapter(adapter);
        searchEdit.setSingleLine(true);                    //设置单行输入
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);    //设置输入法搜索
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Every editor action reaches here, not only the search action. The trimmed text
                // is kept in searchKey, so a later loadTeachers sends the same key. Returning true
                // consumes the action.
                searchKey = searchEdit.getText().toString().trim();
                searchTeachers(searchKey);  //实现搜索方法
                return true;
            }
        });
    }

    /**
     * userId and token are filled from preferences in onCreateView. searchKey stays unassigned
     * until the first editor action.
     */
    private int userId;
    private String token;
    private String searchKey;

    /**
     * Posts the key to the same endpoint as loadTeachers. On status 200 with a non-empty info
     * array, the list is cleared and rebuilt. An empty array keeps the current list and shows a
     * not-found toast. Status 0 shows the server's info text, and any other status is ignored.
     */
    public void searchTeachers(String key) {
        RequestParams params = new RequestParams();
        params.addBodyParameter("userId", "" + userId);
        params.addBodyParameter("token", token);
        params.addBodyParameter("searchKey", key);
        HttpUtils utils = new HttpUtils();
        utils.send(HttpRequest.HttpMethod.POST, ServerUrls.baseUrl + "/getSchoolTeachers.html", params, new RequestCallBack<String>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    Log.d("jsonevaluteacher", jsonObject.toString());
                    String status = jsonObject.getString("status");
                    if (status.equals("0")) {
                        // The reply can arrive after the fragment has detached, when getActivity()
                        // returns null, so the toast is skipped in that case.
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), (String) jsonObject.get("info"), Toast.LENGTH_SHORT).show();
                    } else if (status.equals("200")) {
                        // Expected shape: info is an array of groups, each with name, id and a
                        // teachers array whose items carry id, name and headImg. Two groups with 3
                        // and 0 teachers give two EvaluateProject rows, the second with an empty
                        // user list.
                        JSONArray array = jsonObject.getJSONArray("info");
                        if (array.length() > 0) {
                            projects.clear();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject jsonObject1 = array.getJSONObject(i);
                                EvaluateProject project = new EvaluateProject();
                                project.setName(jsonObject1.getString("name"));
                                project.setId(jsonObject1.getInt("id"));
                                List<School> schools = new ArrayList<>();
                                JSONArray array1 = jsonObject1.getJSONArray("teachers");
                                for (int j = 0; j < array1.length(); j++) {
                                    School school = new School();
                                    JSONObject jsonObject2 = array1.getJSONObject(j);
                                    school.setId(jsonObject2.getInt("id"));
                                    school.setName(jsonObject2.getString("name"));
                                    // headImg is stored as the School image, while the adapter row
                                    // shows a bundled drawable instead.
                                    school.setImage(jsonObject2.getString("headImg"));
                                    schools.add(school);
                                }
                                project.setUsers(schools);
                                projects.add(project);
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            if (getActivity() != null)
                                Toast.makeText(getActivity(), "未搜索到数据！", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    // A malformed reply is only logged here, with no toast for the user.
                    e.printStackTrace();
                }
            }

            // Network failures are ignored, so the list keeps its previous content.
            @Override
            public void onFailure(HttpException error, String msg) {

            }
        });
    }

    /**
     * First load, called from onCreateView. It sends searchKey as it stands, so before any search
     * that field is unassigned. Unlike searchTeachers, projects is cleared before the length
     * check, and an empty result shows no toast.
     */
    public void loadTeachers() {
        RequestParams params = new RequestParams();
        params.addBodyParameter("userId", "" + userId);
        params.addBodyParameter("token", token);
        params.addBodyParameter("searchKey", searchKey);
        HttpUtils utils = new HttpUtils();
        utils.send(HttpRequest.HttpMethod.POST, ServerUrls.baseUrl + "/getSchoolTeachers.html", params, new RequestCallBack<String>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    Log.d("jsonevaluteacher", jsonObject.toString());
                    String status = jsonObject.getString("status");
                    if (status.equals("0")) {
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), (String) jsonObject.get("info"), Toast.LENGTH_SHORT).show();
                    } else if (status.equals("200")) {
                        JSONArray array = jsonObject.getJSONArray("info");
                        projects.clear();
                        if (array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject jsonObject1 = array.getJSONObject(i);
                                EvaluateProject project = new EvaluateProject();
                                project.setName(jsonObject1.getString("name"));
                                project.setId(jsonObject1.getInt("id"));
                                List<School> schools = new ArrayList<>();
                                JSONArray array1 = jsonObject1.getJSONArray("teachers");
                                for (int j = 0; j < array1.length(); j++) {
                                    School school = new School();
                                    JSONObject jsonObject2 = array1.getJSONObject(j);
                                    school.setId(jsonObject2.getInt("id"));
                                    school.setName(jsonObject2.getString("name"));
                                    school.setImage(jsonObject2.getString("headImg"));
                                    schools.add(school);
                                }
                                project.setUsers(schools);
                                projects.add(project);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {

            }
        });
    }


    /**
     * Rows map one-to-one onto projects. getItem and getItemId return fixed placeholders, so data
     * for a row has to be read from projects by position rather than through the adapter.
     */
    class TeacherAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return projects.size();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            TeacherViewHolder holder;
            // Captured as final so the click listener set below opens the group for this exact
            // position.
            final EvaluateProject project = projects.get(position);
            // Recycled rows reuse the holder stored in their tag, which skips inflation and
            // findViewById.
            if (convertView == null) {
                holder = new TeacherViewHolder();
                convertView = getActivity().getLayoutInflater().inflate(R.layout.fragment_evaluatefreeteacheritem, null);
                holder.image = (ImageView) convertView.findViewById(R.id.item_img);
                holder.name = (TextView) convertView.findViewById(R.id.item_name);
                convertView.setTag(holder);
            } else {
                holder = (TeacherViewHolder) convertView.getTag();
            }

            holder.name.setText(projects.get(position).getName());
            // Icons cycle through three drawables by position. Rows 0, 3 and 6 get the first; row
            // 4 gets the second, since 4 % 3 is 1.
            switch (position % 3) {
                case 0:
                    holder.image.setImageResource(R.drawable.evaluate_freeteacheritem_one);
                    break;
                case 1:
                    holder.image.setImageResource(R.drawable.evaluate_freeteacheritem_two);
                    break;
                case 2:
                    holder.image.setImageResource(R.drawable.evaluate_freeteacheritem_three);
                    break;
            }

            // A new listener replaces the old one on every bind, so a recycled row opens the group
            // it now shows rather than the one it showed before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), TeacherEvaluateChoseActivity.class);
                    // The whole EvaluateProject, including its School list, travels as the data
                    // extra. The class must therefore be Serializable or Parcelable for this
                    // putExtra overload to compile.
                    intent.putExtra("data", project);
                    intent.putExtra("type", 1);
                    getActivity().startActivity(intent);
                }
            });
            return convertView;
        }
    }

    /**
     * Caches the two child views of a row so getView can rebind a recycled row without searching
     * its hierarchy.
     */
    class TeacherViewHolder {
        private ImageView image;
        private TextView name;
    }
}
