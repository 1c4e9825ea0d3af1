/*
 * Lists photo albums. onCreate starts PhotoListTask, which posts the stored user id and token to
 * /getPhoto.html. On status "200", each element of the "info" array becomes a PhotoAlbum through
 * PhotoAlbum.fromJson, is added to pictures, and the filled list is set on the ListView through a
 * new PictureDialogAdapter. On status "0", the server's info text is shown as a toast.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.adapter.PictureDialogAdapter;
import com.gartebex.parent.jtjy_app_parent.model.PhotoAlbum;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchoolPictureActivity extends Activity{

    private TextView backView;
    private ListView listView;
    private PictureDialogAdapter pictureAdapter;
    private List<PhotoAlbum>pictures;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_picture);

        // Created before the task starts, because onPhotosLoaded adds to this list rather than
        // replacing it.
        pictures= new ArrayList<>();
        initViews();

        new PhotoListTask().execute();
    }

    private void initViews(){
        listView=(ListView)findViewById(R.id.listview);

        backView=(TextView)findViewById(R.id.go_back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private class PhotoListTask extends AsyncTask<Integer,Integer,String>{
        @Override
        protected String doInBackground(Integer... contentIds) {
            return requestPhotos(contentIds);
        }

        @Override
        protected void onPostExecute(String s) {
            onPhotosLoaded(s);
        }

        protected String requestPhotos(Integer... contentIds) {
            SharedPreferences sp = getSharedPreferences("news", MODE_PRIVATE);
            // When no login data is stored, the literal text "null" and user id 0 are sent.
            String token = sp.getString("token", "null");
            int userId = sp.getInt("userId", 0);

            Map<String,String>params = new HashMap<String, String>();
            params.put("userId", userId + "");
            params.put("token", token);
            String response = HttpUtils.request("/getPhoto.html", params);
            Log.d("json,class_menu",response);
            return response;
        }

        protected void onPhotosLoaded(String s) {
            // If any element fails to parse, the catch skips setAdapter, so the list shows nothing
            // even for albums parsed before the failure.
            try {
                JSONObject jsonObject = new JSONObject(s);
                String msg = jsonObject.getString("status");
                if(msg.equals("0")){
                    Toast.makeText(SchoolPictureActivity.this,(String)jsonObject.get("info"),Toast.LENGTH_SHORT).show();
                }
                else if(msg.equals("200")) {
                    JSONArray jsonArray=jsonObject.getJSONArray("info");
                    for(int i=0;i<jsonArray.length();i++){
                        PhotoAlbum item=PhotoAlbum.fromJson(jsonArray.getJSONObject(i));
                        pictures.add(item);
                    }
                    pictureAdapter=new PictureDialogAdapter(pictures,SchoolPictureActivity.this);
                    listView.setAdapter(pictureAdapter);
                }
            } catch (Exception e) {
                Log.d("eeeeee",e.toString());
            }
            super.onPostExecute(s);
        }
    }


}
