/*
 * Lets a teacher pick students of one class and give them an encouragement, a criticism or a
 * free-form evaluation. onCreate reads the class id and starts LoadStudentsTask behind a progress
 * dialog. dataHandler then groups the parsed students by the pinyin initial of their names,
 * installs the adapter, and wires the write and cancel buttons that enter and leave
 * multi-evaluation mode. The good and bad buttons read the adapter's selection and confirm in a
 * dialog. submitEvaluation then joins the ids into studentIds for SubmitEvaluateTask, while the
 * free button passes the joined ids to EvaluateFreeActivity. Typing in the search box swaps in an
 * adapter over filtered groups.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.adapter.TeacherEvaluateClassAdapter;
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

public class TeacherEvaluateActivity extends Activity implements
		View.OnClickListener {
	private LinearLayout contentLayout;
	private LinearLayout searchContainer;
	private RelativeLayout searchRelLayout;
	private EditText searchEdit;

	private TeacherEvaluateClassAdapter adapter;
	/**
	 * Rebuilt on every filter call. It holds new SchoolGroup wrappers around the same School
	 * objects as groups, so a check mark set in either view is seen by both.
	 */
	private List<SchoolGroup> filteredGroups = new ArrayList<SchoolGroup>();
	private PinyinConverter pinyinConverter = new PinyinConverter();
	private List<School> students;
	private String content;
	private List<School> selectedStudents;
	/**
	 * Comma-joined ids written by the free button and by submitEvaluation and read by
	 * SubmitEvaluateTask. It must be written before the task runs, and each write replaces the
	 * previous value.
	 */
	private String studentIds;
	private List<SchoolGroup> groups;
	private ListView studentListView;
	private List<String> nameList;
	private int classId;
	private ProgressDialog progressDialog;
	private TextView backButton;
	private TextView writeButton;
	private LinearLayout evaluateLayout;
	private TextView cancelButton;
	private LinearLayout classEvaluateLayout;
	private LinearLayout badLayout;
	private LinearLayout goodLayout;
	private LinearLayout freeLayout;
	private LinearLayout multLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_teacher_evaluate);
		Intent intent = getIntent();
		// Defaults to 0 when the caller passes no "id" extra.
		classId = intent.getIntExtra("id", 0);
		progressDialog = new ProgressDialog(this);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage("正在加载,请稍等...");
		initData();
		bindViews();
	}

	private void initData() {
		students = new ArrayList<School>();
		groups = new ArrayList<SchoolGroup>();
		// Grouping an empty list yields an empty list, so selectAll, deselectAll and
		// filterStudents find nothing until dataHandler regroups the loaded students.
		groups = groupByInitial(students);
		nameList = new ArrayList<String>();
		selectedStudents = new ArrayList<School>();
		// The reply is delivered on the main thread only after onCreate returns, so the views
		// found in bindViews are already set when handleStudents runs.
		new LoadStudentsTask().execute();
		progressDialog.show();
	}

	private void bindViews() {

		backButton = (TextView) findViewById(R.id.go_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TeacherEvaluateActivity.this.finish();
			}
		});
		searchEdit = (EditText) findViewById(R.id.news_search);
		searchEdit.setOnClickListener(this);
		searchRelLayout = (RelativeLayout) findViewById(R.id.search_rel);
		searchRelLayout.setOnClickListener(this);
		contentLayout = (LinearLayout) findViewById(R.id.ll);
		searchContainer = (LinearLayout) findViewById(R.id.search_ll);
		studentListView = (ListView) findViewById(R.id.student_lv);
		writeButton = (TextView) findViewById(R.id.write);
		evaluateLayout = (LinearLayout) findViewById(R.id.evaluatell);
		cancelButton = (TextView) findViewById(R.id.cancel);
		classEvaluateLayout = (LinearLayout) findViewById(R.id.class_evaluate);
		badLayout = (LinearLayout) findViewById(R.id.mult_evaluate_bad);
		goodLayout = (LinearLayout) findViewById(R.id.mult_evaluate_good);
		freeLayout = (LinearLayout) findViewById(R.id.mult_evaluate_free);
		multLayout = (LinearLayout) findViewById(R.id.mult_evaluate);
		classEvaluateLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TeacherEvaluateActivity.this,
						TeacherEvaluateClassRankActivity.class);
				intent.putExtra("classId", classId);
				TeacherEvaluateActivity.this.startActivity(intent);
			}
		});
		badLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The adapter is assigned only in dataHandler or filterStudents, so these
				// listeners expect the student list to have loaded. A bad evaluation is sent as
				// status 0 with score -1.
				selectedStudents = adapter.getSelectedSchools();
				checkAndEvaluate(0, -1);
			}
		});
		goodLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectedStudents = adapter.getSelectedSchools();
				// A good evaluation is sent as status 1 with score 1.
				checkAndEvaluate(1, 1);
			}
		});
		freeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectedStudents = adapter.getSelectedSchools();
				if (selectedStudents.size() == 0) {
					Toast.makeText(TeacherEvaluateActivity.this, "您还没有选择学生",
							Toast.LENGTH_SHORT).show();
				} else {

					// Joins the ids in selection order; for example, ids 4 and 9 become "4,9",
					// passed under the "studentId" extra.
					for (int i = 0; i < selectedStudents.size(); i++) {
						School student = selectedStudents.get(i);

						if (i == 0) {
							studentIds = student.getId() + "";
						} else {
							studentIds = studentIds + "," + student.getId();
						}
					}
					Intent intent = new Intent(TeacherEvaluateActivity.this,
							EvaluateFreeActivity.class);
					intent.putExtra("studentId", studentIds);
					TeacherEvaluateActivity.this.startActivity(intent);
				}
			}
		});
	}

	/**
	 * Walks the full grouped list, not filteredGroups. Because both share School objects, filtered
	 * rows are checked too, and the current adapter is notified.
	 */
	private void selectAll() {
		for (int i = 0; i < groups.size(); i++) {
			SchoolGroup group = groups.get(i);
			for (int j = 0; j < group.schools.size(); j++) {
				School student = group.schools.get(j);
				student.setCheck(true);
			}
		}
		adapter.notifyDataSetChanged();
	}

	private void deselectAll() {
		// Also empties selectedStudents. selectAll leaves that list alone, since each evaluate
		// button refills it from the adapter before use.
		selectedStudents.clear();
		for (int i = 0; i < groups.size(); i++) {
			SchoolGroup group = groups.get(i);
			for (int j = 0; j < group.schools.size(); j++) {
				School student = group.schools.get(j);
				student.setCheck(false);
			}
		}
		adapter.notifyDataSetChanged();
	}

	private void checkAndEvaluate(int status, int score) {
		// Only shows the no-selection toast; the message code is not read.
		Handler handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				Toast.makeText(TeacherEvaluateActivity.this, "您还没有选择学生",
						Toast.LENGTH_SHORT).show();
			};
		};
		if (selectedStudents.size() == 0) {
			handler.sendEmptyMessage(1);
		} else {
			showEvaluateDialog(status, score);
		}
	}

	public void showEvaluateDialog(final int status, final int score) {
		LayoutInflater layoutInflater = getLayoutInflater();
		View dialogView = layoutInflater.inflate(
				R.layout.teacher_evaluate_dialog, null);
		final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
		dialog.setContentView(dialogView);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		TextView cancelButton = (TextView) dialogView.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView sureButton = (TextView) dialogView.findViewById(R.id.sure);
		sureButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// status and score are captured from the call. selectedStudents is read at click
				// time and was filled by the button press that opened this dialog.
				submitEvaluation(selectedStudents, status, score);
			}
		});
	}

	public void enableSearch() {
		contentLayout.setVisibility(View.GONE);
		searchContainer.setVisibility(View.VISIBLE);

		searchEdit.setFocusable(true);
		searchEdit.setFocusableInTouchMode(true);
		searchEdit.requestFocus();

		// Each text change reruns filterStudents with the whole current text.
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				filterStudents(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	public void filterStudents(String str) {
		filteredGroups.clear();

		List<School> getStudents;
		List<School> setStudents;

		String targetName;

		for (SchoolGroup group : groups) {
			setStudents = new ArrayList<School>();
			SchoolGroup gotGroup = new SchoolGroup(group.name, setStudents);
			getStudents = group.schools;

			for (School student : getStudents) {
				targetName = student.getName();
				// A student is kept if the name contains the text, or if the group initial equals
				// the text as typed or uppercased. For example, "z" keeps every student under "Z"
				// plus any name containing "z". Empty text matches every name, restoring all
				// groups.
				if (targetName.contains(str) || group.name.equals(str)
						|| group.name.equals(str.toUpperCase())) {
					setStudents.add(student);
				} else {
					continue;
				}
			}
			// Groups with no match are dropped; the remaining groups keep their order from groups.
			if (setStudents.size() > 0) {
				filteredGroups.add(gotGroup);
			} else {
				continue;
			}
		}

		// A fresh adapter is installed on every change, so later selection reads come from the
		// filtered view.
		adapter = new TeacherEvaluateClassAdapter(filteredGroups, this);
		studentListView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_rel:
			enableSearch();
			break;

		case R.id.news_search:
			enableSearch();
			break;
		}
	}

	private class LoadStudentsTask extends
			AsyncTask<Integer, Void, String> {

		@Override
		protected String doInBackground(Integer... params) {
			String result = requestStudents(params);

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			handleStudents(result);
		}

		protected String requestStudents(Integer... params) {
			String jsonData = null;

			SharedPreferences getUserInfoSp = getSharedPreferences("news",
					Context.MODE_PRIVATE);
			String token = "";
			int userId;
			token = getUserInfoSp.getString("token", "null");
			userId = getUserInfoSp.getInt("userId", 0);

			Map<String, String> studentsMap = new HashMap<String, String>();
			studentsMap.put("userId", userId + "");
			studentsMap.put("token", token);
			studentsMap.put("classId", classId + "");
			jsonData = HttpUtils.request("/getStudentsForEva.html", studentsMap);
			Log.d("json,studentlist", jsonData);
			return jsonData;
		}

		protected void handleStudents(String jsonData) {
			try {
				JSONObject json = new JSONObject(jsonData);
				String status = json.getString("status");
				// "0" shows the server's message and "200" parses the list. For any other status,
				// neither branch runs and the progress dialog stays up.
				if (status.equals("0")) {
					progressDialog.dismiss();
					Toast.makeText(TeacherEvaluateActivity.this,
							(String) json.get("info"), Toast.LENGTH_SHORT)
							.show();
				} else if (status.equals("200")) {
					JSONArray tempArray = json.getJSONArray("info");
					if (tempArray.length() > 0) {
						for (int i = 0; i < tempArray.length(); i++) {
							JSONObject studentObject = tempArray
									.getJSONObject(i);
							School student = new School();
							String name, portrait;
							int studentId;
							// Each entry needs name, headImgUrl and id. A missing field throws
							// into the catch, which dismisses the dialog. Entries already parsed
							// stay in students but are not displayed, because dataHandler is never
							// messaged.
							name = studentObject.getString("name");
							portrait = studentObject.getString("headImgUrl");
							studentId = studentObject.getInt("id");

							student.setName(name);
							student.setImage(portrait);
							student.setId(studentId);
							students.add(student);
						}
						progressDialog.dismiss();
						Message msg = new Message();
						// dataHandler regroups from the students field; msg.obj is not read there.
						msg.obj = students;
						msg.what = 1;
						dataHandler.sendMessage(msg);
					} else {
						progressDialog.dismiss();
						Toast.makeText(TeacherEvaluateActivity.this, "暂无数据！",
								Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				progressDialog.dismiss();
				Log.d("eeeeee", e.toString());
			}
			super.onPostExecute(jsonData);
		}
	}

	/**
	 * Created as a field initializer while the activity is constructed on the main thread, so
	 * handleMessage runs there and may touch views.
	 */
	private Handler dataHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				groups = groupByInitial(students);
				adapter = new TeacherEvaluateClassAdapter(groups,
						TeacherEvaluateActivity.this);
				studentListView.setAdapter(adapter);
				// The write and cancel buttons receive listeners only here, after the data has
				// loaded. Write enters multi-evaluation mode: it hides the class ranking entry,
				// shows the bad/good/free actions and checks every student. Cancel reverses this
				// and unchecks them all.
				writeButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						cancelButton.setVisibility(View.VISIBLE);
						writeButton.setVisibility(View.GONE);
						multLayout.setVisibility(View.VISIBLE);
						classEvaluateLayout.setVisibility(View.GONE);
						selectAll();
					}
				});
				cancelButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						cancelButton.setVisibility(View.GONE);
						writeButton.setVisibility(View.VISIBLE);
						multLayout.setVisibility(View.GONE);
						classEvaluateLayout.setVisibility(View.VISIBLE);
						deselectAll();
					}
				});
			}
		}

	};

	/**
	 * Each student is keyed by the uppercased first letter of the pinyin of the first character of
	 * the name. For example, "张三" gives "zhang", so the key is "Z", and "Amy" gives "A". Every
	 * name needs at least one character for charAt(0). HashMap order is arbitrary, so the groups
	 * are sorted afterwards.
	 */
	public List<SchoolGroup> groupByInitial(List<School> students) {
		Map<String, SchoolGroup> groups = new HashMap<String, SchoolGroup>();
		List<SchoolGroup> listGroups = new ArrayList<SchoolGroup>();
		for (School student : students) {
			String firstWordPinyin = pinyinConverter.getPinyin(student
					.getName().charAt(0));
			String firstLetter = firstWordPinyin.substring(0, 1).toUpperCase();
			if (groups.containsKey(firstLetter)) {
				groups.get(firstLetter).schools.add(student);
			} else {
				List<School> listStudents = new ArrayList<School>();
				listStudents.add(student);
				groups.put(firstLetter, new SchoolGroup(firstLetter,
						listStudents));
			}
		}

		for (SchoolGroup group : groups.values()) {
			listGroups.add(group);
		}

		// swap the contents of every pair out of order, giving ascending initials
		for (int i = 0; i < listGroups.size(); i++) {
			SchoolGroup tempGroup;
			for (int j = 0; j < listGroups.size(); j++) {
				if (listGroups.get(i).name.charAt(0) < listGroups.get(j).name
						.charAt(0)) {
					// Contents are swapped rather than list positions, so the group objects stay
					// in place. Trace with initials Z, A, L: at i=1, A<Z swaps to A, Z, L; at i=2,
					// L<Z swaps to A, L, Z.
					tempGroup = new SchoolGroup(listGroups.get(i).name,
							listGroups.get(i).schools);
					listGroups.get(i).name = listGroups.get(j).name;
					listGroups.get(i).schools = listGroups.get(j).schools;
					listGroups.get(j).name = tempGroup.name;
					listGroups.get(j).schools = tempGroup.schools;
				}
			}
		}
		return listGroups;
	}

	public class PinyinConverter {
		public String getPinyin(char ch) {
			// Without tones, a reading comes back as plain letters such as "zhang", so its first
			// character is a letter.
			HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
			defaultFormat.setToneType(net.sourceforge.pinyin4j.format.HanyuPinyinToneType.WITHOUT_TONE);

			String[] pinyin = null;
			try {
				// characters outside the CJK unified ideographs range are returned as is
				if (ch < '\u4e00' || ch > '\u9fa5') {
					return ch + "";
				}
				pinyin = PinyinHelper.toHanyuPinyinStringArray(ch, defaultFormat);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}
			// A null result, from an unsupported character or a format exception, falls back to
			// the character itself. For a character with several readings, the first one is used.
			return pinyin == null ? ch + "" : pinyin[0];
		}
	}

	public void submitEvaluation(List<School> selectedStudents, int status,
			int score) {
		String names = null;
		// Callers reach here only with a non-empty selection, so the loop always sets studentIds
		// before the task reads it; for example, ids 3, 7 and 9 give "3,7,9".
		for (int i = 0; i < selectedStudents.size(); i++) {
			School student = selectedStudents.get(i);
			if (i == 0) {
				names = student.getName();
				studentIds = student.getId() + "";
			} else {
				names += "," + student.getName();
				studentIds += "," + student.getId();
			}
		}
		// status and score arrive in requestSubmit as params[0] and params[1].
		new SubmitEvaluateTask().execute(status, score);
	}

	private class SubmitEvaluateTask extends AsyncTask<Integer, Void, String> {

		@Override
		protected String doInBackground(Integer... params) {
			String result = requestSubmit(params);

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			handleSubmitResult(result);
		}

		protected String requestSubmit(Integer... params) {
			String jsonData = null;
			int status = params[0];
			int score = params[1];

			SharedPreferences getUserInfoSp = getSharedPreferences("news",
					Context.MODE_PRIVATE);
			String token = "";
			int userId;
			token = getUserInfoSp.getString("token", "null");
			userId = getUserInfoSp.getInt("userId", 0);

			Map<String, String> bodyMap = new HashMap<String, String>();
			bodyMap.put("userId", userId + "");
			bodyMap.put("token", token);
			bodyMap.put("status", status + "");
			bodyMap.put("studentId", studentIds + "");
			// Status 1 and status 0 send a fixed content text. Any other status sends the content
			// field plus score, but the callers shown here pass only 0 or 1, so score is not sent.
			if (status == 1) {
				bodyMap.put("content", "给了一个鼓励");
			} else if (status == 0) {
				bodyMap.put("content", "给了一个批评");
			} else {
				bodyMap.put("content", content);
				bodyMap.put("score", score + "");
			}
			jsonData = HttpUtils.request("/addEvaForStudent.html", bodyMap);
			Log.d("json,studentevaluate", jsonData + "--" + studentIds);
			return jsonData;
		}

		protected void handleSubmitResult(String jsonData) {
			String status;
			try {
				JSONObject json = new JSONObject(jsonData);

				status = json.getString("status");

				// Both known statuses show the server's info text. Any other status shows nothing,
				// and a parse failure shows the evaluation-failed toast.
				if (status.equals("0")) {
					Toast.makeText(TeacherEvaluateActivity.this,
							(String) json.get("info"), Toast.LENGTH_SHORT)
							.show();
				} else if (status.equals("200")) {
					Toast.makeText(TeacherEvaluateActivity.this,
							(String) json.get("info"), Toast.LENGTH_SHORT)
							.show();
				}
			} catch (Exception e) {
				Log.d("eeeeee", e.toString());
				Toast.makeText(TeacherEvaluateActivity.this, "评价失败",
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(jsonData);
		}
	}

}
