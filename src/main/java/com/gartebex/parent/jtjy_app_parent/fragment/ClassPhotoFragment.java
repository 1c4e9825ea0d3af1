/*
 * Shows the signed-in user's class photo albums in a grid and opens an album when a cell is
 * tapped. onCreateView reads the user id, token and class id from preferences and builds the grid
 * and its adapter. It then posts those values to the album endpoint. The response callback turns
 * each album into a PhotoItem, adds it to the shared photos list and notifies the adapter.
 * PhotoAdapter reads that same list to draw cells, and a tap starts the album screen with the
 * album's name and id.
 */
package com.gartebex.parent.jtjy_app_parent.fragment;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.ExampleApplication;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.PhotoItem;
import com.gartebex.parent.jtjy_app_parent.model.ServerUrls;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.Teacher_ClassPhoto_ShowActivity;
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

public class ClassPhotoFragment extends Fragment {

    private View rootView;
    private GridView gridView;
    /**
     * Shared between the network callback, which appends to it, and PhotoAdapter, which reads it.
     * loadPhotos never clears it, so each call adds the albums again after the existing ones.
     */
    private List<PhotoItem> photos;
    private PhotoAdapter adapter;
    private int userId;
    private String token;
    private String classId;
    private Dialog dialog;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater argument is not used: the layout is inflated with the activity's inflater
        // and no parent, and then returned as the fragment's view.
        rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_classphoto, null);
        // User id, token and class id come from the "news" preferences; the class id is saved as a
        // String, or as an int by the first login. Missing keys fall back to 0 and empty strings,
        // and these are sent to the server unchanged.
        SharedPreferences sp = getActivity().getSharedPreferences("news", getActivity().MODE_PRIVATE);
        userId = sp.getInt("userId", 0);
        token = sp.getString("token", "");
        classId = sp.contains("classId") ? String.valueOf(sp.getAll().get("classId")) : "";
        // initViews must run before loadPhotos, because the response callback adds to photos and
        // notifies adapter, and both are created only in initViews.
        initViews();
        loadPhotos();

        return rootView;
    }


    private void initViews() {
        gridView = (GridView) rootView.findViewById(R.id.gridview);
        photos = new ArrayList<PhotoItem>();
        adapter = new PhotoAdapter();
        gridView.setAdapter(adapter);
    }


    /**
     * Posts userId, token and classId as form fields and handles only a successful HTTP reply. The
     * JSON "status" picks the branch: "0" shows the server's "info" text, and "200" parses "info"
     * as an array of albums. Any other status is ignored.
     */
    public void loadPhotos() {
        RequestParams params = new RequestParams();
        params.addBodyParameter("userId", "" + userId);
        params.addBodyParameter("token", token);
        // classId is already a String, so the empty-string prefix leaves it unchanged. It is an
        // empty string when the preference was never saved.
        params.addBodyParameter("classId", "" + classId);
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST, ServerUrls.baseUrl + "/getClassPhotoAlbum.html", params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject json = new JSONObject(responseInfo.result);
                    Log.d("jsonphoto", json.toString() + "sss" + classId);
                    String status = json.getString("status");
                    // The toast needs an attached activity. If the fragment is detached, a "0"
                    // status falls through to the "200" test, fails it, and nothing happens.
                    if (status.equals("0") && getActivity() != null) {//失败
                        Toast.makeText(getActivity(), (String) json.get("info"), Toast.LENGTH_SHORT).show();
                    } else if (status.equals("200")) {//成功
                        JSONArray array = json.getJSONArray("info");
                        // An empty array adds nothing, but the adapter is still notified below, so
                        // the grid keeps its current cells.
                        if (array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);
                                PhotoItem photo = new PhotoItem();
                                photo.setId(obj.getInt("id"));
                                photo.setCount(obj.getInt("classId"));
                                photo.setTitle(obj.getString("name"));
                                photo.setCreateTime(obj.getString("updateTime"));
                                photo.setImgKey(obj.getString("headImg"));
                                photo.setCount(obj.getInt("photoNum"));
                                photos.add(photo);
                            }
                        }
                        refreshAdapter();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    refreshAdapter();
                }
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onFailure(HttpException e, String s) {
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
            }
        });
    }


    public void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }


    /**
     * Caches the cell's child views on the row via setTag, so a recycled cell skips the
     * findViewById lookups.
     */
    class PhotoViewHolder {
        private ImageView photoImage;
        private TextView photoName;
        private TextView photoNum;
        private LinearLayout addButton;
    }


    class PhotoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The list position doubles as the id, so ids are not stable when the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final PhotoItem photo = photos.get(position);
            PhotoViewHolder holder;
            if (convertView == null) {
                holder = new PhotoViewHolder();
                convertView = getActivity().getLayoutInflater().inflate(R.layout.activity_classphoto_item, null);
                holder.photoImage = (ImageView) convertView.findViewById(R.id.photo_image);
                holder.photoName = (TextView) convertView.findViewById(R.id.photo_name);
                holder.photoNum = (TextView) convertView.findViewById(R.id.photo_num);
                holder.addButton = (LinearLayout) convertView.findViewById(R.id.photo_add);
                convertView.setTag(holder);
            } else {
                holder = (PhotoViewHolder) convertView.getTag();
            }
            // Visibility is reset on every bind because a recycled cell may come from any earlier
            // state. The add button is always hidden in this grid.
            holder.photoName.setVisibility(View.VISIBLE);
            holder.photoNum.setVisibility(View.VISIBLE);
            holder.photoImage.setVisibility(View.VISIBLE);
            holder.addButton.setVisibility(View.GONE);
            holder.photoName.setText(photo.getTitle());
            // The count is concatenated into a String because setText(int) would treat the number
            // as a string resource id.
            holder.photoNum.setText("" + photo.getCount());
            ExampleApplication.getImageLoader().display(photo.getImgKey(), holder.photoImage);
            // A new listener is set on each bind, so a recycled cell opens the album it now shows
            // rather than the one it showed before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), Teacher_ClassPhoto_ShowActivity.class);
                    intent.putExtra("name", photo.getTitle());
                    intent.putExtra("photoId", photo.getId());
                    startActivity(intent);
                }
            });
            return convertView;


        }
    }

}
