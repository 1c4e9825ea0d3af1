/*
 * Builds the homework-entry screen: one row whose footer holds an input box, a homework-type label
 * and a course label, above an inner list of homeworks already added. Tapping the footer's add
 * area first reveals the input box, and later taps turn its text into a HomeItem_Item for the
 * inner list and a RankedItem in the homeworks field. Course and type are picked through bottom
 * dialogs; the chosen course is kept adapter-wide in currentCourse and per row in a HomeworkRow.
 * collectHomeworks then merges the added entries with text still typed in each row and drops
 * duplicates.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.MyTool.EmojiFilter;
import com.gartebex.parent.jtjy_app_parent.MyView.HomeListView;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.Category;
import com.gartebex.parent.jtjy_app_parent.model.HomeItem_Item;
import com.gartebex.parent.jtjy_app_parent.model.RankedItem;

import java.util.ArrayList;
import java.util.List;

public class HomeworkAdapter extends BaseAdapter {
	/**
	 * Holds the live input widgets of each row so collectHomeworks can read text that was typed
	 * but never added with the button.
	 */
	private List<HomeworkRow> rows = new ArrayList<HomeworkAdapter.HomeworkRow>();
	/**
	 * Gathers every homework added by the footer button and, on each collectHomeworks call, the
	 * pending row texts; nothing in this class removes entries from it.
	 */
	private List<RankedItem> homeworks = new ArrayList<RankedItem>();
	private List<Category> courses;
	private Activity activity;
	/**
	 * The course used for the next added homework and for new rows; showCourseDialog replaces it
	 * for the whole adapter.
	 */
	private Category currentCourse;
	private String className;

	public HomeworkAdapter(Activity activity, List<Category> courses) {
		// The class name comes from the private "news" preferences and is an empty string when the
		// key is absent.
		SharedPreferences sp = activity.getSharedPreferences("news", activity.MODE_PRIVATE);
		className = sp.getString("className", "");
		this.activity = activity;
		this.courses = courses;
		// courses must hold at least one entry, since the first one becomes the starting course
		// and get(0) on an empty list throws IndexOutOfBoundsException.
		currentCourse = courses.get(0);
		Log.d("json", courses.size() + "---" + className);
	}

	@Override
	public int getCount() {
		// Only one row is shown, so getView only ever reads courses.get(0).
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return this.courses.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Category course = this.courses.get(position);
		// A recycled row view already holds its item list, inner adapter, footer and listeners,
		// so it is returned as it is. A new row view starts a new, empty item list and inner adapter.
		if (convertView != null) {
			return convertView;
		}
		final List<HomeItem_Item> items = new ArrayList<HomeItem_Item>();
		HomeItemAdapter homeadapter;
		View view = convertView;
		homeadapter = new HomeItemAdapter(items);
		if (view == null) {
			view = activity.getLayoutInflater().inflate(R.layout.add_home_parent_item, null);
		}
		HomeListView homelist = (HomeListView) view.findViewById(R.id.mylistview);
		View addview = activity.getLayoutInflater().inflate(R.layout.home_add_footview, null);
		// The footer is attached only when the list has none yet, so the input area appears once
		// below the added items.
		if (homelist.getFooterViewsCount() == 0) {
			homelist.addFooterView(addview);
		}

		// setAdapter comes after addFooterView, which older Android versions require for the
		// footer to show.
		homelist.setAdapter(homeadapter);

		LinearLayout ll = ((LinearLayout) addview.findViewById(R.id.add_ll));
		final RelativeLayout rl = ((RelativeLayout) addview.findViewById(R.id.input_rl));
		final EditText body = ((EditText) addview.findViewById(R.id.home_body_et));
		final TextView type = ((TextView) addview.findViewById(R.id.home_type_et));
		type.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showTypeDialog(type);
			}
		});

		final HomeworkRow row = new HomeworkRow();
		TextView coursetv = (TextView) addview.findViewById(R.id.home_type);
		coursetv.setText(currentCourse.getName() + "作业");
		coursetv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showCourseDialog(coursetv, row);
			}
		});

		TextView classv = (TextView) addview.findViewById(R.id.chose_class_lv);
		classv.setText(className);

		row.input = body;
		row.typeView = type;
		// The row records the course at creation time; showCourseDialog overwrites these two
		// fields when another course is picked for this row.
		row.courseId = currentCourse.getId();
		row.courseName = currentCourse.getName();
		// rows grows by one for every new row view, and collectHomeworks reads every row it holds.
		rows.add(row);

		// Restores the previous text when an emoji is typed
		body.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Saves the text before each user edit so onTextChanged can roll back to it; while
				// ignoreChange is set the save is skipped, so the watcher's own setText does not
				// overwrite lastText with the emoji text.
				if (!ignoreChange) {
					selectionEnd = body.getSelectionEnd();
					lastText = s.toString();
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				try {
					if (!ignoreChange) {
						// The inserted characters are taken from where the edit starts. If
						// subSequence still goes out of range, the catch below ignores that and
						// keeps the text.
						CharSequence newWord = s.subSequence(start, start + count);
						String newChar = newWord.toString();
						boolean emoji = EmojiFilter.containsEmoji(newChar);
						if (emoji) {
							// The flag is raised before setText because setText fires this watcher
							// again during the call; that nested call lands in the else branch and
							// lowers the flag, so later edits are checked normally.
							ignoreChange = true;
							Toast.makeText(activity, "暂不支持表情符号输入", Toast.LENGTH_SHORT).show();
							body.setText(lastText);
							String mystring2 = body.getText().toString();
							// The cursor goes to the end of the restored text, e.g. restoring "ab"
							// puts it at index 2.
							body.setSelection(lastText.length());
						}
					} else {
						ignoreChange = false;
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		ll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 0 is View.VISIBLE: a visible input box means this tap submits the typed
				// homework.
				if (rl.getVisibility() == 0) {
					String bodyString = body.getText().toString().trim(); // 作业内容
					// Blank or whitespace-only text is refused with a toast and nothing is
					// recorded.
					if (!bodyString.equals("")) {
						HomeItem_Item item = new HomeItem_Item();
						item.setHome_body(bodyString);
						// The time field carries the course name and usetime carries the type
						// label; the inner adapter reads them back from those fields.
						item.setTime(currentCourse.getName());
						item.setUsetime(type.getText().toString());
						items.add(item);
						homeadapter.notifyDataSetChanged();
						RankedItem rankedItem = new RankedItem();
						// The course id is read from currentCourse at the moment of the tap.
						rankedItem.setId(currentCourse.getId());
						rankedItem.setLabel(bodyString);
						rankedItem.setRank(typeToCode(type.getText().toString()));
						homeworks.add(rankedItem);

						// Clearing the box keeps collectHomeworks from picking the same text up
						// again as a pending entry, and the type label goes back to its default
						// text.
						body.setText("");
						type.setText("书写作业");
						row.input.setText("");
					} else {
						Toast.makeText(activity, "作业尚未编辑完成", Toast.LENGTH_SHORT).show();
					}
				}

				// 8 is View.GONE. This check runs after the submit branch, so the first tap only
				// reveals the box and opens the type dialog, while later taps, with the box
				// already visible, only submit.
				if (rl.getVisibility() == 8) {
					rl.setVisibility(View.VISIBLE);
					HomeItem_Item list = new HomeItem_Item();
					list.setId(course.getId());
					showTypeDialog(type);
					list.setUsetime(type.getText().toString());
				}
			}
		});
		return view;
	}

	/**
	 * Shows the homeworks added from the footer; it shares the items list that the footer's click
	 * handler appends to, so the notifyDataSetChanged call there refreshes this list.
	 */
	public class HomeItemAdapter extends BaseAdapter {
		private List<HomeItem_Item> items;

		public HomeItemAdapter(List<HomeItem_Item> items) {
			this.items = items;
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
		public View getView(int position, View convertView, ViewGroup view_grop) {
			HomeItem_Item item = items.get(position);
			View view = convertView;
			if (view == null) {
				view = activity.getLayoutInflater().inflate(R.layout.add_home_item_item_parent, null);
			}
			final EditText home_body = (EditText) view.findViewById(R.id.home_body_et);
			TextView home_type = (TextView) view.findViewById(R.id.home_type);
			home_type.setText(item.getTime() + "作业");
			// Made non-focusable so the added text is display-only.
			home_body.setFocusable(false);
			final TextView types = (TextView) view.findViewById(R.id.home_type_et);
			home_body.setText(item.getHome_body());
			types.setText(item.getUsetime());
			// Picking a type here changes only this label; the HomeItem_Item and the RankedItem
			// recorded earlier keep the type they were added with.
			types.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showTypeDialog(types);
				}
			});
			TextView classtv = (TextView) view.findViewById(R.id.chose_class_lv);
			classtv.setText(className);
			return view;
		}
	}

	/**
	 * Maps a type label to its rank code: homeworkTypeNames[0] gives 0, [1] gives 1, and any other
	 * text, including [2] or an empty label, gives 2. str must not be null.
	 */
	public int typeToCode(String str) {
		if (str.equals(AppConstants.homeworkTypeNames[0]))
			return 0;
		else if (str.equals(AppConstants.homeworkTypeNames[1]))
			return 1;
		else
			return 2;
	}

	/**
	 * Opens a full-width dialog anchored to the bottom that touches outside do not close; its
	 * three options write homeworkTypeNames[2], [1] or [0] into the given label, and cancel leaves
	 * the label unchanged. Callers read the chosen type back from the label text.
	 */
	public void showTypeDialog(final TextView type) {
		LayoutInflater inflater = activity.getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_chose_hometype, null);
		final Dialog dialog = new Dialog(activity, R.style.MyDialogStyle);
		dialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		dialog.setCanceledOnTouchOutside(false);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		Window dialogWindow = dialog.getWindow();
		dialogWindow.setGravity(Gravity.BOTTOM);
		lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
		lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		dialog.onWindowAttributesChanged(lp);
		dialog.show();
		TextView father = (TextView) view.findViewById(R.id.father);
		father.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				type.setText(AppConstants.homeworkTypeNames[2]);
				dialog.dismiss();
			}
		});
		TextView mother = (TextView) view.findViewById(R.id.mother);
		mother.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				type.setText(AppConstants.homeworkTypeNames[1]);
				dialog.dismiss();
			}
		});
		TextView another = (TextView) view.findViewById(R.id.another);
		another.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				type.setText(AppConstants.homeworkTypeNames[0]);
				dialog.dismiss();
			}
		});
		TextView cancel = (TextView) view.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Lists every course in a bottom dialog; picking one sets currentCourse for the whole adapter,
	 * copies its id and name into the given row and relabels the row's course text with the course
	 * name.
	 */
	public void showCourseDialog(final TextView type, final HomeworkRow row) {
		LayoutInflater inflater = activity.getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_chose_homecoruse, null);
		final Dialog dialog = new Dialog(activity, R.style.MyDialogStyle);
		dialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		dialog.setCanceledOnTouchOutside(false);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		Window dialogWindow = dialog.getWindow();
		dialogWindow.setGravity(Gravity.BOTTOM);
		lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
		lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		dialog.onWindowAttributesChanged(lp);
		dialog.show();
		ListView lv = (ListView) view.findViewById(R.id.listview);
		lv.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return courses.size();
			}

			@Override
			public Object getItem(int position) {
				return courses.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final Category course = courses.get(position);
				View view = convertView;
				if (convertView == null) {
					view = activity.getLayoutInflater().inflate(R.layout.chose_course_item, null);
				}
				TextView text = (TextView) view.findViewById(R.id.course_name);
				text.setText(course.getName());
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						currentCourse = course;
						row.courseId = currentCourse.getId();
						row.courseName = currentCourse.getName();
						type.setText(course.getName() + "作业");
						dialog.dismiss();
					}
				});
				return view;
			}
		});
		TextView cancel = (TextView) view.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * 作业行
	 * 
	 */
	public class HomeworkRow {
		/**
		 * input and typeView are one row's footer widgets, read live by collectHomeworks; courseId
		 * and courseName follow the last course chosen for that row.
		 */
		public EditText input;
		public TextView typeView;
		public int courseId;
		public String courseName;
	}

	/**
	 * These fields belong to the adapter, so the emoji watchers of all rows share them: lastText
	 * is the text before the latest edit and ignoreChange marks the watcher's own setText.
	 */
	private int selectionEnd;
	private String lastText = "";
	private boolean ignoreChange = false;

	/**
	 * Returns the homeworks to submit: entries already added, plus, for each row with non-blank
	 * text still in its box, that text untrimmed with the row's type and course. Pending entries
	 * are appended to the homeworks field itself, so they stay there after the call.
	 */
	public List<RankedItem> collectHomeworks() {
		// 生成原始数据
		for (HomeworkRow row : rows) {
			if (row.input.getText().toString().trim().equals(""))
				continue;
			RankedItem item = new RankedItem();
			item.setLabel(row.input.getText().toString());
			item.setRank(typeToCode(row.typeView.getText().toString()));
			item.setId(row.courseId);
			homeworks.add(item);
		}
		// 去重
		List<RankedItem> _items = new ArrayList<RankedItem>();
		for (RankedItem item : homeworks) {
			// contains compares with RankedItem.equals and scans the result each time; the first
			// occurrence wins and the original order is kept.
			if (_items.contains(item)) {
				continue;
			} else {
				_items.add(item);
			}
		}
		// 返回
		return _items;
	}
}
