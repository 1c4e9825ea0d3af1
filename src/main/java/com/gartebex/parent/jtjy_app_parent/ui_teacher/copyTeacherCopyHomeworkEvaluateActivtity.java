/*
 * Shows one student's submitted homework to a teacher and lets the teacher grade it A+, A or A-,
 * write a comment, collect it, share it to the class ring and page to the neighbouring submission.
 * onCreate reads the submission list and the current index from the intent, then starts
 * HomeworkDetailTask. That task's parsed HomeShow is posted through messageHandler to
 * bindHomework, which fills the views and wires the score, collect and share controls. The score
 * buttons and the finish button share selectedScore. submitEvaluate posts the grade and comment
 * from a worker thread; on success it reloads the detail and stores the comment in a local SQLite
 * history table, which ModuleAdapter lists as reusable phrases. Paging finishes this screen and
 * relaunches TeacherCopyHomeworkEvaluateActivtity with the index moved by one.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.ExampleApplication;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.MyTool.DatabaseHelper;
import com.gartebex.parent.jtjy_app_parent.MyTool.EmojiFilter;
import com.gartebex.parent.jtjy_app_parent.MyView.ImageShowView;
import com.gartebex.parent.jtjy_app_parent.MyView.MyGridView;
import com.gartebex.parent.jtjy_app_parent.model.HomeShow;
import com.gartebex.parent.jtjy_app_parent.model.PhotoItem;
import com.gartebex.parent.jtjy_app_parent.model.TeacherSHome;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 老师的作业评语
 */
public class copyTeacherCopyHomeworkEvaluateActivtity extends Activity implements OnClickListener {
	private TextView timeText, speakWordText;
	private RelativeLayout scoreLayout;
	private ImageView scoreImage;
	private TextView useTimeText, bodyText;
	private LinearLayout evaluateLayout;
	private TextView scoreAButton,scoreAPlusButton,scoreAMinusButton,backButton;
	private Dialog dialog;
	private TextView finishButton, speakText, typeText;
	private ListView evaluateListView;
	/**
	 * Reusable comment phrases read from the history table's rows with id 5; the whole list is
	 * replaced after a delete, and ModuleAdapter reads this field directly.
	 */
	private List<String> historyList;
	/**
	 * Phrases the teacher has tapped to highlight, kept here so getView can restore the highlight
	 * on recycled rows.
	 */
	private List<String> highlightedPhrases = new ArrayList<String>();
	private DatabaseHelper dbHelper;
	private ModuleAdapter historyAdapter;
	private ImageView shareButton;
	private EditText evaluateEdit;
	private MyGridView pictureGrid;
	/**
	 * studentId comes from the current list entry, while homeworkId comes from the separate
	 * "homeid" intent extra.
	 */
	private int studentId, homeworkId;
	private String homeworkInfoId;
	private Dialog pictureDialog;
	private View pictureView;
	private ImageShowView imageShowView;
	private TextView lastButton;
	private TextView nextButton;
	private TextView pagerText;
	/**
	 * currentIndex is the zero-based position in homeworkList; pageCount is that list's size.
	 */
	private int currentIndex, pageCount;

	/**
	 * An empty string means no grade is chosen; submitEvaluate refuses "" and the literal "null".
	 */
	private String selectedScore = "";
	private ImageView collectImage;
	private TextView teacherSpeakText, studentNameText;
	private String studentName;
	private int userId;
	private String token;
	/**
	 * Passed whole to the next or previous screen so paging needs no further request.
	 */
	private ArrayList<TeacherSHome> homeworkList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_teacher_copyhomework_evaluate);
		SharedPreferences userData = getSharedPreferences("news", MODE_PRIVATE);
		// Missing preferences fall back to 0 and an empty token, which are still sent as request
		// fields.
		userId = userData.getInt("userId", 0);
		token = userData.getString("token", "");
		// getParcelableArrayListExtra returns null when the extra is absent, and currentIndex must
		// lie inside the list, because the get calls below index it directly.
		homeworkList = getIntent().getParcelableArrayListExtra("data");
		currentIndex = getIntent().getIntExtra("current", 0);
		// 学生id
		studentId = homeworkList.get(currentIndex).getStudentId();
		// 作业id
		homeworkInfoId = homeworkList.get(currentIndex).getHomeworkInfoId();
		// 学生姓名
		studentName = homeworkList.get(currentIndex).getStudentName();
		// 作业id
		homeworkId = getIntent().getIntExtra("homeid", 0);
		pageCount = homeworkList.size();
		// Views must exist before the detail task finishes, because bindHomework writes into them.
		initViews();
		// The empty Integer array only satisfies execute; loadDetail reads its values from fields,
		// not from params.
		new HomeworkDetailTask().execute(new Integer[0]);
	}

	/**
	 * 显示作业详情
	 * 
	 * @param homeShow
	 */
	private void bindHomework(final HomeShow homeShow) {
		// 赋值作业时间
		String time = homeShow.getCreateTime();
		// Keeps only the first 10 characters, so a 19-character timestamp is shown as its first
		// 10; shorter strings are shown as they are.
		if (time.length() > 10) {
			time = time.substring(0, 10);
		}
		timeText.setText(time);

		// 赋值作业名称，分类
		typeText.setText(homeShow.getName());
		useTimeText.setText("用时：" + homeShow.getFinishTime() + "分钟");
		// 显示作业评语
		speakText.setText(homeShow.getEvaluate());
		// 显示作业内容
		bodyText.setText(homeShow.getBody());
		// 老师点评
		teacherSpeakText.setText(homeShow.getTeaComment());
		// 学生名字
		studentNameText.setText(studentName);

		// scoreImage is looked up here, not in initViews, so it is set only once a detail response
		// has been bound.
		scoreImage = (ImageView) findViewById(R.id.score_image);
		// 收藏状态
		if (homeShow.getIsConllect() == AppConstants.moduleOne) {
			collectImage.setSelected(true);
		} else {
			collectImage.setSelected(false);
		}
		// Replaces the listener initViews set on collectImage. Each tap reads the current collect
		// flag, which addCollection and cancelCollection change only after a successful response,
		// so taps alternate between the two requests.
		collectImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (homeShow.getIsConllect() == AppConstants.moduleOne) {
					cancelCollection(homeShow);
				} else {
					addCollection(homeShow);
				}
			}
		});
		// 作业评分
		selectedScore = homeShow.getScore();
		// getScore must not be null here. Any of the three grades hides the button row and shows
		// the matching badge; any other value, such as "" or "null", shows the buttons so a grade
		// can be chosen.
		if (homeShow.getScore().equals("A")) {
			scoreLayout.setVisibility(View.GONE);
			scoreImage.setVisibility(View.VISIBLE);
			scoreImage.setImageResource(R.drawable.home_score_a);
		} else if (homeShow.getScore().equals("A+")) {
			scoreLayout.setVisibility(View.GONE);
			scoreImage.setVisibility(View.VISIBLE);
			scoreImage.setImageResource(R.drawable.home_score_ajia);
		} else if (homeShow.getScore().equals("A-")) {
			scoreLayout.setVisibility(View.GONE);
			scoreImage.setVisibility(View.VISIBLE);
			scoreImage.setImageResource(R.drawable.home_score_ajian);
		} else {
			scoreImage.setVisibility(View.GONE);
			scoreLayout.setVisibility(View.VISIBLE);
		}

		// The three score listeners work the same way: reset the other two buttons, then toggle
		// this one. The score sent is the button's own label text. For example, tapping an
		// unselected A- sets selectedScore to its text and selects it; tapping it again clears
		// selectedScore to "" and deselects it.
		scoreAMinusButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				scoreAButton.setBackgroundResource(R.drawable.teacher_home_evalute_normal);
				scoreAButton.setTextColor(getResources().getColor(R.color.bluck_bg));
				scoreAPlusButton.setTextColor(getResources().getColor(R.color.bluck_bg));
				scoreAPlusButton.setBackgroundResource(R.drawable.teacher_home_evalute_normal);
				if (scoreAMinusButton.isSelected()) {
					scoreAMinusButton.setBackgroundResource(R.drawable.teacher_home_evalute_normal);

					selectedScore = "";
					scoreAMinusButton.setTextColor(getResources().getColor(R.color.bluck_bg));

				} else {

					scoreAMinusButton.setBackgroundResource(R.drawable.teacher_home_evalute_foucs);
					selectedScore = scoreAMinusButton.getText().toString();
					scoreAMinusButton.setTextColor(getResources().getColor(R.color.writer));

				}
				scoreAButton.setSelected(false);
				scoreAPlusButton.setSelected(false);
				// Selection follows selectedScore, so the pressed button's isSelected state stays
				// in step with the grade that will be submitted.
				scoreAMinusButton.setSelected(!selectedScore.equals(""));
				Log.d("json", selectedScore);

			}
		});
		scoreAButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				scoreAMinusButton.setBackgroundResource(R.drawable.teacher_home_evalute_normal);
				scoreAMinusButton.setTextColor(getResources().getColor(R.color.bluck_bg));
				scoreAPlusButton.setTextColor(getResources().getColor(R.color.bluck_bg));
				scoreAPlusButton.setBackgroundResource(R.drawable.teacher_home_evalute_normal);
				if (scoreAButton.isSelected()) {
					scoreAButton.setBackgroundResource(R.drawable.teacher_home_evalute_normal);

					selectedScore = "";
					scoreAButton.setTextColor(getResources().getColor(R.color.bluck_bg));

				} else {

					scoreAButton.setBackgroundResource(R.drawable.teacher_home_evalute_foucs);
					selectedScore = scoreAButton.getText().toString();
					scoreAButton.setTextColor(getResources().getColor(R.color.writer));

				}
				scoreAPlusButton.setSelected(false);
				scoreAMinusButton.setSelected(false);
				scoreAButton.setSelected(!selectedScore.equals(""));
				Log.d("json", selectedScore);

			}
		});
		scoreAPlusButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				scoreAMinusButton.setBackgroundResource(R.drawable.teacher_home_evalute_normal);
				scoreAMinusButton.setTextColor(getResources().getColor(R.color.bluck_bg));
				scoreAButton.setTextColor(getResources().getColor(R.color.bluck_bg));
				scoreAButton.setBackgroundResource(R.drawable.teacher_home_evalute_normal);
				if (scoreAPlusButton.isSelected()) {
					scoreAPlusButton.setBackgroundResource(R.drawable.teacher_home_evalute_normal);

					selectedScore = "";
					scoreAPlusButton.setTextColor(getResources().getColor(R.color.bluck_bg));

				} else {

					scoreAPlusButton.setBackgroundResource(R.drawable.teacher_home_evalute_foucs);
					selectedScore = scoreAPlusButton.getText().toString();
					scoreAPlusButton.setTextColor(getResources().getColor(R.color.writer));

				}
				scoreAButton.setSelected(false);
				scoreAMinusButton.setSelected(false);
				scoreAPlusButton.setSelected(!selectedScore.equals(""));
				Log.d("json", selectedScore);

			}
		});
		// The server sends the literal text "null" for an empty comment, so only a real comment
		// prefills the edit box.
		if (!homeShow.getTeaComment().equals("null")) {
			evaluateEdit.setText(homeShow.getTeaComment());

		}
		// 当点击分享功能是，弹出分享框
		shareButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shares the comment loaded from the server, not text typed into the edit box
				// since the load.
				showShareDialog(homeShow.getTeaComment(), homeShow.getName());
			}
		});
		// 显示作业图片
		pictureGrid.setAdapter(new ImageAdapter(homeShow.getImageList()));

	}

	/***
	 * 弹出分享到亲友圈的对话框
	 * 
	 * @param commentContent 老师的备注
	 * @param courseName 作业名称
	 */
	public void showShareDialog(final String commentContent, final String courseName) {
		View view = getLayoutInflater().inflate(R.layout.home_share_dialog, null);
		// Stored in the shared dialog field, which showTipDialog also overwrites; ClassRingTask
		// dismisses whatever this field holds on success.
		dialog = new Dialog(this, R.style.MyDialogStyle);
		dialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		dialog.setCanceledOnTouchOutside(false);
		// 调整dialog背景大小
		LayoutParams params = dialog.getWindow().getAttributes();
		dialog.getWindow().setGravity(Gravity.CENTER);
		params.width = LinearLayout.LayoutParams.MATCH_PARENT;
		params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		// Applies the full-width, wrap-height size after changing the window attributes in place.
		dialog.onWindowAttributesChanged(params);
		dialog.show();
		TextView cancelButton = (TextView) view.findViewById(R.id.cancel);
		TextView shareButton = (TextView) view.findViewById(R.id.toshare);

		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		shareButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both strings travel to doInBackground as a single String[].
				new ClassRingTask().execute(new String[] { commentContent, courseName });
			}
		});
	}

	/***
	 * 添加班级园地请求task
	 * 
	 */
	private class ClassRingTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			// execute received a String[] through its varargs parameter, so the Object[] here is
			// really that String[] and the cast succeeds.
			return loadClassRing((String[]) params);

		}

		@Override
		protected void onPostExecute(Object result) {
			handleCycleResult((String) result);
		}

		/**
		 * Expects params[0] to be the comment and params[1] the course name. The image key and
		 * video URL are sent empty, so only the text is posted.
		 */
		protected String loadClassRing(String... params) {
			String commentContent = params[0];
			String courseName = params[1];
			Map<String, String> data = new HashMap<>();
			data.put("userId", "" + userId);
			data.put("token", token);
			data.put("content", commentContent);
			data.put("imgKey", "");
			data.put("homeworkId", homeworkId + "");
			data.put("workType", "" + AppConstants.levelZero);
			data.put("studentName", studentName);
			data.put("studentId", studentId + "");
			data.put("courseName", courseName);
			data.put("isClassRing", "1");
			data.put("videoUrl", "");
			String responseText = HttpUtils.request("/writeClassRingForTeacher.html", data);
			return responseText;
		}

		/**
		 * Status "0" shows the server's info text; "200" shows it, closes the share dialog and
		 * ends this screen. Any other status does nothing, and a null or unparsable response is
		 * only logged.
		 */
		protected void handleCycleResult(String result) {
			try {
				JSONObject rootObject = new JSONObject(result);
				Log.d("json,classround", rootObject.toString() + "--");
				String status = rootObject.getString("status");
				if (status.equals("0")) {
					Toast.makeText(copyTeacherCopyHomeworkEvaluateActivtity.this, (String) rootObject.get("info"), Toast.LENGTH_SHORT).show();
				} else if (status.equals("200")) {

					String str = (String) rootObject.get("info");
					Toast.makeText(copyTeacherCopyHomeworkEvaluateActivtity.this, str, Toast.LENGTH_SHORT).show();
					dialog.dismiss();
					finish();
				}
			} catch (Exception e) {
				Log.d("eeeeee", e.toString());
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * 点击图片放大显示
	 * 
	 * @param imageUrls
	 */
	public void showPictureViewer(List<String> imageUrls, int currentPosion) {
		// Wraps each URL as a PhotoItem image key, because ImageShowView takes a list of
		// PhotoItem.
		ArrayList<PhotoItem> itemList = new ArrayList<PhotoItem>();
		for (int i = 0; i < imageUrls.size(); i++) {
			PhotoItem item = new PhotoItem();
			item.setImgKey(imageUrls.get(i));
			itemList.add(item);
		}
		pictureDialog = new Dialog(this, R.style.FullWindowDialog);
		pictureDialog.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
		pictureDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// getWindow here is the activity's window, not the dialog's.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		pictureView = getLayoutInflater().inflate(R.layout.activity_classround_pictureshow, null);
		imageShowView = (ImageShowView) pictureView.findViewById(R.id.cycleView);
		LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		imageShowView.setLayoutParams(wrapParams);
		// The listener handles both taps and image loading for every page of the viewer.
		ImageShowView.ShowItemListener listener = new ImageShowView.ShowItemListener() {
			@Override
			public void onItemClick(int position, View v) {
				// A tap on any page closes the viewer and clears both references, so the next call
				// builds a new dialog.
				pictureDialog.dismiss();
				pictureView = null;
				pictureDialog = null;
			}

			@Override
			public void loadImage(final String url, ImageView imageView) {

				// Loads through the application helper; CENTER scaling shows the image unscaled
				// when it fits.
				ExampleApplication.getHelper().display(url, imageView);
				imageView.setScaleType(ScaleType.CENTER);
				imageView.setAdjustViewBounds(true);
				imageView.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						showSaveDialog(url);
						// Returning true consumes the long press, so the tap that closes the
						// viewer does not also run.
						return true;
					}
				});
				// Records the URL most recently handed to loadImage, which may be a neighbouring
				// page rather than the one on screen.
				currentImageUrl = url;
			}
		};
		imageShowView.setImageResources(itemList, listener);
		pictureDialog.setContentView(pictureView);
		pictureDialog.show();
		// Position is set after show, once the view is attached; currentPosion is the index of the
		// tapped grid picture.
		imageShowView.setCurrent(currentPosion);
	}

	private String currentImageUrl;

	/**
	 * 保存图片到相册
	 * 
	 * @param url
	 */
	public void showSaveDialog(final String url) {
		// Bottom sheet offering save and cancel for one image URL.
		View view = getLayoutInflater().inflate(R.layout.save_picture, null);
		final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
		dialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		dialog.setCanceledOnTouchOutside(false);
		// 调整dialog背景大小
		LayoutParams params = dialog.getWindow().getAttributes();
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		params.width = LinearLayout.LayoutParams.MATCH_PARENT;
		params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		dialog.onWindowAttributesChanged(params);
		dialog.show();

		TextView saveButton = (TextView) view.findViewById(R.id.save);
		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Gets the image through the application helper and writes it to a file with
				// EmojiFilter.saveBitmap; the file is then copied into the gallery.
				File imageFile = EmojiFilter.saveBitmap(ExampleApplication.getHelper().loadBitmap(url));
				try {
					// insertImage copies the file into the media store; a missing file, or a null
					// result, shows the failure toast.
					if (MediaStore.Images.Media.insertImage(getContentResolver(), imageFile.getAbsolutePath(), imageFile.getName(), null) == null) {
						throw new FileNotFoundException(imageFile.getPath());
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					dialog.dismiss();
					Toast.makeText(copyTeacherCopyHomeworkEvaluateActivtity.this, "图片保存失败！", Toast.LENGTH_SHORT).show();
					return;
				}
				// Asks the media scanner to index the file so it appears in gallery apps; this
				// runs only when insertImage returned a result.
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + imageFile.getPath())));
				dialog.dismiss();
				Toast.makeText(copyTeacherCopyHomeworkEvaluateActivtity.this, "图片保存成功！", Toast.LENGTH_SHORT).show();
			}
		});
		TextView cancelButton = (TextView) view.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});
	}

	/**
	 * 显示全屏图片
	 * 
	 * @param imagePath
	 */
	public void showFullImage(String imagePath) {

		// Full-screen dialog holding one image; a tap on the image closes it.
		final Dialog dialog = new Dialog(this, R.style.FullWindowDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		ImageView imageView = new ImageView(this);
		ExampleApplication.getHelper().display(imagePath, imageView);
		dialog.setContentView(imageView);
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		finishButton = (TextView) findViewById(R.id.finish);
		// The finish button submits the grade and comment through onClick.
		finishButton.setOnClickListener(this);
		// 点击收藏，为作业收藏标记，
		collectImage = (ImageView) findViewById(R.id.collect_image);
		// 作业内容
		bodyText = (TextView) findViewById(R.id.home_body);
		// 作业时间
		timeText = (TextView) findViewById(R.id.home_time);
		// 作业使用时间
		useTimeText = (TextView) findViewById(R.id.home_usetime);
		// 作业类型
		typeText = (TextView) findViewById(R.id.home_type);
		// 返回按钮
		backButton = (TextView) findViewById(R.id.go_back);
		backButton.setOnClickListener(this);
		// 老师评语
		teacherSpeakText = (TextView) findViewById(R.id.teacher_speak);
		// 学生名字
		studentNameText = (TextView) findViewById(R.id.student_name);
		// 点击收藏
		collectImage = (ImageView) findViewById(R.id.collect_image);
		// Overwritten by bindHomework once the detail loads; onClick has no case for this id, so
		// taps before then do nothing.
		collectImage.setOnClickListener(this);
		// 显示口述评语
		speakWordText = (TextView) findViewById(R.id.speak_word);
		// 显示作业评语的textview
		speakText = (TextView) findViewById(R.id.speak);
		// 显示图片的gridview
		pictureGrid = (MyGridView) findViewById(R.id.finish_picture);
		// 当前页数位置
		pagerText = (TextView) findViewById(R.id.pager_id);
		// 点击分享图标，弹出分享到亲友圈的对话框
		shareButton = (ImageView) findViewById(R.id.share);
		// Page numbers are shown one-based: currentIndex 0 with 5 entries reads page 1 of 5.
		pagerText.setText("当前第" + (currentIndex + 1) + "页，共" + pageCount + "页");
		// 点击评分按钮所在的布局
		scoreLayout = (RelativeLayout) findViewById(R.id.home_score);
		// A评分
		scoreAButton = (TextView) findViewById(R.id.home_score_a);
		// A+评分
		scoreAPlusButton = (TextView) findViewById(R.id.home_score_ajia);
		// A-评分
		scoreAMinusButton = (TextView) findViewById(R.id.home_score_ajian);
		evaluateEdit = (EditText) findViewById(R.id.evaluate_et);
		evaluateListView = (ListView) findViewById(R.id.evaluate_lv);
		// 上一页
		lastButton = (TextView) findViewById(R.id.last);
		// 下一页
		nextButton = (TextView) findViewById(R.id.next);
		lastButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		dbHelper = new DatabaseHelper(this);
		// Loaded once here; later changes come only from deletes in ModuleAdapter, and phrases
		// saved after a submit are not reloaded until the screen is created again.
		historyList = loadHistory(dbHelper);
		historyAdapter = new ModuleAdapter();
		evaluateListView.setAdapter(historyAdapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_back:
			finish();
			break;
		// Sends the edit-box text and selectedScore; submitEvaluate rejects an empty or "null"
		// grade.
		case R.id.finish:
			// 提交作业评语，然后刷新页面，显示出老师的评语和评分，评语输入框
			submitEvaluate(homeworkInfoId, studentId, evaluateEdit.getText().toString(), selectedScore);
			break;
		case R.id.to_evalaute:// 跳转到口述评语页面
			// Request code 2 is the one onActivityResult accepts.
			Intent intent = new Intent(this, TeacherHomeEvalateActivity.class);
			startActivityForResult(intent, 2);
			break;
		case R.id.last:
			// Index 0 is the first page, so the previous button has nothing to open.
			if (currentIndex > 0) {

				Intent lastIntent = new Intent(this, TeacherCopyHomeworkEvaluateActivtity.class);
				lastIntent.putExtra("homeid", homeworkId);
				lastIntent.putParcelableArrayListExtra("data", homeworkList);
				lastIntent.putExtra("current", currentIndex - 1);
				// Finishing before starting keeps one evaluate screen on the back stack while
				// paging.
				finish();
				startActivity(lastIntent);

			} else {
				Toast.makeText(copyTeacherCopyHomeworkEvaluateActivtity.this, "当前已经是第一页", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.next:
			// The last valid index is size minus 1; for 5 entries, index 4 shows the last-page
			// toast.
			if (currentIndex < (homeworkList.size() - 1)) {
				Intent nextIntent = new Intent(this, TeacherCopyHomeworkEvaluateActivtity.class);
				nextIntent.putExtra("homeid", homeworkId);
				nextIntent.putParcelableArrayListExtra("data", homeworkList);
				nextIntent.putExtra("current", currentIndex + 1);
				finish();
				startActivity(nextIntent);
			} else {
				Toast.makeText(copyTeacherCopyHomeworkEvaluateActivtity.this, "当前已经是最后一页", Toast.LENGTH_SHORT).show();
			}
			break;
		// Opens the same evaluation screen as to_evalaute, with the same request code 2.
		case R.id.to_evaluate_ll:
			// 前往评语界面
			Intent intent1 = new Intent(this, TeacherHomeEvalateActivity.class);
			startActivityForResult(intent1, 2);
			

		default:
			break;

		}

	}

	private String evaluateContent = "";

	/**
	 * 处理回调结果
	 */
	protected void onActivityResult(int request, int resoult, Intent data) {
		super.onActivityResult(request, resoult, data);
		// Only request 2 with RESULT_OK is handled; data must then carry the "data" string.
		if (request == 2 && resoult == RESULT_OK) {
			// 获取口述评语并显示
			speakWordText.setVisibility(View.VISIBLE);
			speakWordText.setText(data.getStringExtra("data"));
			// Kept in evaluateContent until the next submit takes the edit-box text.
			this.evaluateContent = speakWordText.getText().toString();
			return;
		}
	}

	 // 弹出评阅成功提示框
	 public void showTipDialog(){
	 View view = getLayoutInflater().inflate(R.layout.dialog_tishi,
	 null);
	 // Reuses the shared dialog field, which submitEvaluate's worker thread dismisses when a
	 // response arrives.
	 dialog = new Dialog(this, R.style.MyDialogStyle);
	 dialog.setContentView (view, new
	 LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
	 LinearLayout.LayoutParams.WRAP_CONTENT));
	 // Unlike the share dialog, this tip closes when touched outside.
	 dialog.setCanceledOnTouchOutside(true);
	 // 调整dialog背景大小
	 LayoutParams params =
	 dialog.getWindow().getAttributes();
	 dialog.getWindow().setGravity(Gravity.CENTER);
	 params.width =
	 LinearLayout.LayoutParams.MATCH_PARENT;
	 params.height =
	 LinearLayout.LayoutParams.WRAP_CONTENT;
	 dialog.onWindowAttributesChanged(params);
	 dialog.show();
	 TextView tip=(TextView)view.findViewById(R.id.dialog_body);
	
	 }

	/**
	 * Every phrase is stored under id 5, the id loadHistory selects. The contains check skips a
	 * phrase that is already stored, so each phrase is kept once.
	 */
	public static void saveHistory(DatabaseHelper helper, String name) {
		SQLiteDatabase database = helper.getWritableDatabase();
		if (!loadHistory(helper).contains(name)) {
			database.execSQL("insert into history (id,content)values(?,?)", new Object[] { 5, name });
		}
		database.close();
	}

	public static void removeHistory(DatabaseHelper helper, String name) {
		SQLiteDatabase database = helper.getWritableDatabase();
		// Deletes every row with this content, whatever its id.
		database.delete("history", "content=?", new String[] { name });

	}

	/**
	 * Returns the id-5 phrases in cursor order, or an empty list when there are none.
	 */
	public static List<String> loadHistory(DatabaseHelper helper) {
		List<String> nameList = new ArrayList<String>();
		SQLiteDatabase database = helper.getReadableDatabase();
		Cursor cursor = database.rawQuery("select * from history where id=5", null);
		while (cursor.moveToNext()) {
			Integer id = cursor.getInt(cursor.getColumnIndex("id"));
			String name = cursor.getString(cursor.getColumnIndex("content"));
			nameList.add(name);
		}
		cursor.close();
		return nameList;
	}

	/**
	 * Lists saved phrases: a tap toggles a highlight, and the delete icon removes the phrase from
	 * the database.
	 */
	class ModuleAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return historyList.size();
		}

		@Override
		public Object getItem(int position) {
			return historyList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so text, highlight and listeners are all set again below on every
			// call.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.teacher_module_item, null);
			}

			final TextView teacherModulName = (TextView) convertView.findViewById(R.id.modul_name);
			ImageView deleteButton = (ImageView) convertView.findViewById(R.id.modul_delete);
			teacherModulName.setText(historyList.get(position));
			// Highlight comes from highlightedPhrases, not from the recycled view's old state.
			boolean highlighted = highlightedPhrases.contains(historyList.get(position));
			teacherModulName.setSelected(highlighted);
			teacherModulName.setTextColor(getResources().getColor(highlighted ? R.color.yellow : R.color.bluck_bg));
			deleteButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Removes the phrase from the database, reloads historyList and refreshes the
					// list.
					removeHistory(dbHelper, historyList.get(position));
					historyList = loadHistory(dbHelper);
					historyAdapter.notifyDataSetChanged();
				}
			});
			// The first tap highlights the phrase and records it. The second tap clears the
			// highlight and copies the phrase into the edit box, replacing what was typed there.
			teacherModulName.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!v.isSelected()) {
						teacherModulName.setTextColor(getResources().getColor(R.color.yellow));
						v.setSelected(true);
						highlightedPhrases.add(historyList.get(position));
					} else {
						teacherModulName.setTextColor(getResources().getColor(R.color.bluck_bg));
						v.setSelected(false);
						highlightedPhrases.remove(historyList.get(position));
						evaluateEdit.setText(historyList.get(position));
					}
				}
			});
			return convertView;
		}

	}

	/**
	 * 提交作业评语，根据作业id，学生id，评分等数据
	 */
	public void submitEvaluate(final String homeworkInfoId, final int studentId, final String teaComment, final String score) {

		// A grade is required: "" means none was chosen, and "null" is the server's text for an
		// ungraded homework.
		if (!score.equals("") && !score.equals("null")) {
			// The request below sends teaComment as passed by the caller, the edit-box text, which
			// is also the history entry saved on success.
			evaluateContent = evaluateEdit.getText().toString();;
			// The tip dialog stays up while the request runs and is dismissed from the worker
			// thread once a response is parsed.
			showTipDialog();
			// Created on the calling UI thread, so handleMessage runs there and may touch views.
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					// Code 0 shows the server's info; code 1 shows the finish button, reloads the
					// detail so the saved grade appears, and saves the submitted comment as a
					// phrase.
					if (msg.what == 0) {
						Toast.makeText(copyTeacherCopyHomeworkEvaluateActivtity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
					} else if (msg.what == 1) {
						finishButton.setVisibility(View.VISIBLE);
						new HomeworkDetailTask().execute(new Integer[0]);
						saveHistory(dbHelper, evaluateContent);
					}
				}
			};

			new Thread() {
				public void run() {
					super.run();
					// Preferences are read again on the worker thread rather than taken from the
					// fields set in onCreate.
					SharedPreferences sharedPre = getSharedPreferences("news", MODE_PRIVATE);
					String userToken = sharedPre.getString("token", "");
					int userId = sharedPre.getInt("userId", 0);
					Map<String, String> params = new HashMap<String, String>();
					// homeworkInfoId is the activity field, while homeworkId is the argument;
					// onClick passes that same field, so both carry the same value.
					params.put("homeworkInfoId", "" + copyTeacherCopyHomeworkEvaluateActivtity.this.homeworkInfoId);
					params.put("teaComment", teaComment);
					params.put("homeworkId", homeworkInfoId);
					params.put("studentId", studentId + "");
					params.put("score", score);
					params.put("userId", userId + "");
					params.put("token", userToken);
					String requestUr = "/teacher/addTeaComment.html";
					String jsonInfo = HttpUtils.request(requestUr, params);

					try {
						// An empty response sends no message and does not dismiss the dialog.
						if (!jsonInfo.equals("")) {
							JSONObject jsonObject = new JSONObject(jsonInfo);
							// Status "200" is sent as activeFlag with the info text; any other
							// status is sent as inactiveFlag.
							if (((String) jsonObject.get("status")).equals("200")) {
								Message msg = new Message();
								msg.what = AppConstants.activeFlag;
								msg.obj = jsonObject.getString("info");
								handler.sendMessage(msg);
							} else {
								Message msg = new Message();
								msg.what = AppConstants.inactiveFlag;
								msg.obj = jsonObject.getString("info");
								handler.sendMessage(msg);
							}
							dialog.dismiss();
						}
					} catch (JSONException e) {
						dialog.dismiss();
						e.printStackTrace();
					}
				}
			}.start();
		} else {
			Toast.makeText(copyTeacherCopyHomeworkEvaluateActivtity.this, "作业评分不能为空！", Toast.LENGTH_SHORT).show();

		}
	}

	/**
	 * 添加收藏记录task
	 * 
	 * @param homeShow
	 */
	public void addCollection(final HomeShow homeShow) {
		// On success the collect flag and icon change together, so the next tap of collectImage
		// sends a cancel request instead.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == AppConstants.inactiveFlag) {
					Toast.makeText(copyTeacherCopyHomeworkEvaluateActivtity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				} else if (msg.what == AppConstants.activeFlag) {
					homeShow.setIsConllect(AppConstants.moduleOne);
					collectImage.setSelected(true);
				}

			}
		};
		new Thread() {
			@Override
			public void run() {
				super.run();
				SharedPreferences sharedPre = getSharedPreferences("news", Context.MODE_PRIVATE);
				int userId = sharedPre.getInt("userId", 0);
				String token = sharedPre.getString("token", "");
				Map<String, String> params = new HashMap<>();
				params.put("token", token);
				params.put("userId", "" + userId);
				// The submission's homeworkInfoId is sent as the collected item's id, and the
				// homework body as its title.
				params.put("noticeId", "" + homeworkInfoId);
				params.put("title", homeShow.getBody());
				params.put("noticeType", AppConstants.levelZero + "");
				params.put("type", AppConstants.visibleFlag + "");
				String requestUrl = "/user/addConllection.html";
				String jsonInfo = HttpUtils.request(requestUrl, params);
				Log.d("json,readhome", jsonInfo + homeworkInfoId + "--" + homeworkInfoId);
				// An empty response sends no message, so the icon stays as it was.
				if (!jsonInfo.equals("")) {
					try {
						JSONObject jsonObject = new JSONObject(jsonInfo);
						if (((String) jsonObject.get("status")).equals(AppConstants.successCode)) {
							Message msg = new Message();
							msg.what = AppConstants.activeFlag;
							msg.obj = jsonObject.getString("info");
							handler.sendMessage(msg);
						} else {
							Message msg = new Message();
							msg.what = AppConstants.inactiveFlag;
							msg.obj = jsonObject.getString("info");
							handler.sendMessage(msg);

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}
		}.start();

	}

	/***
	 * 取消作业收藏
	 * 
	 */
	public void cancelCollection(final HomeShow homeShow) {
		// Mirrors addCollection: success clears the collect flag and icon, so the next tap sends
		// an add request.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == AppConstants.inactiveFlag) {
					Toast.makeText(copyTeacherCopyHomeworkEvaluateActivtity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				} else if (msg.what == AppConstants.activeFlag) {
					homeShow.setIsConllect(AppConstants.moduleZero);
					collectImage.setSelected(false);
				}

			}
		};

		new Thread() {

			public void run() {

				super.run();
				SharedPreferences sharedPre = getSharedPreferences("news", Context.MODE_PRIVATE);
				int userId = sharedPre.getInt("userId", 0);
				String token = sharedPre.getString("token", "");
				Map<String, String> params = new HashMap<>();
				params.put("token", token);
				params.put("userId", "" + userId);
				params.put("noticeId", "" + homeworkInfoId);
				// The cancel request sends type "1" and no title or notice type.
				params.put("type", "1");
				String requestUrl = "/user/canelConllection.html";
				String jsonInfo = HttpUtils.request(requestUrl, params);
				Log.d("json,readhome", jsonInfo);
				if (!jsonInfo.equals("")) {
					try {
						JSONObject jsonObject = new JSONObject(jsonInfo);
						if (((String) jsonObject.get("status")).equals(AppConstants.successCode)) {
							Message msg = new Message();
							msg.obj = jsonObject.getString("info");
							msg.what = AppConstants.activeFlag;
							handler.sendMessage(msg);
						} else {
							Message msg = new Message();
							msg.what = AppConstants.inactiveFlag;
							msg.obj = jsonObject.getString("info");
							handler.sendMessage(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}
		}.start();
	}

	/**
	 * Grid adapter for the homework's picture URLs; each cell opens the viewer on the whole list.
	 */
	public class ImageAdapter extends BaseAdapter {
		private List<String> imageUrls;

		public ImageAdapter(List<String> urls) {
			imageUrls = urls;
		}

		@Override
		public int getCount() {
			return imageUrls.size();
		}

		@Override
		public Object getItem(int position) {
			return imageUrls.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.hrozontal_list_image, null);
			}
			ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
			// The thumbnail is shown through the application image loader.
			ExampleApplication.getImageLoader().display(imageUrls.get(position), imageView);
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position is the index into imageUrls, so the viewer opens on the tapped
					// picture.
					showPictureViewer(imageUrls, position);
				}
			});
			return convertView;
		}

	}

	/**
	 * Receives the parsed HomeShow and binds it; messages with any other code are ignored.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == AppConstants.activeFlag) {
				bindHomework((HomeShow) msg.obj);

			}
		}
	};

	public class HomeworkDetailTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			// execute was given an Integer[], so this cast matches; loadDetail ignores the values.
			return loadDetail((Integer[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleDetailResult((String) result);
		}

		/**
		 * Runs on the background thread and returns the raw response text for handleDetailResult.
		 */
		protected String loadDetail(Integer... params) {
			SharedPreferences sharedPre = getSharedPreferences("news", MODE_PRIVATE);
			String token = sharedPre.getString("token", "");
			int userId = sharedPre.getInt("userId", 0);
			Map<String, String> entityMap = new HashMap<>();
			entityMap.put("userId", "" + userId);
			entityMap.put("token", token);
			// The detail is looked up by the "homeid" extra and the current student's id.
			entityMap.put("homeworkId", "" + homeworkId);
			entityMap.put("studentId", studentId + "");
			String requestUrl = "/teacher/getHomeworkDetailForTea.html";
			String responseText = HttpUtils.request(requestUrl, entityMap);
			Log.d("jsonfinishhome", responseText + "====" + homeworkInfoId + studentId + userId);
			return responseText;
		}

		/**
		 * Status "0" shows the server's info; "200" parses the info object into a HomeShow. Other
		 * statuses do nothing, and a null or unparsable response is only logged.
		 */
		protected void handleDetailResult(String responsText) {
			try {
				JSONObject rootObject = new JSONObject(responsText);
				String status = rootObject.getString("status");
				if (status.equals("0")) {
					Toast
							.makeText(copyTeacherCopyHomeworkEvaluateActivtity.this,
									(String) rootObject.get("info"), Toast.LENGTH_SHORT).show();
				} else if (status.equals("200")) {
					HomeShow home = HomeShow.ToProject(rootObject
							.getJSONObject("info"));
					
					// This already runs on the UI thread; the message only queues bindHomework on
					// messageHandler.
					Message message = new Message();
					message.what = AppConstants.activeFlag;
					message.obj = home;
					messageHandler.sendMessage(message);
				}
			} catch (Exception e) {
				Log.d("eeeeee", e.toString());
			}

			super.onPostExecute(responsText);
		}

	}

}
