/*
 * Shows a school's introduction. onCreate reads the "id" and "school" extras and starts
 * SchoolDetailTask, which posts the stored user id and token together with the school id to
 * /getSchoolDetail.html. A "200" status puts the school name into a DetailedItem and sends it to
 * messageHandler, which shows the name and only then loads the "school" URL into the WebView. A
 * "0" status shows the server's info text as a toast.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.model.DetailedItem;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SchoolIntroduceActivity extends Activity{

    private TextView titleView;
    private TextView nameView;
    private WebView webView;

    private int schoolId;
    private String pageUrl;

    /**
     * Receives the parsed item as message 1, so the page loads only after the detail request
     * succeeds.
     */
    private Handler messageHandler=new Handler(){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            if(msg.what==1){
                DetailedItem item=(DetailedItem)msg.obj;
                nameView.setText(item.getLabel());
                webView.loadUrl(pageUrl);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_introduce);

        // If no "id" extra is given, schoolId is 0 and that value is still sent to the server.
        schoolId=getIntent().getIntExtra("id",0);
        pageUrl=getIntent().getStringExtra("school");

        initViews();

        // No arguments are passed to the task; the request reads schoolId from the field instead.
        new SchoolDetailTask().execute();
    }

    private void initViews(){
        findViewById(R.id.go_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        nameView=(TextView)findViewById(R.id.name);

        webView=(WebView)findViewById(R.id.webView);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping and destroying the WebView on exit ends any page load still in progress.
        webView.stopLoading();
        webView.destroy();
    }

    private class SchoolDetailTask extends AsyncTask<Integer,Integer,String>{
        @Override
        protected String doInBackground(Integer... ids) {
            return requestSchoolDetail(ids);
        }

        @Override
        protected void onPostExecute(String s) {
            onSchoolDetailLoaded(s);
        }

        protected String requestSchoolDetail(Integer... ids) {
            SharedPreferences sp = getSharedPreferences("news", MODE_PRIVATE);
            // When no login data is stored, the literal text "null" and user id 0 are sent.
            String token = sp.getString("token", "null");
            int userId = sp.getInt("userId", 0);

            Map<String,String>params = new HashMap<String, String>();
            params.put("userId", userId + "");

            params.put("token", token);
            params.put("schoolId", schoolId + "");
            String response = HttpUtils.request("/getSchoolDetail.html", params);
            Log.d("jsonclassinfo",response);
            return response;
        }

        protected void onSchoolDetailLoaded(String s) {
            try {
                // Parse failures, missing keys, or a null response are caught and only logged.
                // Statuses other than "0" and "200" leave the screen unchanged.
                JSONObject jsonObject = new JSONObject(s);
                String msg = jsonObject.getString("status");
                if(msg.equals("0")){
                    Toast.makeText(SchoolIntroduceActivity.this,(String)jsonObject.get("info"),Toast.LENGTH_SHORT).show();
                }
                else if(msg.equals("200")){
                    JSONObject jsonObject1 = jsonObject.getJSONObject("info");
                    DetailedItem item=new DetailedItem();
                    item.setLabel(jsonObject1.getString("name"));
                    // The id is stored, but the handler uses only the label.
                    item.setNumber(jsonObject1.getInt("id"));
                    Message message=new Message();
                    message.what=1;
                    message.obj=item;
                    messageHandler.sendMessage(message);
                }
            } catch (Exception e) {
                Log.d("eeeeee",e.toString());
            }
            super.onPostExecute(s);
        }
    }

}
