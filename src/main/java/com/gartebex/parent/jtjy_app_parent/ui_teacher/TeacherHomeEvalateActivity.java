/*
 * Lets a teacher write a free-text evaluation, optionally built from saved phrases, and returns it
 * to the calling activity as the "data" extra with RESULT_OK. Saved phrases live in the SQLite
 * history table. loadHistory fills moduleNames, and refreshModuleList binds them to the list
 * through ModuleAdapter. Tapping a phrase appends it to the edit box or removes it again, and
 * selectedModules tracks which ones are in. A TextWatcher undoes any edit that inserts an emoji by
 * restoring lastText. On submit, if the save toggle is on, the text is stored as a new phrase
 * unless an identical one exists.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.MyTool.DatabaseHelper;
import com.gartebex.parent.jtjy_app_parent.MyTool.EmojiFilter;
import com.gartebex.parent.jtjy_app_parent.R;

import java.util.ArrayList;
import java.util.List;

public class TeacherHomeEvalateActivity extends Activity {

	private EditText evaluateEdit;
	private TextView evaluateButton;
	private LinearLayout moduleLayout;
	private ImageView moduleImage;
	private ListView moduleList;
	private ModuleAdapter moduleAdapter;

	private String evaluateText;
	private int cursorPosition;
	private TextView myModuleLabel;
	private Dialog deleteDialog;
	/**
	 * Snapshot of the whole text taken before each user edit; it is what the emoji guard restores,
	 * so it must not be overwritten while the guard itself is replacing the text.
	 */
	private String lastText = "";
	private DatabaseHelper dbHelper;
	private List<String> moduleNames;
	/**
	 * Phrases currently marked as appended; getView reads this so recycled rows keep the right
	 * highlight, and entries are matched by string, so equal phrases share one mark.
	 */
	private List<String> selectedModules = new ArrayList<String>();

	/**
	 * Set just before the emoji guard calls setText, so the nested callbacks that setText fires
	 * skip both the snapshot and the emoji check; the nested onTextChanged clears it again.
	 */
	private boolean ignoreTextChange = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_teacher_evaluate_free);

		initViews();
	}

	private void initViews() {
		evaluateEdit = (EditText) findViewById(R.id.evaluate_et);
		evaluateButton = (TextView) findViewById(R.id.to_evalaute);
		moduleLayout = (LinearLayout) findViewById(R.id.tosave_modul);
		moduleImage = (ImageView) findViewById(R.id.modul_image);
		moduleList = (ListView) findViewById(R.id.listview);
		myModuleLabel = (TextView) findViewById(R.id.mymodule);

		// The save toggle starts on, so by default a submitted text is kept as a reusable phrase.
		moduleImage.setSelected(true);

		// 设置是否设置为常用模板
		moduleLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (moduleImage.isSelected()) {
					moduleImage.setSelected(false);
				} else {
					evaluateText = evaluateEdit.getText().toString().trim();
					moduleImage.setSelected(true);
				}
			}
		});

		// 设置提交评价
		evaluateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				evaluateText = evaluateEdit.getText().toString().trim();
				// The text is trimmed first, so input made only of spaces counts as empty and
				// nothing is returned.
				if (evaluateText.equals("")) {
					Toast.makeText(TeacherHomeEvalateActivity.this, "评论内容不完整", Toast.LENGTH_SHORT).show();
				} else {
					// The launching intent is reused as the result, so the caller gets its own
					// extras back plus the trimmed text.
					Intent data = getIntent();
					data.putExtra("data", evaluateText);
					setResult(RESULT_OK, data);
					if (moduleImage.isSelected()) {
						// The phrase is stored before finish(); with the toggle off the result is
						// still returned but nothing is saved.
						saveHistory(dbHelper, evaluateText);
					}
					finish();
				}
			}
		});
		// 获取本地存储的常用评价模板的数据
		dbHelper = new DatabaseHelper(this);
		moduleNames = loadHistory(dbHelper);
		refreshModuleList();

		evaluateEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				try {
					if (!ignoreTextChange) {
						// 输入表情符号时恢复为输入前的内容
						CharSequence str = s.subSequence(start, start + count);
						if (EmojiFilter.containsEmoji(str.toString())) {
							ignoreTextChange = true;
							Toast.makeText(TeacherHomeEvalateActivity.this, "暂不支持表情符号输入", Toast.LENGTH_SHORT).show();
							// This setText re-enters the watcher, and the flag set above makes
							// that nested pass only clear itself; the cursor is then put at the
							// end of the restored text.
							evaluateEdit.setText(lastText);
							evaluateEdit.getText().toString();
							evaluateEdit.setSelection(lastText.length());
						}
					} else {
						ignoreTextChange = false;
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				if (!ignoreTextChange) {
					cursorPosition = evaluateEdit.getSelectionEnd();
					lastText = s.toString();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	// 公用的初始化常用模块的listview
	public void refreshModuleList() {
		moduleAdapter = new ModuleAdapter();
		// A fresh adapter is built on every refresh; with no phrases the label and list are hidden
		// rather than bound.
		if (moduleNames.size() > 0) {
			myModuleLabel.setVisibility(View.VISIBLE);
			moduleList.setVisibility(View.VISIBLE);
			moduleList.setAdapter(moduleAdapter);
		} else {
			myModuleLabel.setVisibility(View.GONE);
			moduleList.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds and shows a centred dialog that fills the screen width and cannot be closed by
	 * touching outside it; each of its two buttons closes it.
	 */
	public void showDeleteDialog(String names) {
		View layout = getLayoutInflater().inflate(R.layout.person_collect_delect, null);
		deleteDialog = new Dialog(TeacherHomeEvalateActivity.this, R.style.MyDialogStyle);
		deleteDialog.setContentView(layout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		deleteDialog.setCanceledOnTouchOutside(false);

		Window window = deleteDialog.getWindow();
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		deleteDialog.getWindow().setGravity(Gravity.CENTER);
		layoutParams.width = LayoutParams.MATCH_PARENT;
		layoutParams.height = LayoutParams.WRAP_CONTENT;
		// The width and height edits on the attribute object take effect only once passed back
		// through onWindowAttributesChanged.
		deleteDialog.onWindowAttributesChanged(layoutParams);

		deleteDialog.show();

		TextView delete = (TextView) layout.findViewById(R.id.delete);
		TextView cancel = (TextView) layout.findViewById(R.id.cancel);
		delete.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				deleteDialog.dismiss();
			}
		});
		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				deleteDialog.dismiss();
			}
		});
	}

	/**
	 * Binds moduleNames to rows; tapping a row's text toggles that phrase in the edit box, and
	 * tapping its image deletes the phrase from storage.
	 */
	class ModuleAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return moduleNames.size();
		}

		@Override
		public Object getItem(int position) {
			return moduleNames.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.teacher_module_item, null);
			}
			final TextView nameText = (TextView) convertView.findViewById(R.id.modul_name);
			ImageView deleteImage = (ImageView) convertView.findViewById(R.id.modul_delete);

			nameText.setText(moduleNames.get(position));
			// Highlight is recomputed from selectedModules because convertView may be a recycled
			// row still carrying another phrase's state.
			boolean selected = selectedModules.contains(moduleNames.get(position));
			nameText.setSelected(selected);
			nameText.setTextColor(getResources().getColor(selected ? R.color.yellow : R.color.bluck_bg));
			deleteImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// After deleting, the list is reloaded from the database and the adapter
					// rebuilt, so rows and the positions their listeners capture match the new
					// list.
					deleteHistory(dbHelper, moduleNames.get(position));
					moduleNames = loadHistory(dbHelper);
					refreshModuleList();
				}
			});
			nameText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!v.isSelected()) {
						// An empty box gets the phrase alone; otherwise a comma goes before it,
						// e.g. "good" plus "neat" becomes "good,neat".
						evaluateEdit.setText(evaluateEdit.getText().toString().equals("") ? evaluateEdit.getText() + moduleNames.get(position) : evaluateEdit.getText() + "," + moduleNames.get(position));
						nameText.setTextColor(getResources().getColor(R.color.yellow));
						v.setSelected(true);
						selectedModules.add(moduleNames.get(position));
					} else {
						// One occurrence goes with one of its commas, the comma-separated one if any, so
						// "a,b" less "a" gives "b".
						if (evaluateEdit.getText().toString().contains(moduleNames.get(position))) {
							// Wrapping in commas lets a phrase at either end match ",phrase,";
							// e.g. "b,a" less "a" becomes ",b,a,", the match at 2 is cut with one
							// comma to ",b,", and the outer commas are stripped to "b".
							String text = "," + evaluateEdit.getText() + ",";
							int at = text.indexOf("," + moduleNames.get(position) + ",");
							// With no comma-bounded match, the first raw occurrence is cut without
							// any comma, e.g. "xa" less "a" gives ",x," and then "x".
							int from = at >= 0 ? at : text.indexOf(moduleNames.get(position));
							text = text.substring(0, from) + text.substring(from + moduleNames.get(position).length() + (at >= 0 ? 1 : 0));
							// Math.max keeps the end index at least 1 when a single comma is left,
							// so removing the only phrase "a" yields "" instead of an invalid
							// range.
							evaluateEdit.setText(text.substring(1, Math.max(1, text.length() - 1)));
						}
						nameText.setTextColor(getResources().getColor(R.color.bluck_bg));
						v.setSelected(false);
						selectedModules.remove(moduleNames.get(position));
					}
				}
			});

			return convertView;
		}
	}

	/**
	 * Reads the stored phrases first and inserts only when the exact text is absent, so repeated
	 * submits keep one row; rows are written with id 5, the value loadHistory filters on.
	 */
	public static void saveHistory(DatabaseHelper dbHelper, String content) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		final List<String> name = loadHistory(dbHelper);
		if (!name.contains(content)) {
			String sql = "insert into history (id,content)values(?,?)";
			Object bindArgs[] = new Object[] { 5, content };
			db.execSQL(sql, bindArgs);
		}
		db.close();
	}

	/**
	 * Removes every history row whose content equals the phrase, whatever its id.
	 */
	public static void deleteHistory(DatabaseHelper dbHelper, String content) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "content=?";
		String[] strs = new String[] { content };
		db.delete("history", sql, strs);
	}

	/**
	 * Returns the content of each history row with id 5 in cursor order; no matching rows gives an
	 * empty list, which hides the phrase list.
	 */
	public static List<String> loadHistory(DatabaseHelper dbHelper) {
		List<String> historyNames = new ArrayList<String>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from history where id=5", null);
		while (cursor.moveToNext()) {
			Integer id = cursor.getInt(cursor.getColumnIndex("id"));
			String content = cursor.getString(cursor.getColumnIndex("content"));
			historyNames.add(content);
		}
		cursor.close();
		return historyNames;
	}
}
