/*
 * Builds a two-level evaluation list: each SchoolGroup row shows its name above a nested
 * HomeListView of students. Each student row offers praise, criticism, free evaluation and
 * history. In check mode it shows only a checkbox, which adds the student to the shared
 * selectedSchools list or removes it. Praise and criticism each pass through a confirmation
 * dialog. After confirming, the tip dialog appears, the button is marked selected, and
 * EvaluateSubmitTask posts the evaluation in the background. The task then shows the server's
 * reply in a Toast and dismisses the tip dialog. The dialog field links showTipDialog to the
 * task's response handling, so it must be set before the task finishes.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.MyView.HomeListView;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.School;
import com.gartebex.parent.jtjy_app_parent.model.SchoolGroup;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.EvaluateFreeActivity;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherEvaluaterHistoryActivity;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 *   学生评价班级
 */
public class TeacherEvaluateClassAdapter extends BaseAdapter {
	private Activity activity;
	private List<SchoolGroup> evaluateItems;
	/**
	 * Shared by all nested adapters, so selections survive rebinding and span every group.
	 * contains and remove match entries through School.equals.
	 */
	private List<School> selectedSchools = new ArrayList<>();
	public TeacherEvaluateClassAdapter(List<SchoolGroup> evaluateItems,Activity activity){
	 this.evaluateItems = evaluateItems;
	 this.activity = activity;
	}
	@Override
	public int getCount() {
		return evaluateItems.size();
	}
	@Override
	public Object getItem(int position) {
		return evaluateItems.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		final SchoolGroup schoolGroup = evaluateItems.get(position);
		ClassHolder holder;
		if (view == null) {
			holder = new ClassHolder();
            view = activity.getLayoutInflater().inflate(R.layout.teacher_evaluateclass_item, null);
			holder.titleView = (TextView) view.findViewById(R.id.text);
			holder.studentList=(HomeListView) view.findViewById(R.id.item_lv);
			view.setTag(holder);
		} else {
			holder = (ClassHolder) view.getTag();
		}
        holder.titleView.setText(schoolGroup.name);
		// A new nested adapter per bind, because a recycled row may have shown another group.
		holder.studentList.setAdapter(new StudentListAdapter(schoolGroup.schools));
		return view;
	}
	static class ClassHolder {
		private TextView titleView;
		private HomeListView studentList;
	}
	class StudentHolder{
		private TextView nameView;
		private ImageView addButton;
		private RelativeLayout historyLayout;
		private ImageView praiseButton;
		private ImageView criticizeButton;
		private ImageView checkBox;
		private LinearLayout classLayout;
	}
	/**
	 * Non-static inner class so it can reach selectedSchools, activity and showEvaluateDialog of
	 * the outer adapter.
	 */
	private class StudentListAdapter extends BaseAdapter{
		private List<School> students;
		public StudentListAdapter(List<School> students){
			this.students = students;
		}
		@Override
		public int getCount() {
			return students.size();
		}
		@Override
		public Object getItem(int position) {
			return students.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View view, ViewGroup parent) {
          final School student = students.get(position);
			final StudentHolder holder;
			if(view==null){
				holder = new StudentHolder();
				view = activity.getLayoutInflater().inflate(R.layout.teacher_class_item_item,null);
                holder.checkBox = (ImageView) view.findViewById(R.id.checkbox);
				holder.addButton = (ImageView) view.findViewById(R.id.evaluate_add);
				holder.praiseButton = (ImageView) view.findViewById(R.id.evaluate_good);
				holder.criticizeButton = (ImageView) view.findViewById(R.id.evaluate_bad);
				holder.nameView = (TextView) view.findViewById(R.id.student_name);
				holder.historyLayout = (RelativeLayout) view.findViewById(R.id.rl);
				holder.classLayout = (LinearLayout) view.findViewById(R.id.ll);
				view.setTag(holder);
			}else {
				holder = (StudentHolder) view.getTag();
			}
		   holder.nameView.setText(student.getName());
			// Clearing both marks on each bind keeps a recycled row from showing the previous
			// student's state. A confirmed mark is therefore lost once the row is rebound.
			holder.praiseButton.setSelected(false);
			holder.criticizeButton.setSelected(false);
			holder.checkBox = (ImageView) view.findViewById(R.id.checkbox);
			// The checkbox state comes from selectedSchools rather than from the view, so recycled
			// rows reflect the student they now show.
			if(selectedSchools.contains(student)){
				holder.checkBox.setSelected(true);
			}else {
				holder.checkBox.setSelected(false);
			}

			// isCheck switches the row between selection mode (checkbox only) and evaluation mode
			// (action buttons).
			if(student.isCheck()){
				holder.classLayout.setVisibility(View.GONE);
				holder.checkBox.setVisibility(View.VISIBLE);
			}else {
				holder.classLayout.setVisibility(View.VISIBLE);
				holder.checkBox.setVisibility(View.GONE);
			}

			holder.praiseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A selected button ignores taps. This stops a second submission for the same
					// binding while or after a request runs.
					if(!holder.praiseButton.isSelected()){
						// Status 1 is praise. The score 1 is passed along but is sent only for
						// statuses other than 0 and 1.
						showEvaluateDialog(student,1,1,holder);
					}
				}
			});
			holder.criticizeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!holder.criticizeButton.isSelected()){
						// Status 0 is criticism.
						showEvaluateDialog(student,0,1,holder);
					}
				}
			});
			holder.addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity,EvaluateFreeActivity.class);
					// The free evaluation screen gets the id as a String. The history screen below
					// gets getId() unchanged under the same "studentId" key, so each receiver must
					// read it with the matching type.
					intent.putExtra("studentId",student.getId()+"");
					activity.startActivity(intent);
				}
			});
			holder.historyLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity,TeacherEvaluaterHistoryActivity.class);
					intent.putExtra("studentId",student.getId());
					activity.startActivity(intent);
				}
			});
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Keeps the view's selected state and the student's membership in
					// selectedSchools in step.
					if(holder.checkBox.isSelected()){
						holder.checkBox.setSelected(false);
						selectedSchools.remove(student);
					}else {
						holder.checkBox.setSelected(true);
						selectedSchools.add(student);
					}
				}
			});
			return view;
		}
	}
	/**
	 * Set by showTipDialog and dismissed by EvaluateSubmitTask.handleResponse.
	 */
	private Dialog dialog;
	public void showTipDialog() {
		View view = activity.getLayoutInflater().inflate(
				R.layout.dialog_tishi, null);

		dialog = new Dialog(activity, R.style.MyDialogStyle);
		dialog.setContentView(view, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		dialog.setCanceledOnTouchOutside(false);
		android.view.WindowManager.LayoutParams params = dialog.getWindow()
				.getAttributes();
		dialog.getWindow().setGravity(Gravity.CENTER);
		params.width = LinearLayout.LayoutParams.MATCH_PARENT;
		params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		dialog.onWindowAttributesChanged(params);
		dialog.show();

		TextView bodyView = (TextView) view.findViewById(R.id.dialog_body);
	}
	/**
	 * Raw AsyncTask. Its params are status, score and student id, in that order, and its result is
	 * the response string. button is the view marked selected for this request; it is cleared
	 * again if the response cannot be handled.
	 */
	private class EvaluateSubmitTask extends AsyncTask{
		private ImageView button;

		EvaluateSubmitTask(ImageView button){
			this.button = button;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// The cast holds because showEvaluateDialog passes an Integer[]. That array is itself
			// an Object[], so varargs hands it over unwrapped.
			return requestEvaluate((Integer[])params);
		}

		@Override
		protected void onPostExecute(Object o) {
			handleResponse((String)o);
		}

		protected String requestEvaluate(Integer...params){
			// Order matches the array built in showEvaluateDialog.
			int status = params[0];
			int score = params[1];
			int studentId = params[2];
			// Credentials come from the "news" preferences file. If they are absent, token falls
			// back to the text "null" and userId to 0.
			SharedPreferences sp = activity.getSharedPreferences("news", activity.MODE_PRIVATE);
			String token = sp.getString("token", "null");
			int userId = sp.getInt("userId", 0);
			Map<String,String> m = new HashMap<>();
			m.put("userId",userId+"");
			m.put("token",token);
			m.put("status",status+"");
			m.put("studentId",studentId+"");
			//1：表扬 0：批评 其他：自由点评
			if(status==1){
				m.put("content","给了一个鼓励");
			}else if(status==0) {
				m.put("content","给了一个批评");
			}else {
				m.put("content","");
				m.put("score",score+"");
			}
			// Runs from doInBackground, so the request is made off the UI thread.
			String result = HttpUtils.request("/addEvaForStudent.html", m);
			Log.d("json,studentevaluate",result);
			return result;
		}
		/**
		 * Runs on the UI thread via onPostExecute. Statuses "0" and "200" both show the server's
		 * info text. Any other status shows nothing but still dismisses the tip dialog. A parse or
		 * lookup failure clears the button's mark and shows a failure Toast.
		 */
		protected void handleResponse(String result){
			try {
				JSONObject jsonObject = new JSONObject(result);
				String status = jsonObject.getString("status");
				if(status.equals("0")){
					Toast.makeText(activity,(String)jsonObject.get("info"),Toast.LENGTH_SHORT).show();
				}else if(status.equals("200")){
					Toast.makeText(activity,(String)jsonObject.get("info"),Toast.LENGTH_SHORT).show();
				}
				dialog.dismiss();
			}catch (Exception e){
				Log.d("eeeeee",e.toString());
				button.setSelected(false);
				Toast.makeText(activity,"评价失败",Toast.LENGTH_SHORT).show();
				dialog.dismiss();
			}
			super.onPostExecute(result);
		}
	}
	/**
	 * Same pruning as a plain scan, but j-- re-checks the index that slid into place after a
	 * removal. For example, ids [3,3,3]: at i=0, j=1 matches, giving [3,3]; j stays 1, matches
	 * again, and [3] remains.
	 */
	public List<School> getSelectedSchools(){
		for (int i=0;i<selectedSchools.size();i++){
			for (int j=i+1;j<selectedSchools.size();j++){
				if(selectedSchools.get(i).getId() == selectedSchools.get(j).getId()){
					selectedSchools.remove(j);
					j--;
				}
			}
		}
		Log.d("json",selectedSchools.size()+"");

		return selectedSchools;
	}

	/**
	 * Opens a confirmation dialog. Cancel only closes it and leaves the button unselected, so the
	 * student can be evaluated again.
	 */
	public void showEvaluateDialog(final School school, final int status, final int score, final StudentHolder holder){

		View view = activity.getLayoutInflater().inflate(R.layout.teacher_evaluate_dialog, null);
		final Dialog evaluateDialog = new Dialog(activity, R.style.MyDialogStyle);
		evaluateDialog.setContentView(view);
		evaluateDialog.setCanceledOnTouchOutside(false);
		evaluateDialog.show();
		TextView cancelButton = (TextView) view.findViewById(R.id.cancel);
		TextView sureButton = (TextView) view.findViewById(R.id.sure);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				evaluateDialog.dismiss();
			}
		});
		sureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tip dialog must be assigned before the task starts, because handleResponse
				// dismisses it. The button is marked right away so repeat taps are ignored while
				// the request runs.
				evaluateDialog.dismiss();
				showTipDialog();
				if(status==1){
				  holder.praiseButton.setSelected(true);
				}else {
				  holder.criticizeButton.setSelected(true);
				}
				// Passing the tapped button lets a failed response clear the mark on that same
				// button.
				new EvaluateSubmitTask(status==1?holder.praiseButton:holder.criticizeButton).execute(new Integer[]{status, score, school.getId()});
			}
		});
	}
}
