/*
 * Shows a teacher's list of message summaries fetched from the server and sends taps on them to
 * the matching screens. onCreateView reads the session (token, userId, mobile, admin flag) from
 * the "news" shared preferences, builds the list and adapter over one shared newsList, and fires a
 * login-points request. Every onResume then runs NoticeSumTask, which reloads the session,
 * requests the summaries off the UI thread and refills newsList on the UI thread. Item taps clear
 * the row's unread count and dispatch on typeIndex through openTargetByType; one case leads
 * through a confirm dialog to checkLinkedAccounts. A server status of "0" shows a one-time dialog
 * that leads to LoginActivity.
 */
package com.gartebex.parent.jtjy_app_parent.fragment;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.ChoseIdentityActivity;
import com.gartebex.parent.jtjy_app_parent.LoginActivity;
import com.gartebex.parent.jtjy_app_parent.New_class_reportActivity;
import com.gartebex.parent.jtjy_app_parent.New_home_reportActivity;
import com.gartebex.parent.jtjy_app_parent.New_home_trendActivity;
import com.gartebex.parent.jtjy_app_parent.New_school_announceActivity;
import com.gartebex.parent.jtjy_app_parent.New_school_evaluateActivity;
import com.gartebex.parent.jtjy_app_parent.New_system_reportActivity;
import com.gartebex.parent.jtjy_app_parent.PersonScoreReportActivity;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.adapter.NewsAdapter;
import com.gartebex.parent.jtjy_app_parent.model.MessageSummary;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.StatisticsActivity;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherClassAnnounceActivity;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherSchoolAnnounceActivity;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class teacher_news_fragment extends Fragment {

	/**
	 * Holds the rows shown by adapter; the adapter is built on this same list object, so
	 * parseNoticeSum clears and refills it in place rather than replacing it.
	 */
	private List<MessageSummary> newsList;
	private ListView listView;
	private NewsAdapter adapter;
	private ImageView addButton;// 添加通知
	private PopupWindow popupWindow;
	/**
	 * Session values copied from preferences; token defaults to the literal string "null" and
	 * userId to 0 when nothing is stored, and both are sent as they are in every request.
	 */
	private String token;
	private int userId,userRole;
	private View rootView;
	/**
	 * 0 sends the add button straight to class announcements, and 1 opens a menu offering class or
	 * school announcements; any other value makes the button do nothing.
	 */
	private int administratorFlag;
	private String mobile;
	private ProgressBar progressBar;
	private Dialog tipDialog;
	/**
	 * Cleared once the other-login dialog is shown, so later notice loads with status "0" do not
	 * open another one; no shown code sets it back to true.
	 */
	private boolean isActive=true;

	@Override
	public void onDestroy() {
		super.onDestroy();
		// After this, a NoticeSumTask still running with a non-"0" status would throw on newsList
		// inside parseNoticeSum, where the exception is caught and only logged.
		if (newsList != null)
			newsList = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_news_teacher, null);
		SharedPreferences sp = getActivity().getSharedPreferences("news",
				getActivity().MODE_PRIVATE);
		File _path1 = new File(Environment.getExternalStorageDirectory(),
				"test.jpg");
		if (!_path1.exists()) {
			try {
				_path1.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		mobile=sp.getString("mobile", "");
		// Must exist before initViews, since the adapter is created over this list.
		newsList = new ArrayList<>();
		initViews();
		// Reading this after initViews works because the add button's listener reads the field
		// only when tapped.
		administratorFlag = sp.getInt("isAdministrator", 0);
		token = sp.getString("token", "null");
		userId = sp.getInt("userId", 0);
		// Runs after token and userId are loaded, since the request thread reads those fields.
		addLoginIntegral();
		listView.setAdapter(adapter);
		return rootView;
	}

	private void fetchNoticeSum() {
		// A fresh task is made on each call because an AsyncTask instance can be executed only
		// once.
		NoticeSumTask task = new NoticeSumTask();
		task.execute();
	}

	private void initViews() {
		listView = (ListView) rootView.findViewById(R.id.news_list);
		adapter = new NewsAdapter(newsList, getActivity());
		addButton = (ImageView) rootView.findViewById(R.id.add);
		progressBar=(ProgressBar)rootView.findViewById(R.id.progessbar);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (administratorFlag == 0) {
					Intent intent = new Intent(getActivity(),
							TeacherClassAnnounceActivity.class);
					startActivity(intent);
				} else if (administratorFlag == 1) {
					showSendTypeMenu();
				}
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping a row zeroes its unread count and refreshes the adapter, then opens the
				// screen for its typeIndex; the zeroed count lives only in newsList and is
				// replaced on the next reload.
				MessageSummary summary = newsList.get(position);
				if (newsList.size() > 0) {
					if (summary.count > 0) {
						newsList.get(position).count = 0;
						adapter.notifyDataSetChanged();
					}
				}
				if (newsList.size() > 0)
					openTargetByType(newsList.get(position).typeIndex,
							newsList.get(position).messageType);
			}

		});
	}

	/**
	 * Shown only when administratorFlag is 1; builds a popup with two choices anchored under the
	 * add button, and each choice dismisses the popup before starting its activity.
	 */
	public void showSendTypeMenu() {
		popupWindow = new PopupWindow(getActivity());
		// 生成一个PopupWindow的布局
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		View itemView = getActivity().getLayoutInflater().inflate(
				R.layout.teacher_news_sendtype, null);
		LinearLayout class_announce = (LinearLayout) itemView
				.findViewById(R.id.class_announce);
		LinearLayout school_announce = (LinearLayout) itemView
				.findViewById(R.id.school_announce);
		class_announce.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				startActivity(new Intent(getActivity(),
						TeacherClassAnnounceActivity.class));
			}
		});
		school_announce.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				startActivity(new Intent(getActivity(),
						TeacherSchoolAnnounceActivity.class));
			}
		});

		popupWindow.setContentView(itemView);
		// setWidth和setHeight为指定popupwindow宽度和高度,参数也可用pixels
		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.showAsDropDown(addButton);
	}

	/**
	 * Fire-and-forget: the request runs on its own thread and its response is not read, so a
	 * failure has no effect on this screen.
	 */
	private void addLoginIntegral(){
		new Thread(){
			@Override
			public void run() {
				super.run();
				Map<String,String> params=new HashMap<>();
				params.put("userId",userId+"");
				params.put("token",token);
				HttpUtils.request("/addIntegralForLogin.html",params);
			}
		}.start();
	}

	/**
	 * Maps a summary's typeIndex to a screen: 1 to 5, 7 and 9 open fixed activities, 8 asks to
	 * switch to a linked account, and 10 opens StatisticsActivity with messageType as the "type"
	 * extra, so typeIndex 10 with messageType "2" starts it with type="2". A value of 6, or any
	 * other unlisted value, does nothing.
	 */
	public void openTargetByType(int type, String messageType) {
		switch (type) {
		case 1:
			Intent it = new Intent(getActivity(), New_system_reportActivity.class);
			getActivity().startActivity(it);
			break;
		case 2:
			Intent it1 = new Intent(getActivity(), New_home_trendActivity.class);
			getActivity().startActivity(it1);
			break;
		case 3:
			Intent it2 = new Intent(getActivity(),
					New_school_announceActivity.class);
			getActivity().startActivity(it2);
			break;
		case 4:
			Intent it3 = new Intent(getActivity(), New_class_reportActivity.class);
			getActivity().startActivity(it3);
			break;
		case 5:
			Intent it4 = new Intent(getActivity(),
					PersonScoreReportActivity.class);
			getActivity().startActivity(it4);
			break;
		case 7:
			Intent it6 = new Intent(getActivity(),
					New_school_evaluateActivity.class);
			getActivity().startActivity(it6);
			break;
		case 8:
			showBindAccountDialog();
			break;
		case 9:
			Intent it7 = new Intent(getActivity(), New_home_reportActivity.class);
			getActivity().startActivity(it7);
			break;
		case 10:
			Intent intent=new Intent(getActivity(), StatisticsActivity.class);
			intent.putExtra("type",messageType);
			getActivity().startActivity(intent);
			break;
		default:
			break;
		}
	}


	/**
	 * Confirm dialog; only the OK button continues to checkLinkedAccounts, and tapping outside
	 * does not close it.
	 */
	public void showBindAccountDialog() {
		View view = getActivity().getLayoutInflater().inflate(
				R.layout.recover_dialog, null);
		final Dialog dialog = new Dialog(getActivity(), R.style.MyDialogStyle);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		TextView content = (TextView) view.findViewById(R.id.content);
		TextView content_t = (TextView) view.findViewById(R.id.content_t);
		content_t.setVisibility(View.GONE);
		content.setText("确定选择关联账户");
		TextView cancel = (TextView) view.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView ok = (TextView) view.findViewById(R.id.sure);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				checkLinkedAccounts();
			}
		});

	}

	/**
	 * Called from parseNoticeSum when the server returns status "0"; tapping anywhere on the
	 * dialog content starts LoginActivity.
	 */
	public void showOtherLoginDialog() {
        isActive=false;
		View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_tishi, null);
		tipDialog = new Dialog(getActivity(), R.style.MyDialogStyle);
		tipDialog.setContentView(contentView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		tipDialog.setCanceledOnTouchOutside(false);//外部不可点击
		WindowManager.LayoutParams params = tipDialog.getWindow().getAttributes();
		tipDialog.getWindow().setGravity(Gravity.CENTER);
		params.width = LinearLayout.LayoutParams.MATCH_PARENT;
		params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		tipDialog.onWindowAttributesChanged(params);
		tipDialog.show();
		TextView bodyView=(TextView)contentView.findViewById(R.id.dialog_body);
		bodyView.setText("您的账户已在别地登录，点击此消息去登录");
		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Returns the literal string "null" rather than null when the key is absent, matching how
	 * token is read.
	 */
	public String getNewsPref(String key) {
		SharedPreferences prefs = getActivity().getSharedPreferences("news",
				getActivity().MODE_PRIVATE);
		return prefs.getString(key, "null");

	}

	public void putNewsPref(String key, int value) {
		SharedPreferences.Editor prefs = getActivity().getSharedPreferences(
				"news", getActivity().MODE_PRIVATE).edit();
		prefs.putInt(key, value);
		// commit writes synchronously on the calling thread.
		prefs.commit();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads summaries every time the fragment resumes, including right after onCreateView,
		// so counts are refreshed when returning from an opened screen.
		fetchNoticeSum();
	}

	public void checkLinkedAccounts() {
		// Created on the calling thread, which is the UI thread when reached from the dialog
		// button, so handleMessage can show toasts and start activities; getActivity is checked
		// because the fragment may be detached by the time the reply arrives.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 0) {
					if (getActivity() != null)
						Toast.makeText(getActivity(), "您还没有关联其他账号", Toast.LENGTH_SHORT).show();
				} else if (msg.what == 1) {
					try {
						JSONArray array = (JSONArray) msg.obj;
						// A single entry is treated as having no other linked account; with two or
						// more entries the user picks one in ChoseIdentityActivity, which receives
						// only the mobile number.
						if (array.length() == 1) {
							if (getActivity() != null)
								Toast.makeText(getActivity(), "您还没有关联其他账号", Toast.LENGTH_SHORT).show();
						} else {
							List<String> users = new ArrayList<>();
							for (int i = 0; i < array.length(); i++) {
								JSONObject obj = (JSONObject) array.get(i);
								users.add(obj.toString());
							}
							Intent intent = new Intent(getActivity(), ChoseIdentityActivity.class);
							intent.putExtra("mobile",mobile);
							startActivity(intent);
						}

					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}

			}
		};

		Thread thread = new Thread() {
			@Override
			public void run() {
				super.run();
				// Reads mobile again from preferences instead of the field, so it uses whatever is
				// stored at call time; token and userId come from the fields last refreshed by
				// requestNoticeSum.
				SharedPreferences sp = getActivity().getSharedPreferences(
						"news", getActivity().MODE_PRIVATE);
				String mobile = sp.getString("mobile", "");

				Map<String, String> params = new HashMap<>();
				params.put("mobile", mobile);
				params.put("token", token);
				params.put("userId", userId + "");
				String resultInfo = HttpUtils.request("/getUsers.html", params);
				Log.d("json,getidentity", resultInfo);
				// An empty response sends no message, so the user sees nothing.
				if (!resultInfo.equals("")) {
					try {
						JSONObject resultObject = new JSONObject(resultInfo);
						String status = (String) resultObject.get("status");
						// Status must be the string "200"; any other status yields message 0 and
						// the no-linked-account toast, whatever the server put in info.
						if (status.equals("200")) {
							JSONArray users = (JSONArray) resultObject
									.get("info");
							Message message = new Message();
							message.what = 1;
							message.obj = users;
							handler.sendMessage(message);
						} else {
							Message message = new Message();
							message.what = 0;
							message.obj = resultObject.opt("info");
							handler.sendMessage(message);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					}

				}

			}
		};
		thread.start();
	}

	/**
	 * Loads notice summaries: requestNoticeSum makes the HTTP call in doInBackground, and
	 * parseNoticeSum runs from onPostExecute on the UI thread.
	 */
	private class NoticeSumTask extends AsyncTask<Integer, Void, String> {
		/**
		 * Created with the task on the UI thread, since fetchNoticeSum is called from onResume;
		 * message 1 reveals the list and refreshes the adapter, and message 0 hides the list and
		 * shows the progress bar.
		 */
		Handler uiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					listView.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
				}
				if (msg.what == 0) {
					listView.setVisibility(View.GONE);
					progressBar.setVisibility(View.VISIBLE);
				}
			}
		};

		@Override
		protected String doInBackground(Integer... students) {
			return requestNoticeSum(students);
		}

		@Override
		protected void onPostExecute(String result) {
			parseNoticeSum(result);
		}

		/**
		 * Runs on the background thread and overwrites the token and userId fields that other
		 * methods later read.
		 */
		protected String requestNoticeSum(Integer... params) {
			SharedPreferences sp = getActivity().getSharedPreferences("news",
					getActivity().MODE_PRIVATE);
			// Read again on every load: checkLinkedAccounts reads whatever was last stored here.
			token = sp.getString("token", "null");
			userId = sp.getInt("userId", 0);

			Map<String, String> values = new HashMap<>();
			values.put("userId", userId + "");
			values.put("token", token);
			String url = "/getNoticeSum.html";
			String resultInfo = HttpUtils.request(url, values);
			return resultInfo;
		}

		protected void parseNoticeSum(String results) {
			try {
				JSONObject jsonResult = new JSONObject(results);

				Log.d("json,get new_news", jsonResult.toString());
				String status = jsonResult.getString("status");
				// Status "0" is taken as the session having moved to another login; any other
				// status, not only a success code, is parsed as a list.
				if (status.equals("0")) {
					if (isActive)
						showOtherLoginDialog();
				} else {
					JSONArray jArray = jsonResult.getJSONArray("info");
					// Cleared before parsing, so an entry that fails partway through leaves
					// newsList partly filled and the adapter not notified.
					newsList.clear();
					if (jArray.length() > 0) {
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject summaryJSON = (JSONObject) jArray.get(i);
							MessageSummary summary = MessageSummary
									.fromJson(summaryJSON);
							newsList.add(summary);
						}
						// Both branches send 1, so an empty info array hides the progress bar and
						// shows an empty list.
						uiHandler.sendEmptyMessage(1);
					}else{
						uiHandler.sendEmptyMessage(1);
					}
				}
			} catch (Exception e) {
				// A null or malformed result, or a missing status or info key, lands here and is
				// only logged, leaving the list visibility and progress bar as they were.
				Log.d("eeeeee", e.toString());
			}
			super.onPostExecute(results);
		}

	}

}
