/*
 * Lists the user's micro lessons. A tap opens MicroLessonItemActivity with the lesson id, and a
 * long press opens a delete dialog at the bottom of the screen. Confirming in the dialog calls
 * deleteClass, which sends the request on a background thread and reports the outcome through a
 * Handler. On success, the lesson is removed from the list passed in and the list is redrawn.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.ExampleApplication;
import com.gartebex.parent.jtjy_app_parent.MicroLessonItemActivity;
import com.gartebex.parent.jtjy_app_parent.MyTool.ImageLoader2;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.SmallClass;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SmallClassAdapter2 extends BaseAdapter{
	private List<SmallClass> classes;
	private Activity activity;
	private ImageLoader2 imageLoader;
	private int userId;
	private String token;
	public SmallClassAdapter2(Activity activity,List<SmallClass> classes){
		this.classes = classes;
		this.activity = activity;
		// userId and token are read once, here; values saved to these preferences later are not
		// picked up until a new adapter is built.
		SharedPreferences sp = activity.getSharedPreferences("news", Context.MODE_PRIVATE);
		userId = sp.getInt("userId", 0);
		token  = sp.getString("token", "");
		// The loader is obtained from the application object rather than created for each adapter.
		this.imageLoader = ExampleApplication.getHelper();
	}
	@Override
	public int getCount() {
		return classes.size();
	}

	@Override
	public Object getItem(int position) {
		return classes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View conventview, ViewGroup parent) {
		ViewHolder holder;
		final SmallClass smallClass = classes.get(position);
		// A new row caches its six child views in a holder tag; a recycled row reuses that holder,
		// and every field below is rewritten.
		if(conventview==null){
			holder = new ViewHolder();
			conventview = LayoutInflater.from(activity).inflate(R.layout.activity_mysmallclass_item, parent, false);
			holder.time  = (TextView) conventview.findViewById(R.id.video_data);
			holder.readCount = (TextView) conventview.findViewById(R.id.video_readnum);
			holder.name = (TextView) conventview.findViewById(R.id.video_name);
			holder.image = (ImageView) conventview.findViewById(R.id.video_image);
			holder.commentCount = (TextView) conventview.findViewById(R.id.video_commentnum);
			holder.group = (TextView) conventview.findViewById(R.id.person);
			conventview.setTag(holder);
		}else{
			holder = (ViewHolder) conventview.getTag();
		}
		holder.commentCount.setText(smallClass.getCommentCount()+"");
		imageLoader.display(smallClass.getImage(), holder.image);
		holder.name.setText(smallClass.getBody());
		holder.readCount.setText(smallClass.getPlayCount()+"");
		holder.time.setText(smallClass.getTime());
		holder.group.setText(smallClass.getGroup());
		
		// Both listeners are set on every bind so they act on this position's lesson rather than
		// the one a recycled row last showed.
		conventview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity,MicroLessonItemActivity.class);
				intent.putExtra("id", smallClass.getId());
				activity.startActivity(intent);
			}
		});
		
		conventview.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				showDeleteDialog(smallClass);
				// Returning true consumes the long press, so the click listener does not also fire
				// for the same gesture.
				return true;
			}
		});
		return conventview;
	}
	
	/*
	 * 删除dialog
	 */
	
	public void showDeleteDialog(final SmallClass sc ){
		
		final Dialog dialog = new Dialog(activity, R.style.MyDialogStyle);
		
		View view = activity.getLayoutInflater().inflate(R.layout.activity_mysmall_delete, null);
		
		// The content is set before the window is read. Width is then forced to MATCH_PARENT
		// through the window attributes, and onWindowAttributesChanged applies them, so the dialog
		// spans the screen width at the bottom.
		dialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		Window dialogWindow = dialog.getWindow();
		
		dialogWindow.setGravity(Gravity.BOTTOM);
		
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.onWindowAttributesChanged(lp);
		
		dialog.setCanceledOnTouchOutside(true);
		
		dialog.show();
		
		TextView confirm  = (TextView) view.findViewById(R.id.delete);
		TextView cancel   = (TextView) view.findViewById(R.id.cancel);
		
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		confirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// deleteClass only starts the request. The dialog closes at once, and the row
				// disappears later only if the server reports success.
				deleteClass(sc);
				dialog.dismiss();
			}
		});
	}
	
	/*
	 * 删除微课请求
	 */
	private void deleteClass(final SmallClass smallClass){
		// The no-argument Handler binds to the current thread's looper, which is the UI thread
		// here because this runs from a click. That lets handleMessage change the list and show
		// toasts while the worker thread only sends what codes.
		final Handler handler = new Handler(){  
			public void handleMessage(Message msg){    
			    super. handleMessage(msg); 
			    if(msg.what==1){
			    		// Removal uses the captured object, not a position, so it removes the
			    		// right lesson even if the list shifted while the request ran. The list is
			    		// the caller's own, so the caller sees the removal too.
			    		classes.remove(smallClass);
			    		notifyDataSetChanged();
			    }else{
			    		
			    		Toast.makeText(activity, "删除失败！", Toast.LENGTH_SHORT).show();
			    }
			  }

			};
			// The network call runs on this worker thread so that the UI thread is not blocked
			// while waiting for the server.
			new Thread() {
				
				public void run() {
					super.run();
					
					Map <String, String> nvps = new HashMap<>();
					// Ids are sent as decimal strings; for example, userId 42 becomes "42".
					nvps.put("userId", userId+"");
					nvps.put("token", token);
					nvps.put("myMicroClassId", smallClass.getId()+"");
					// The result is compared with equals below, so it must not be null.
					String result = HttpUtils.request("/delMyMicroClass.html", nvps);
					JSONObject jsonObject;
					// An empty result or a JSON parse error counts as failure. Status "200" means
					// success and "0" means failure. Any other status sends no message, so the
					// user sees no toast and the row stays.
					if (!result.equals("")) {
						try {
							jsonObject = new JSONObject(result);
							Log.d("jsondelete", jsonObject.toString());
							String status = jsonObject.getString("status");
							if (status.equals("0")) {
								handler.sendEmptyMessage(0);
							}else if(status.equals("200")){
								handler.sendEmptyMessage(1);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(0);
						}
					}else{
						handler.sendEmptyMessage(0);
					}
					
				};
			}.start();
	}

	private class ViewHolder{
		private ImageView image;
		private TextView readCount,commentCount,time,name,group;
	}
	
}
