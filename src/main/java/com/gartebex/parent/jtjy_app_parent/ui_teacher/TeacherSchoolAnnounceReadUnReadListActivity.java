package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.adapter.TeacherReadUnreadAdapter;
import com.gartebex.parent.jtjy_app_parent.model.School;
import com.gartebex.parent.jtjy_app_parent.model.SchoolGroup;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 老师中心-学校公告已读未读列表
 */
public class TeacherSchoolAnnounceReadUnReadListActivity extends Activity implements View.OnClickListener{
    private TextView backButton;
    private RelativeLayout searchLayout;
    private EditText searchEditText;
    private LinearLayout contentLayout;
    private LinearLayout searchContainer;
    private ListView studentListView;
    private LinearLayout evaluateLayout;
    private List<SchoolGroup> groups;
    private TextView titleView;
    private ProgressDialog loadingDialog;
    private TeacherReadUnreadAdapter adapter;
    private List<School> schools;
    private int type = 0;
    private int noticeId;
    private List<SchoolGroup> filteredGroups = new ArrayList<>();
    private PinyinConverter pinyinHelper = new PinyinConverter();
    private String userIds ;
    private String hintText;
    private int noticeId2;
    private int userId;
    private String token;
    private ProgressBar progressBar;
    private ImageView noDataView;
    /**
     * Code 1 means names were parsed into schools, 0 means an empty list and shows the empty
     * image, and -1 (a parse error) hides both the progress bar and the empty image.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what==1){
                // The grouping is rebuilt from the schools field that handleResponse filled.
                groups = groupSchools(schools);
                adapter = new TeacherReadUnreadAdapter(groups, TeacherSchoolAnnounceReadUnReadListActivity.this);
                studentListView.setAdapter(adapter);
                progressBar.setVisibility(View.GONE);
                noDataView.setVisibility(View.GONE);
            }else if (msg.what==0){
                progressBar.setVisibility(View.GONE);
                noDataView.setVisibility(View.VISIBLE);
            }else {
                progressBar.setVisibility(View.GONE);
                noDataView.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_readunread_list);
        // The intent extra "id" goes into noticeId; the request instead sends noticeId2, read from
        // the "noticeId" extra.
        noticeId = getIntent().getIntExtra("id",0);
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setCanceledOnTouchOutside(false);
        SharedPreferences preferences = getSharedPreferences("news", Activity.MODE_PRIVATE);
        token = preferences.getString("token","null");
        userId = preferences.getInt("userId",0);
        loadingDialog.setMessage("正在加载,请稍等...");
        // Type 1 shows the read list and any other value the unread list; the same value is sent
        // to the server.
        type = getIntent().getIntExtra("type",0);
        noticeId2 = getIntent().getIntExtra("noticeId",0);
        // Loading before initViews is fine: the handler touches views only after onPostExecute,
        // which runs on the main thread after onCreate returns. By then the views are bound and
        // the dialog is already shown.
        loadData();
        initViews();
    }

    private void loadData() {
        // Groups start out from an empty list, so a search typed before the response arrives
        // matches nothing.
        schools = new ArrayList<>();
        groups = new ArrayList<>();
        groups = groupSchools(schools);
        new ReadListTask().execute();
        loadingDialog.show();
    }

    private void initViews() {

        backButton = (TextView) findViewById(R.id.go_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        searchEditText = (EditText) findViewById(R.id.news_search);
        searchEditText.setOnClickListener(this);
        searchLayout = (RelativeLayout) findViewById(R.id.search_rel);
        searchLayout.setOnClickListener(this);
        contentLayout = (LinearLayout) findViewById(R.id.ll);
        searchContainer = (LinearLayout) findViewById(R.id.search_ll);
        studentListView = (ListView) findViewById(R.id.student_lv);
        evaluateLayout = (LinearLayout) findViewById(R.id.evaluatell);
        titleView = (TextView) findViewById(R.id.tital);
        noDataView = (ImageView) findViewById(R.id.nodata);
        progressBar = (ProgressBar) findViewById(R.id.progessbar);
        if (type==1){
            titleView.setText("已读列表");
        }else {
            titleView.setText("未读列表");
        }
    }

    /**
     * Hides the normal content, shows the search box, and re-filters on every text change.
     */
    public void showSearch(){
        contentLayout.setVisibility(View.GONE);
        searchContainer.setVisibility(View.VISIBLE);
        searchEditText.setFocusable(true);
        searchEditText.setFocusableInTouchMode(true);
        searchEditText.requestFocus();
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterSchools(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Rebuilds filteredGroups from groups on each call and binds a new adapter. Groups with no
     * match are left out.
     */
    public void filterSchools(String keyword){

        filteredGroups.clear();
        for (SchoolGroup g :groups){
            List<School> l = new ArrayList<>();
            SchoolGroup group = new SchoolGroup(g.name,l);
            for (School s :g.schools){
                // A name matches if it contains the keyword, or if the keyword (as typed or
                // upper-cased) equals the group letter, so "b" shows the whole B group. An empty
                // keyword matches every name.
                if (s.getName().contains(keyword) || g.name.equals(keyword)
                        ||g.name.equals(keyword.toUpperCase())){
                    l.add(s);
                }
            }
            if (l.size()>0) filteredGroups.add(group);

        }
        adapter = new TeacherReadUnreadAdapter(filteredGroups,this);
        studentListView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.search_rel:
                showSearch();
                break;
            case R.id.news_search:
                showSearch();
                break;
        }
    }

    /**
     * Groups names by the upper-cased first pinyin letter of their first character, and returns
     * the groups in ascending order of that letter.
     */
    public List<SchoolGroup> groupSchools(List<School> schools ){
        Map<String,SchoolGroup> map = new HashMap<>();
        List<SchoolGroup> groups = new ArrayList<>();
        for ( School s : schools){
            // Every name must have at least one character, because charAt(0) is read.
            String pinyin = pinyinHelper.getPinyinInitial(s.getName().charAt(0));
            // For example, "zhang" gives "Z". A non-Chinese first character is kept as it is, so
            // "amy" gives "A" and "3班" gives "3".
            pinyin = pinyin.substring(0,1);
            pinyin = pinyin.toUpperCase();

            if (map.containsKey(pinyin)){
                map.get(pinyin).schools.add(s);
            }else {
                List<School> l = new ArrayList<>();
                l.add(s);
                SchoolGroup g = new SchoolGroup(pinyin,l);
                map.put(pinyin,g);
            }
        }

        for (SchoolGroup g : map.values()){
            groups.add(g);
        }

        // Contents are swapped in place rather than moving list elements. Swapping whenever m
        // sorts before n, over every pair, yields ascending order: C, A, B ends up as A, B, C.
        // Digits sort before letters.
        for (SchoolGroup m : groups){
            for (SchoolGroup n : groups){
                if (m.name.charAt(0)<n.name.charAt(0)){
                    SchoolGroup temp = new SchoolGroup(m.name,m.schools);
                    m.name = n.name;
                    m.schools = n.schools;
                    n.name = temp.name;
                    n.schools = temp.schools;
                }
            }
        }
        return groups;
    }

    private class ReadListTask extends AsyncTask<Integer,Integer,String>{

        @Override
        protected String doInBackground(Integer... params) {
            return requestList(params);
        }

        @Override
        protected void onPostExecute(String s) {
            handleResponse(s);
        }

        /**
         * 请求已读未读列表接口数据
         */
        protected String requestList(Integer... params){
            // The execute arguments are not used; noticeId2 is sent under the key "id".
            Map<String,String> parms = new HashMap<>();
            parms.put("userId",""+ userId);
            parms.put("token",token);
            parms.put("type",""+type);
            parms.put("id",""+noticeId2);
            String string = HttpUtils.request("/getReadedSchoolNotice.html",parms);
            Log.d("json,studentlist",string);
            return string;
        }

        /**
         * 解析返回数据,放到schools列表中去
         */
        protected void handleResponse(String data){
            try {
                JSONObject jsonObject = new JSONObject(data);
                Log.d("json,studentlist",jsonObject.toString() + userId + "--" + noticeId2);
                String status = jsonObject.getString("status");
                // Status "0" shows the server's info text as a toast. Status "200" carries info as
                // an array of names.
                if (status.equals("0")){
                    Toast.makeText(TeacherSchoolAnnounceReadUnReadListActivity.this, (String)jsonObject.get("info"),
                            Toast.LENGTH_SHORT).show();
                }else if(status.equals("200")){
                    JSONArray array = jsonObject.getJSONArray("info");
                    if (array.length()>0){
                        for (int i=0;i<array.length();i++){
                            // Names are trimmed first, so " 老师 " is also left out.
                            String name = array.getString(i).trim();
                            if (!name.equals("老师") && !name.isEmpty()){
                                School school = new School();
                                school.setName(name);
                                schools.add(school);
                            }
                        }

                        loadingDialog.dismiss();
                        Message msg = new Message();
                        msg.obj = schools;
                        msg.what = 1;
                        handler.sendMessage(msg);
                    }else {
                        loadingDialog.dismiss();
                        handler.sendEmptyMessage(0);
                    }
                }else {
                    loadingDialog.dismiss();
                    handler.sendEmptyMessage(-1);
                }
            }catch (Exception e){
                // A null or malformed response, or a missing key, lands here and sends code -1.
                Log.d("eeeeee",e.toString());
                loadingDialog.dismiss();
                handler.sendEmptyMessage(-1);
            }
            super.onPostExecute(data);
        }
    }

    public class PinyinConverter {
        public PinyinConverter() {

        }

        /**
         * Returns the first pinyin reading of a Chinese character. Any other character is returned
         * as itself.
         */
        public String getPinyinInitial(char chineseChar) {

            HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
            format.setToneType(net.sourceforge.pinyin4j.format.HanyuPinyinToneType.WITHOUT_TONE);
            String[] pinyin = null;
            try {
                // This range is the CJK Unified Ideographs block.
                if (chineseChar >= 0x4E00
                        && chineseChar <= 0x9FA5) {//判断是否为汉字字符
                    pinyin = PinyinHelper.toHanyuPinyinStringArray(chineseChar, format);
                } else {
                    return "" + chineseChar;
                }
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                e.printStackTrace();
            }
            // Characters with several readings use the first reading returned.
            return pinyin == null ? "" + chineseChar : pinyin[0];
        }
    }
}
