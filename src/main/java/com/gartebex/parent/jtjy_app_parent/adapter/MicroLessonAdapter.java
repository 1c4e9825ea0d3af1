/*
 * Displays a user's micro lessons as list rows and runs the server actions on each row: save,
 * delete, and sending to the school or to chosen classes. The constructor reads userId and token
 * from preferences and starts LoadClassesTask, which fills teacherClasses for the class picker in
 * the send dialog. Each action shows its dialog on the UI thread, then posts a form request on a
 * worker thread through HttpUtils.request. A Handler created on the calling thread receives
 * message 1 when the status is "200" and 0 otherwise, and it changes the shared smallClasses list
 * and refreshes the rows.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.ExampleApplication;
import com.gartebex.parent.jtjy_app_parent.MicroLessonItemActivity;
import com.gartebex.parent.jtjy_app_parent.MyTool.ImageLoader2;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.ClassInfo;
import com.gartebex.parent.jtjy_app_parent.model.SmallClass;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MicroLessonAdapter extends BaseAdapter{

	private Activity activity;
	private List<SmallClass> smallClasses;
	/**
	 * Shared by saveNote and deleteClass; showProgress replaces it each time, and their handlers
	 * dismiss whichever dialog it holds when the reply arrives.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Empty until LoadClassesTask has parsed a "200" reply; the class picker lists whatever it
	 * holds when the send dialog opens.
	 */
	private List<ClassInfo> teacherClasses = new ArrayList<ClassInfo>();
	private int userId;
	private String token;
	
	private ImageLoader2 imageLoader;
	
	/**
	 * The list is kept by reference, not copied, so deletions and removals here also change the
	 * caller's list.
	 */
	public MicroLessonAdapter(Activity activity,List<SmallClass> smallClasses) {
		this.smallClasses = smallClasses;
		this.activity = activity;
		// A missing userId becomes 0 and a missing token becomes empty; every request sends both
		// values as they are.
		SharedPreferences settings=activity.getSharedPreferences("news",Context.MODE_PRIVATE);
		userId=settings.getInt("userId", 0);
		token=settings.getString("token", "");
		new LoadClassesTask().execute();
		imageLoader = ExampleApplication.getHelper();
	}

	@Override
	public int getCount() {
		// Returns 0 for a null or empty list, so an adapter built with null shows no rows.
		return smallClasses!=null&&smallClasses.size()>0?smallClasses.size():0;
	}

	@Override
	public Object getItem(int position) {
		// Returns null for a null or empty list; otherwise an out-of-range position throws from
		// List.get.
		return smallClasses!=null&&smallClasses.size()>0?smallClasses.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, final View convertView, ViewGroup parent) {
		View view;
		final LessonItemHolder intimeClassHolder;
		final SmallClass smallClass = smallClasses.get(position);
		
		if (convertView==null) {
			view=LayoutInflater.from(activity).inflate(R.layout.fragment_microlesson_temp_item, parent,false);
			intimeClassHolder=new LessonItemHolder();
			intimeClassHolder.time=(TextView) view.findViewById(R.id.microtemp_time);
			intimeClassHolder.image=(ImageView) view.findViewById(R.id.microtemp_img);
			intimeClassHolder.info=(TextView) view.findViewById(R.id.microtemp_info);
			intimeClassHolder.name=(TextView) view.findViewById(R.id.microtemp_name);
			intimeClassHolder.deleteView=(TextView) view.findViewById(R.id.microtemp_delete_tv);
			intimeClassHolder.sendView=(TextView) view.findViewById(R.id.microtemp_send_tv);
			intimeClassHolder.saveView=(TextView) view.findViewById(R.id.microtemp_save_tv);
			// Keeps the layout's own save label so later binds can restore it after a successful
			// save has changed the text.
			intimeClassHolder.saveLabel=intimeClassHolder.saveView.getText();
			view.setTag(intimeClassHolder);
		}else {
			view=convertView;
			intimeClassHolder=(LessonItemHolder) view.getTag();
		}
		
		imageLoader.display(smallClass.getImage(), intimeClassHolder.image);
		intimeClassHolder.name.setText(smallClass.getBody());
		// Expects any value longer than 10 characters to have at least 16 characters; it shows the
		// 11 characters at index 5 through 15, and it shows shorter values whole.
		intimeClassHolder.time.setText(smallClass.getTime().length()>10?smallClass.getTime().substring(5,16):smallClass.getTime());
		intimeClassHolder.info.setText(smallClass.getDescription());
		
		intimeClassHolder.sendView.setText("编辑发布");
		// Rows are recycled, so both labels are reset on every bind; without this, one lesson's
		// save-success text would appear on another row.
		intimeClassHolder.saveView.setText(intimeClassHolder.saveLabel);
		
		intimeClassHolder.deleteView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeleteDialog(smallClass);
			}
		});
		intimeClassHolder.saveView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showProgress("正在保存教案");
				saveNote(smallClass,intimeClassHolder.saveView);
			}
		});
		intimeClassHolder.sendView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSendDialog(smallClass);
			}
		});
		// Tapping anywhere else on the row opens the detail screen, passing the lesson id as the
		// "id" extra.
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent2 = new Intent(activity,MicroLessonItemActivity.class);
				intent2.putExtra("id", smallClass.getId());
				activity.startActivity(intent2);
			}
		});
		
		return view;
	}

	/**
	 * Builds a new dialog each call, and touching outside it does not cancel it; the matching
	 * handler in saveNote or deleteClass dismisses it.
	 */
	public void showProgress(String message){
		progressDialog=new ProgressDialog(activity);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage(message);
		progressDialog.show();
	}
	
	
	/**
	 * The caller must call showProgress first, because the handler dismisses progressDialog
	 * unconditionally.
	 */
	private void saveNote(final SmallClass smallClass, final TextView textView) {
		// A no-argument Handler binds to the calling thread's Looper, so handleMessage runs on the
		// UI thread and may touch views.
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				progressDialog.dismiss();
				if (msg.what==1) {
					textView.setText("保存成功");
					Toast.makeText(activity, "保存成功！", Toast.LENGTH_SHORT).show();
				}else {
					Toast.makeText(activity, "保存失败！", Toast.LENGTH_SHORT).show();
				}
			}
		};
		new Thread(){
			public void run() {
				super.run();
				Map<String,String> map = new HashMap<String, String>();
				map.put("userId", userId+"");
				map.put("token", token);
				map.put("myMicroClassId",smallClass.getId()+"");
				// An empty response, a status of "0" or any other non-"200" status, and a JSON
				// parse error all send message 0, which shows the failure toast.
				String json = HttpUtils.request("/saveNotes.html", map);
				if (!json.equals("")) {
					try {
						JSONObject object = new JSONObject(json);
						Log.d("jsonsave", object.toString());
						String status = object.getString("status");
						if (status.equals("0")) {
							handler.sendEmptyMessage(0);
						}else if (status.equals("200")) {
							handler.sendEmptyMessage(1);
						}else {
							handler.sendEmptyMessage(0);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(0);
					}
				}else {
					handler.sendEmptyMessage(0);
				}
			};
		}.start();
	}

	/**
	 * The dialog ignores outside touches, so it closes only through one of its two buttons.
	 */
	public void showDeleteDialog(final SmallClass smallClass){
		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.activity_mysmall_delete, null);
		final  Dialog dialog = new Dialog(activity, R.style.MyDialogStyle);
		dialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		dialog.setCanceledOnTouchOutside(false);
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		dialog.getWindow().setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		params.width = LayoutParams.MATCH_PARENT;
		params.height = LayoutParams.WRAP_CONTENT;
		dialog.onWindowAttributesChanged(params);
		dialog.show();
		
		TextView deleteView = (TextView) layout.findViewById(R.id.delete);
		TextView cancelView = (TextView) layout.findViewById(R.id.cancel);
		deleteView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the confirmation before showing the progress dialog, which deleteClass's
				// handler later dismisses.
				dialog.dismiss();
				showProgress("正在删除");
				deleteClass(smallClass);
			}
		});
		cancelView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Works like saveNote, but on success removes the lesson from the list and refreshes the rows.
	 */
	private void deleteClass(final SmallClass smallClass) {
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				progressDialog.dismiss();
				if (msg.what==1) {
					// Removal uses SmallClass equality, so it takes out the first element that
					// equals this lesson.
					smallClasses.remove(smallClass);
					notifyDataSetChanged();
				}else {
					Toast.makeText(activity, "删除失败！", Toast.LENGTH_SHORT).show();
				}
			}
		};
		new Thread(){
			public void run() {
				super.run();
				Map<String,String> map = new HashMap<String, String>();
				map.put("userId", userId+"");
				map.put("token", token);
				map.put("myMicroClassId",smallClass.getId()+"");
				String json = HttpUtils.request("/delMyMicroClass.html", map);
				if (!json.equals("")) {
					try {
						JSONObject object = new JSONObject(json);
						Log.d("jsondelete", object.toString());
						String status = object.getString("status");
						if (status.equals("0")) {
							handler.sendEmptyMessage(0);
						}else if (status.equals("200")) {
							handler.sendEmptyMessage(1);
						}else {
							handler.sendEmptyMessage(0);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(0);
					}
				}else {
					handler.sendEmptyMessage(0);
				}
			};
		}.start();
	}

	/**
	 * Opens a bottom sheet with a send-to-school check and a grid for picking classes; tapping
	 * outside closes it without sending.
	 */
	public void showSendDialog(final SmallClass smallClass){
		final  Dialog dialog = new Dialog(activity, R.style.MyDialogStyle);
		View view = activity.getLayoutInflater().inflate(R.layout.activity_mysmall_sendwindow, null);
		dialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		Window dialogWindow = dialog.getWindow();
		dialogWindow.setGravity(Gravity.BOTTOM);
		LayoutParams attributes = dialogWindow.getAttributes();
		attributes.width=LayoutParams.MATCH_PARENT;
		attributes.height=LayoutParams.WRAP_CONTENT;
		dialog.onWindowAttributesChanged(attributes);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		
		LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.dialog_check_ll);
		final ImageView imageView = (ImageView) view.findViewById(R.id.dialog_check);
		GridView gridView = (GridView) view.findViewById(R.id.dialog_gridview);
		Button button = (Button) view.findViewById(R.id.dialog_button);
		// A new chooser is seeded from this lesson's current comma-separated group string each
		// time the dialog opens.
		final ClassChooserAdapter chooser = new ClassChooserAdapter(smallClass);
		gridView.setAdapter(chooser);
		
		// clickCount 1 marks the lesson as sent to the school, so the check starts in that state.
		if (smallClass.getClickCount()==1) {
			imageView.setSelected(true);
		}else {
			imageView.setSelected(false);
		}
		
		linearLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (imageView.isSelected()) {
					imageView.setSelected(false);
				}else {
					imageView.setSelected(true);
				}
			}
		});
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the toggle request only when the check differs from the stored state, for
				// example checked while clickCount is 0.
				if ((imageView.isSelected()&&smallClass.getClickCount()==0)||(!imageView.isSelected()&&smallClass.getClickCount()==1)) {
					toggleSendState(smallClass);
				}
				// The two requests run on separate threads, so their handlers may run in either
				// order; an empty selection makes getSelectedIds return null, and "" is then sent
				// as the class list.
				if (chooser.getSelectedIds()!=null&&!chooser.getSelectedIds().equals("null")) {
					addToClasses(smallClass,chooser.getSelectedIds());
				}else {
					addToClasses(smallClass,"");
				}
				dialog.dismiss();
			}
		});
	}

	/**
	 * The server call flips the school-send state, and local state changes only when the reply
	 * status is "200"; any other outcome leaves the lesson as it was.
	 */
	private void toggleSendState(final SmallClass smallClass) {
		final Handler homeHandler = new Handler(){
			@Override
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				if (msg.what==1) {
					// Mirrors the server flip; a lesson taken off the school and not in any class
					// group no longer belongs in this list, so it is removed.
					if (smallClass.getClickCount()==0) {
						smallClass.setClickCount(1);
					}else {
						smallClass.setClickCount(0);
						if (smallClass.getGroup().equals("")) {
							smallClasses.remove(smallClass);
						}
					}
					notifyDataSetChanged();
					Log.d("jsonsenderschool", smallClass.getClickCount()+"---"+smallClass.getGroup());
				}
			}
		};
		
		new Thread(){
			public void run() {
				super.run();
				Map<String, String> map = new HashMap<String, String>();
				map.put("userId", userId+"");
				map.put("token", token);
				map.put("id",smallClass.getId()+"");
				String json = HttpUtils.request("/editMyMicroClass.html", map);
				if (!json.equals("")) {
					try {
						JSONObject object = new JSONObject(json);
						Log.d("jsonsenderschool", object.toString());
						String status = object.getString("status");
						if (status.equals("0")) {
							homeHandler.sendEmptyMessage(0);
						}else if (status.equals("200")) {
							homeHandler.sendEmptyMessage(1);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else {
					homeHandler.sendEmptyMessage(0);
				}
			};
		}.start();
	}

	/**
	 * On a "200" reply it stores classIds as the lesson's group; any other outcome leaves the
	 * group unchanged.
	 */
	private void addToClasses(final SmallClass smallClass, final String classIds) {
		final Handler homeHandler = new Handler(){
			@Override
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				if (msg.what==1) {
					smallClass.setGroup(classIds);
					// Removes the lesson once it is in no class and not sent to the school,
					// matching the rule in toggleSendState.
					if (smallClass.getGroup().equals("")&&smallClass.getClickCount()==0) {
						smallClasses.remove(smallClass);
					}
					notifyDataSetChanged();
					Log.d("jsonsenderclass", smallClass.getClickCount()+"---"+smallClass.getGroup());
				}
			}
		};
		
		new Thread(){
			public void run() {
				super.run();
				Map<String, String> map = new HashMap<String, String>();
				map.put("userId", userId+"");
				map.put("token", token);
				map.put("id",smallClass.getId()+"");
				map.put("classIds", classIds);
				String json = HttpUtils.request("/addClassMicroClass.html", map);
				Log.d("jsonsenderclass", json.toString()+userId+"--"+classIds);
				if (!json.equals("")) {
					try {
						JSONObject object = new JSONObject(json);
						String status = object.getString("status");
						if (status.equals("0")) {
							homeHandler.sendEmptyMessage(0);
						}else if (status.equals("200")) {
							// The server's info string travels as message.obj, but the handler
							// reads only what.
							Message message = new Message();
							message.what=1;
							message.obj = object.getString("info");
							homeHandler.sendMessage(message);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else {
					homeHandler.sendEmptyMessage(0);
				}
			};
		}.start();
	}
	
	/**
	 * Fetches the teacher's classes on a background thread and parses them in onPostExecute on the
	 * UI thread, so teacherClasses is changed only on the UI thread.
	 */
	private class LoadClassesTask extends AsyncTask<Integer, Void, String>{

		@Override
		protected String doInBackground(Integer... params) {
			return fetchClasses(params);
		}
		@Override
		protected void onPostExecute(String s) {
			parseClasses(s);
		}
		
		protected String fetchClasses(Integer... params) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("userId", userId+"");
			map.put("token", token);
			return HttpUtils.request("/getTeatherClass.html", map);
		}
		
		protected void parseClasses(String response) {
			try {
				JSONObject object = new JSONObject(response);
				Log.d("jsonhomeclass", object.toString());
				String status = object.getString("status");
				// Only status "200" is parsed. A bad or empty response throws inside the try, is
				// logged, and leaves the list unchanged.
				if (!status.equals("0")&&status.equals("200")) {
					JSONArray jsonArray = object.getJSONArray("info");
					for (int i = 0; i < jsonArray.length(); i++) {
						ClassInfo classInfo = ClassInfo.fromJson(jsonArray.getJSONObject(i));
						teacherClasses.add(classInfo);
					}
				}
			} catch (Exception e) {
				Log.d("eeeeee", e.toString());
			}
			super.onPostExecute(response);
		}
	}
	
	/**
	 * Row views cached in the view tag so recycled rows skip findViewById.
	 */
	private class LessonItemHolder {
		private TextView time;
		private TextView info;
		private ImageView image;
		private TextView name;
		private TextView deleteView;
		private TextView sendView;
		private TextView saveView;
		private CharSequence saveLabel;
	}
	
	/**
	 * Backs the class grid in the send dialog; selectedGroups holds the checked classes and
	 * getSelectedIds turns them into the request parameter.
	 */
	class ClassChooserAdapter extends BaseAdapter{

		private List<ClassInfo> selectedGroups = new ArrayList<ClassInfo>();
		
		/**
		 * Splits a group string such as "4,7" into id-only ClassInfo entries and skips empty
		 * pieces, so an empty group gives no selection; a non-numeric piece makes parseInt throw.
		 */
		public ClassChooserAdapter(SmallClass smallClass) {
			for (String s : smallClass.getGroup().split(",")) {
				if (!s.equals("")&&s!=null) {
					ClassInfo classInfo = new ClassInfo();
					classInfo.setClassId(Integer.parseInt(s));
					selectedGroups.add(classInfo);
					Log.d("jsoninter", s+"--");
				}
			}
		}
		
		@Override
		public int getCount() {
			return teacherClasses.size();
		}

		@Override
		public Object getItem(int position) {
			return teacherClasses.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ChooserItemHolder holder;
			final ClassInfo classInfo = teacherClasses.get(position);
			if (convertView==null) {
				holder = new ChooserItemHolder();
				convertView = activity.getLayoutInflater().inflate(R.layout.activity_mysmall_choseclassitem, null);
				holder.nameView = (TextView) convertView.findViewById(R.id.class_name);
				holder.checkImage = (ImageView) convertView.findViewById(R.id.class_image);
				convertView.setTag(holder);
			}else {
				holder = (ChooserItemHolder) convertView.getTag();
			}
			
			// The check mark depends on ClassInfo's equals treating a loaded class as equal to an
			// id-only entry from the constructor.
			if (selectedGroups.contains(classInfo)) {
				holder.checkImage.setSelected(true);
			}else {
				holder.checkImage.setSelected(false);
			}
			
			// Toggles membership and the check image together, so the grid's marks and
			// selectedGroups stay in step.
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (holder.checkImage.isSelected()) {
						try {
							selectedGroups.remove(classInfo);
							holder.checkImage.setSelected(false);
						} catch (Exception e) {
							Toast.makeText(activity, "请重试！", Toast.LENGTH_SHORT).show();
						}
					}else {
						selectedGroups.add(classInfo);
						holder.checkImage.setSelected(true);
					}
				}
			});
			
			holder.nameView.setText(classInfo.getDisplayName());
			return convertView;
		}
		
		class ChooserItemHolder{
			private TextView nameView;
			private ImageView checkImage;
		}
		
		// Joins the selected class ids with commas; the "null" prefix from the first concatenation is stripped
		public String getSelectedIds(){
			String ids = null;
			// Example with ids 4, 7, 9: i=0 gives "4,", i=1 gives "4,7,", and the last gives
			// "4,7,9". With the single id 5, the last-index branch runs first, giving "null5" and
			// then "5".
			if (selectedGroups.size()>0) {
				for (int i = 0; i < selectedGroups.size(); i++) {
					if (i==selectedGroups.size()-1) {
						ids += selectedGroups.get(i).getClassId();
					}else if (i==0) {
						ids = selectedGroups.get(i).getClassId()+",";
					}else {
						ids += selectedGroups.get(i).getClassId()+",";
					}
				}
				ids = ids.replace("null", "");
			}
			return ids;
		}
	}
}
