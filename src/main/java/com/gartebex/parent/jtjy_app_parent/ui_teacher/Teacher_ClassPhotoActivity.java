/*
 * Shows a grid of a class's photo albums and lets the user add, open and delete them through three
 * POST endpoints. onCreate reads the user id and token from preferences and the class id from the
 * launching intent, builds the grid, and then calls loadPhotos. Each response handler changes the
 * shared photos list and then tells PhotoAdapter to redraw, and the adapter reads that list
 * directly. After every successful load, a tile with id 0 is appended after the albums. The edit
 * toggle only flips editMode and redraws, so getView decides whether delete icons show. Opening an
 * album uses request code 3, and onActivityResult reloads the list when that request returns.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.ExampleApplication;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.ServerUrls;
import com.gartebex.parent.jtjy_app_parent.model.PhotoItem;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Teacher_ClassPhotoActivity extends Activity{
    private GridView gridView;
    private PhotoAdapter adapter;
    /**
     * Backing list for PhotoAdapter, which reads it by position. After a successful load, its last
     * entry is the id-0 tile.
     */
    private List<PhotoItem> photos;
    private int userId;
    private String token;
    private int classId;
    /**
     * Holds the most recently shown add dialog. createAlbum's callbacks dismiss it, so
     * showAddDialog must have run first.
     */
    private Dialog dialog;
    private TextView editButton;
    /**
     * Read in getView on every bind, so changing it only takes effect after notifyDataSetChanged.
     */
    private boolean editMode = false;


    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classphoto);
        // Missing preferences fall back to userId 0 and an empty token, and those values are still
        // sent with every request.
        SharedPreferences pre=getSharedPreferences("news", Context.MODE_PRIVATE);
        userId=pre.getInt("userId", 0);
        token=pre.getString("token", "");
        // Defaults to 0 when the launching intent has no "id" extra.
        classId=getIntent().getIntExtra("id", 0);
        // initViews creates photos, adapter and editButton, and the callbacks started by
        // loadPhotos use all three, so this order must hold.
        initViews();
        loadPhotos();
    }
    private void initViews(){
        gridView=(GridView)findViewById(R.id.gridview);
        editButton=(TextView)findViewById(R.id.compile);

        photos=new ArrayList<PhotoItem>();
        adapter=new PhotoAdapter();
        gridView.setAdapter(adapter);

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the label and editMode change here. The redraw makes each album tile show
                // or hide its delete icon.
                if (editMode){
                    editMode= false;
                    editButton.setText("编辑");
                    adapter.notifyDataSetChanged();
                }else{
                    editMode= true;
                    editButton.setText("取消");
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }
    /**
     * Replaces the whole list with the server's albums plus the add tile. Status "0" shows the
     * server's message. Any other status leaves the grid as it was. A parse error shows whatever
     * the list holds by then.
     */
    public void loadPhotos(){
        HttpUtils http = new HttpUtils();
        RequestParams params=new RequestParams();
        Map maps=new HashMap();
        // All three values are sent as strings in the POST body. For example, userId 12 becomes
        // "12".
        params.addBodyParameter("userId", ""+userId);
        params.addBodyParameter("token", token);
        params.addBodyParameter("classId", ""+classId);
        http.send(HttpRequest.HttpMethod.POST, ServerUrls.baseUrl + "/getClassPhotoAlbum.html", params, new RequestCallBack<String>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject results=new JSONObject(responseInfo.result);
                    Log.d("jsonphoto", results.toString());
                    String str_status=results.getString("status");
                    // The status is compared as a string: "0" carries an error message in "info",
                    // and "200" carries the album array in "info".
                    if (str_status.equals("0")){
                        Toast.makeText(getBaseContext(), (String) results.get("info"),Toast.LENGTH_SHORT).show();
                    }else if (str_status.equals("200")){
                        JSONArray jy=results.getJSONArray("info");
                        // Clearing first makes a reload replace the list instead of appending
                        // duplicates of albums already shown.
                        photos.clear();
                        if (jy.length()>0){
                            for (int i=0;i<jy.length();i++){
                                JSONObject photo=jy.getJSONObject(i);
                                PhotoItem item=new PhotoItem();
                                item.setId(photo.getInt("id"));
                                item.setCount(photo.getInt("classId"));
                                item.setTitle(photo.getString("name"));
                                item.setCreateTime(photo.getString("updateTime"));
                                item.setImgKey(photo.getString("headImg"));
                                item.setCount(photo.getInt("photoNum"));
                                photos.add(item);
                            }
                            // The edit button appears only when at least one real album exists.
                            // With an empty array, the list ends up holding just the add tile and
                            // the button is hidden.
                            editButton.setVisibility(View.VISIBLE);
                        }else{
                            editButton.setVisibility(View.GONE);
                        }

                        // Appending after the loop keeps the add tile last. addAddItem also calls
                        // notifyDataSetChanged, which is the only redraw on this success path.
                        addAddItem();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // On a network failure the list is left unchanged and only the edit button is
                // hidden.
                editButton.setVisibility(View.GONE);
            }
        });
    }
    // An item with id 0 is shown as the "add album" tile
    public void addAddItem(){
        PhotoItem item=new PhotoItem();
        item.setId(0);
        Log.d("jsonphotosize", photos.size() + "----");
        photos.add(item);
        adapter.notifyDataSetChanged();
    }
    /**
     * The title reaches here already trimmed and non-empty from the dialog. On status 200 the
     * dialog closes and the whole list is reloaded, so the new album comes from the server and the
     * add tile stays last. On status "0" the dialog stays open behind the toast.
     */
    public void createAlbum(String title){

        HttpUtils http = new HttpUtils();
        RequestParams params=new RequestParams();
        params.addBodyParameter("userId", ""+userId);
        params.addBodyParameter("token", token);
        params.addBodyParameter("classId", ""+classId);
        params.addBodyParameter("name", title);
        http.send(HttpRequest.HttpMethod.POST, ServerUrls.baseUrl + "/saveClassPhotoAlbum.html", params, new RequestCallBack<String>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject results=new JSONObject(responseInfo.result);
                    Log.d("jsonaddphoto", results.toString());
                    String str_status=results.getString("status");
                    if (str_status.equals("0")){
                        Toast.makeText(getBaseContext(), (String) results.get("info"),Toast.LENGTH_SHORT).show();
                    }else if (str_status.equals("200")){
                        dialog.dismiss();
                        loadPhotos();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                dialog.dismiss();
            }
        });
    }
    /**
     * The item is final so the callback can remove that same object from photos.
     * List.remove(Object) drops the first element that equals it, and the grid is then redrawn
     * without a reload.
     */
    public void deleteAlbum(final PhotoItem item){
        HttpUtils http = new HttpUtils();
        RequestParams params=new RequestParams();
        Map maps=new HashMap();
        params.addBodyParameter("userId", ""+userId);
        params.addBodyParameter("token", token);
        params.addBodyParameter("classPhotoAlbumId", ""+item.getId());
        http.send(HttpRequest.HttpMethod.POST, ServerUrls.baseUrl + "/delClassPhotoAlbum.html", params, new RequestCallBack<String>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject results=new JSONObject(responseInfo.result);
                    Log.d("jsonphoto", results.toString());
                    String str_status=results.getString("status");
                    if (str_status.equals("0")){
                        Toast.makeText(getBaseContext(), (String) results.get("info"),Toast.LENGTH_SHORT).show();
                    }else if (str_status.equals("200")){
                        // The deletion is applied to the list only after the server confirms it
                        // with status 200. Any other status leaves the grid unchanged.
                        photos.remove(item);
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {

            }
        });
    }
    /**
     * Each call builds a new Dialog and stores it in the dialog field. Because touches outside are
     * ignored, the dialog closes only through the cancel button, a successful create, or a failed
     * request.
     */
    public void showAddDialog(){
        View view=getLayoutInflater().inflate(R.layout.activity_teacher_classphotoadd_dialog, null);
        dialog=new Dialog(this, R.style.MyDialogStyle);
        dialog.setContentView(view,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(false);
        // The window attributes are widened to full width and reapplied with
        // onWindowAttributesChanged, so the dialog spans the screen at content height.
        WindowManager.LayoutParams layoutParams=dialog.getWindow().getAttributes();
        dialog.getWindow().setGravity(Gravity.CENTER);
        layoutParams.width=ViewGroup.LayoutParams.FILL_PARENT;
        layoutParams.height=ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(layoutParams);
        dialog.show();
        TextView cancelButton=(TextView)view.findViewById(R.id.cancel);
        TextView shareButton=(TextView)view.findViewById(R.id.toshare);
        final EditText nameInput=(EditText)view.findViewById(R.id.photo_name);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name=nameInput.getText().toString().trim();
                // A name of only spaces trims to "" and is rejected without a request, while "
                // Trip  " is sent as "Trip".
                if (name.equals("")){
                    Toast.makeText(Teacher_ClassPhotoActivity.this,"相册名称不能为空",Toast.LENGTH_SHORT).show();
                }else{
                    createAlbum(name);
                }
            }
        });
    }
    /**
     * Uses the position as the item id and reads the outer photos list directly, so every change
     * to that list must be followed by notifyDataSetChanged.
     */
    class PhotoAdapter extends BaseAdapter
    {
        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int i) {
            return photos.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final PhotoItem item=photos.get(i);
            PhotoViewHolder holder;
            // A recycled view keeps its holder in the tag. Because a recycled view may have shown
            // the other kind of tile, each branch below sets every child's visibility explicitly.
            if (view==null){
                holder=new PhotoViewHolder();
                view=getLayoutInflater().inflate(R.layout.activity_classphoto_item, null);
                holder.photoImage=(ImageView)view.findViewById(R.id.photo_image);
                holder.nameText=(TextView)view.findViewById(R.id.photo_name);
                holder.numText=(TextView)view.findViewById(R.id.photo_num);
                holder.addLayout=(LinearLayout)view.findViewById(R.id.photo_add);
                holder.deleteButton=(ImageView)view.findViewById(R.id.delete);
                view.setTag(holder);
            }else{
                holder=(PhotoViewHolder)view.getTag();
            }

            // The id-0 tile hides the album fields and delete icon and shows the add layout
            // instead.
            if (item.getId()==0){
                holder.numText.setVisibility(View.GONE);
                holder.nameText.setVisibility(View.GONE);
                holder.photoImage.setVisibility(View.GONE);
                holder.addLayout.setVisibility(View.VISIBLE);
                holder.deleteButton.setVisibility(View.GONE);
                // Listeners are reassigned on every bind because a recycled view would otherwise
                // keep the listener from its previous item.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAddDialog();
                    }
                });
            }else{
                holder.nameText.setVisibility(View.VISIBLE);
                holder.numText.setVisibility(View.VISIBLE);
                holder.photoImage.setVisibility(View.VISIBLE);
                holder.addLayout.setVisibility(View.GONE);
                if (editMode){
                    holder.deleteButton.setVisibility(View.VISIBLE);
                }else{
                    holder.deleteButton.setVisibility(View.GONE);
                }
                holder.nameText.setText(item.getTitle());
                // The count is turned into text by string concatenation, for example 5 becomes
                // "5", because setText(int) would treat it as a resource id.
                holder.numText.setText(""+item.getCount());
                ExampleApplication.getImageLoader().display(item.getImgKey(), holder.photoImage);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent=new Intent(Teacher_ClassPhotoActivity.this,Teacher_ClassPhoto_ShowActivity.class);
                        intent.putExtra("name", item.getTitle());
                        intent.putExtra("photoId", item.getId());
                        // Request code 3 is the one onActivityResult checks in order to reload the
                        // albums.
                        startActivityForResult(intent, 3);
                    }
                });
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteAlbum(item);
                    }
                });
            }
            return view;
        }
    }
    /**
     * Caches the item views for one grid cell so getView can skip findViewById when a view is
     * recycled.
     */
    class PhotoViewHolder{
        private TextView nameText;
        private TextView numText;
        private ImageView photoImage;
        private ImageView deleteButton;
        private LinearLayout addLayout;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The list is reloaded whatever resultCode the album screen returns, so album changes made
        // there appear in this grid.
        if (requestCode==3){
            loadPhotos();
        }
    }
}
