/*
 * Lets a teacher pick a month on a calendar and open the homework results for the calendar's
 * focused day. focusCalendar holds the shown month: the arrows step it by one month and the
 * year-month dialog jumps to a chosen month. Each move updates MyCalendarView and the yyyy-MM
 * label along with it, so the three stay in step. Search forwards the class and course ids from
 * the launching intent plus the calendar's focused time to TeacherHomeWorkSearch_itemActivity.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.MyView.MyCalendarView;
import com.gartebex.parent.jtjy_app_parent.MyView.PickerView;
import com.gartebex.parent.jtjy_app_parent.MyView.PickerView.OnSelectListener;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.adapter.HomeItemAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TeacherHomeWorkSearch_Activity extends Activity {
	private ImageView leftArrow;
	private ImageView rightArrow;
	private TextView dateText;
	private TextView searchButton;
	private MyCalendarView calendarView;
	/**
	 * Month currently shown; the arrows move it, and the dialog's year range is derived from it.
	 */
	private Calendar focusCalendar;

	private int classId;
	private int courseId;
	private int userId;
	private String token;
	private HomeItemAdapter courseInfo;
	private List<Integer> months;
	private List<Integer> years;

	/**
	 * Both stay 0 until a picker reports a selection and keep their values across openings of the
	 * dialog; 0 means nothing has been chosen yet.
	 */
	private int selectedMonth = 0;
	private int selectedYear = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_teacherhomework_search);

		// Missing extras fall back to 0, which is forwarded unchanged to the search.
		classId = getIntent().getIntExtra("classId", 0);
		courseId = getIntent().getIntExtra("courseId", 0);
		SharedPreferences sp = getSharedPreferences("news", MODE_PRIVATE);
		userId = sp.getInt("userId", 0);
		token = sp.getString("token", "");

		initViews();
	}

	private void initViews() {
		dateText = (TextView) findViewById(R.id.date);
		leftArrow = (ImageView) findViewById(R.id.goleft);
		rightArrow = (ImageView) findViewById(R.id.goright);
		calendarView = (MyCalendarView) findViewById(R.id.calendar);
		searchButton = (TextView) findViewById(R.id.search);
		focusCalendar = Calendar.getInstance();
		final SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM");

		// 监听向前按钮
		leftArrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Calendar.add rolls the year over, e.g. stepping back from month index 0 gives
				// index 11 of the previous year; MONTH is zero-based, hence the +1 for the
				// calendar view.
				focusCalendar.add(Calendar.MONTH, -1);
				calendarView.setYearMonth(focusCalendar.get(Calendar.YEAR), focusCalendar.get(Calendar.MONTH) + 1);
				dateText.setText(dateformat.format(focusCalendar.getTime()));
			}
		});

		// 监听向后按钮
		rightArrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				focusCalendar.add(Calendar.MONTH, 1);
				calendarView.setYearMonth(focusCalendar.get(Calendar.YEAR), focusCalendar.get(Calendar.MONTH) + 1);
				dateText.setText(dateformat.format(focusCalendar.getTime()));
			}
		});

		// 设置搜索查询
		searchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TeacherHomeWorkSearch_Activity.this, TeacherHomeWorkSearch_itemActivity.class);
				intent.putExtra("classId", classId);
				intent.putExtra("courseId", courseId);
				// The time sent is what the calendar view reports as focused; the results screen
				// reads it as a string extra.
				intent.putExtra("toDayTime", calendarView.getFoucsTime());
				startActivity(intent);
			}
		});

		// 显示时间选择对话框
		dateText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker();
			}
		});
	}

	private void showDatePicker() {
		// 设置可选年月
		months = new ArrayList<Integer>();
		years = new ArrayList<Integer>();
		// Offers two years, the one before focusCalendar's year and that year itself, so the range
		// follows the month currently shown.
		for (int i = focusCalendar.get(Calendar.YEAR) - 1; i <= focusCalendar.get(Calendar.YEAR); i++) {
			years.add(i);
		}

		for (int i = 0; i < 12; i++) {
			months.add(i + 1);
		}

		final List<String> yearLists = new ArrayList<String>();
		final List<String> monthLists = new ArrayList<String>();

		for (int i = 0; i < years.size(); i++) {
			yearLists.add(years.get(i) < 10 ? "0" + String.valueOf(years.get(i)) : "" + String.valueOf(years.get(i)));
		}

		for (int i = 0; i < months.size(); i++) {
			// Values below 10 get a leading zero, so months read "01" to "12"; Integer.parseInt in
			// the select listeners turns them back into numbers.
			monthLists.add(months.get(i) < 10 ? "0" + String.valueOf(months.get(i)) : "" + String.valueOf(months.get(i)));
		}

		View layout = getLayoutInflater().inflate(R.layout.teacher_homeworksearch_time, null);
		PickerView pickerYear = (PickerView) layout.findViewById(R.id.picker_year);
		pickerYear.setData(yearLists);

		PickerView pickerMonth = (PickerView) layout.findViewById(R.id.picker_month);
		pickerMonth.setData(monthLists);

		final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
		dialog.setContentView(layout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		dialog.setCanceledOnTouchOutside(false);

		Window window = dialog.getWindow();
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		dialog.getWindow().setGravity(Gravity.CENTER);
		layoutParams.width = LayoutParams.MATCH_PARENT;
		layoutParams.height = LayoutParams.WRAP_CONTENT;
		dialog.onWindowAttributesChanged(layoutParams);

		dialog.show();
		// selectedYear and selectedMonth change only when these listeners fire.
		pickerYear.setOnSelectListener(new OnSelectListener() {
			@Override
			public void onSelect(String text) {
				selectedYear = Integer.parseInt(text);
			}
		});

		pickerMonth.setOnSelectListener(new OnSelectListener() {
			@Override
			public void onSelect(String text) {
				selectedMonth = Integer.parseInt(text);
			}
		});

		TextView cancelText = (TextView) layout.findViewById(R.id.cancel);
		cancelText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		TextView trueText = (TextView) layout.findViewById(R.id.trues);
		trueText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both parts must have been chosen at least once; otherwise a toast is shown and
				// the dialog stays open.
				if (selectedYear == 0 || selectedMonth == 0) {
					Toast.makeText(TeacherHomeWorkSearch_Activity.this, "请选择日期", Toast.LENGTH_SHORT).show();
				} else {
					calendarView.setYearMonth(selectedYear, selectedMonth);
					// Picker months are 1-based and Calendar's are 0-based, e.g. "03" gives 3 for
					// the view and 2 for focusCalendar; the day is reset to 1.
					focusCalendar.set(selectedYear, selectedMonth - 1, 1);
					// Same yyyy-MM format as the arrow handlers, so the label looks alike however
					// the month was reached.
					dateText.setText(new SimpleDateFormat("yyyy-MM").format(focusCalendar.getTime()));
					dialog.dismiss();
				}
			}
		});
	}
}
