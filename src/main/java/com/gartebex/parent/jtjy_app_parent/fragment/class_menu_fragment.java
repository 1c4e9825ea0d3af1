/*
 * Shows the signed-in user's photo albums as a list, each row holding an album's creation time and
 * a grid of its thumbnails. onCreateView reads the token and user id from the "news" preferences,
 * binds an adapter to an empty album list and starts PhotoLoadTask. The task fetches the albums
 * off the UI thread, then parses them on the UI thread into that same list and notifies the
 * adapter to redraw.
 */
package com.gartebex.parent.jtjy_app_parent.fragment;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.MyView.MyGridView;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.adapter.ThumbnailAdapter;
import com.gartebex.parent.jtjy_app_parent.model.PhotoAlbum;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class class_menu_fragment extends Fragment{
	private View rootView;
	private ListView listView;
	private List<PhotoAlbum> items;
	private MenuAdapter adapter;
	private String token;
	private int userId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_class_menu, null);
		SharedPreferences spf = getActivity().getSharedPreferences("news",
				getActivity().MODE_PRIVATE);
		// Missing preferences fall back to the literal text "null" for the token and 0 for the
		// user id, and both are still sent with the request.
		token = spf.getString("token", "null");
		userId = spf.getInt("userId", 0);
		items = new ArrayList<PhotoAlbum>();
		listView = (ListView) rootView.findViewById(R.id.listview);
		adapter = new MenuAdapter();
		listView.setAdapter(adapter);
		// The adapter is bound before the task starts, so the later notify redraws the list once
		// it has been filled.
		new PhotoLoadTask().execute();
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (items != null)
			items = null;
	}

	private class PhotoLoadTask extends AsyncTask<Integer, Void, String> {
		@Override
		protected String doInBackground(Integer... params) {
			return requestPhotos(params);
		}

		@Override
		protected void onPostExecute(String result) {
			parsePhotos(result);
		}

		protected String requestPhotos(Integer... params) {
			Map<String, String> data = new HashMap<String, String>();
			data.put("userId", userId + "");
			data.put("token", token);
			String json = HttpUtils.request("/getPhoto.html", data);
			Log.d("json,class_menu", json);

			return json;
		}

		protected void parsePhotos(String json) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				String status = jsonObject.getString("status");
				// Status "0" shows the server's info text as a toast, which is skipped if the
				// fragment was detached while the request ran. Status "200" carries the album
				// array, and any other status changes nothing.
				if (status.equals("0")) {
					if (getActivity() != null)
						Toast.makeText(getActivity(),
								(String) jsonObject.get("info"), Toast.LENGTH_SHORT)
								.show();
				} else if (status.equals("200")) {
					JSONArray albums = jsonObject.getJSONArray("info");
					// Albums are appended to whatever the list already holds. A malformed entry
					// throws, which leaves the earlier entries added but skips the notify.
					for (int i = 0; i < albums.length(); i++) {
						JSONObject object = albums.getJSONObject(i);
						PhotoAlbum photoAlbum = PhotoAlbum.fromJson(object);
						items.add(photoAlbum);
					}
					adapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				Log.d("eeeeee", e.toString());
			}
			super.onPostExecute(json);
		}
	}

	class MenuAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// This always returns null, so getView reads items by position directly.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PhotoAlbum photoAlbum = items.get(position);
			// Recycled rows are reused, but both child views are looked up again and a new
			// ThumbnailAdapter is set on every bind, so a reused row shows the current album's
			// photos.
			if (convertView == null) {
				// 找View
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.class_menu_item, null);
			}
			TextView timeText = (TextView) convertView
					.findViewById(R.id.menu_time);
			MyGridView grid = (MyGridView) convertView
					.findViewById(R.id.menu_gridview);
			timeText.setText(photoAlbum.getCreateTime());
			ThumbnailAdapter adapter = new ThumbnailAdapter(
					photoAlbum.getPhotos(), getActivity());
			grid.setAdapter(adapter);
			return convertView;
		}

	}
}
