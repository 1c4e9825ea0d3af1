/*
 * Builds a two-level list: each SchoolGroup row shows its name above a nested HomeListView of its
 * School entries (students). Tapping a student opens TeacherToEvaluateActivity. The screen
 * receives the student's name, id and grade name, plus the type value this adapter was built with.
 * The class also offers a centred tip dialog that stays open on outside touches, and a getter that
 * prunes the selection list of repeated ids before returning it.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.MyView.HomeListView;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.School;
import com.gartebex.parent.jtjy_app_parent.model.SchoolGroup;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherToEvaluateActivity;

import java.util.ArrayList;
import java.util.List;

public class TeacherChoseClassAdapter extends BaseAdapter {
	private Activity activity;
	private List<SchoolGroup> items;
	/**
	 * Passed unchanged to every student's evaluation screen under the key "type".
	 */
	private  int type;
	/**
	 * Starts empty. getSelectedSchools prunes it in place, so the caller gets this same list
	 * object.
	 */
	private List<School> selectedSchools = new ArrayList<>();
	public TeacherChoseClassAdapter(List<SchoolGroup> items, Activity activity,int type){
		this.items = items;
		this.type=type;
		this.activity = activity;
	}
	@Override
	public int getCount() {
		return items.size();
	}
	@Override
	public Object getItem(int position) {
		return items.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		final SchoolGroup schoolGroup = items.get(position);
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
		// A new inner adapter is built on each bind, because a recycled nested list may still show
		// another group's students.
		holder.studentList.setAdapter(new StudentChoseAdapter(schoolGroup.schools));
		return view;
	}
	static class ClassHolder {
		private TextView titleView;
		private HomeListView studentList;
	}
	class StudentHolder{
		private TextView nameView;
	}
	/**
	 * Non-static inner class so it can reach the outer activity and type fields when a student is
	 * tapped.
	 */
	private class StudentChoseAdapter extends BaseAdapter{
		private List<School> students;
		public StudentChoseAdapter(List<School> students){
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
			StudentHolder holder;
			if(view==null){
				holder = new StudentHolder();
				view = activity.getLayoutInflater().inflate(R.layout.teacher_class_chose_item_item,null);
				holder.nameView = (TextView) view.findViewById(R.id.student_name);
				view.setTag(holder);
			}else {
				holder = (StudentHolder) view.getTag();
			}
		   holder.nameView.setText(student.getName());
			// Rebound on each bind so a recycled student row opens the student it now shows.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, TeacherToEvaluateActivity.class);
					intent.putExtra("studentName",student.getName());
					intent.putExtra("stuId",student.getId());
					intent.putExtra("type",type);
					// The class name passed on is the student's grade name.
					intent.putExtra("className",student.getGradeName());
					activity.startActivity(intent);
				}
			});
			return view;
		}
	}
	/**
	 * Holds the most recently created tip dialog. Each showTipDialog call replaces it.
	 */
	private Dialog dialog;
	public void showTipDialog() {
		View view = activity.getLayoutInflater().inflate(
				R.layout.dialog_tishi, null);

		dialog = new Dialog(activity, R.style.MyDialogStyle);
		dialog.setContentView(view, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// Touches outside the dialog do not close it.
		dialog.setCanceledOnTouchOutside(false);
		android.view.WindowManager.LayoutParams params = dialog.getWindow()
				.getAttributes();
		dialog.getWindow().setGravity(Gravity.CENTER);
		params.width = LinearLayout.LayoutParams.MATCH_PARENT;
		params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		// Pushes the changed width, height and centre gravity to the dialog's window so the dialog
		// spans the screen width and wraps its content height.
		dialog.onWindowAttributesChanged(params);
		dialog.show();
		TextView bodyView = (TextView) view.findViewById(R.id.dialog_body);
	}

	/**
	 * For each index i, later entries with the same id as entry i are removed, and the pruned list
	 * itself is returned. For example, ids [3,5,3]: at i=0, j=1 does not match; j=2 matches, which
	 * leaves [3,5].
	 */
	public List<School> getSelectedSchools(){
		for (int i=0;i<selectedSchools.size();i++){
			for (int j=i+1;j<selectedSchools.size();j++){
				if(selectedSchools.get(i).getId() == selectedSchools.get(j).getId()){
					selectedSchools.remove(j);
				}
			}
		}
		// Logs the size after pruning.
		Log.d("json",selectedSchools.size()+"");

		return selectedSchools;
	}
}
