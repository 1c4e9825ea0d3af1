/*
 * Shows one student's finished homework to a teacher and collects a grade and a written comment
 * for it. onCreate reads the login id and token from the "news" preferences, and the homework list
 * and index from the intent. DetailLoadTask then fetches the detail, and its result goes through
 * messageHandler to showHomework, which fills the views and wires the grade, collection and share
 * controls. Pressing finish sends the chosen grade and the edit box text through submitEvaluate,
 * and success stores that text as a reusable phrase in the local history table that HistoryAdapter
 * lists.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import android.app.Activity;
import android.app.Dialog;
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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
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

public class TeacherCopyHomeworkEvaluateActivtity extends Activity implements View.OnClickListener {

    /**
     * Read once in onCreate and used by ClassRingTask; the other requests read the preferences
     * again on their own thread.
     */
    private int userId;//登录者用户id

    private TextView backButton;//返回键
    private TextView finishButton;//完成按钮

    private EditText evaluateEdit;//输入框
    private TextView timeText;//时间文字
    private TextView typeText;//类型文字
    private TextView useTimeText;//用时文字
    private TextView bodyText;//标题文字

    private ListView evaluateList;

    private String token;
    private TextView pagerText;//页数
    /**
     * Size of homeworkList, used only for the page label.
     */
    private int pageCount;
    /**
     * Phrases stored under id 5 in the history table. After a delete the field is replaced with a
     * fresh query result rather than edited in place.
     */
    private List<String> historyList;
    /**
     * Phrases tapped once in the quick list. They are kept outside the rows so a recycled row can
     * redraw its highlight in getView.
     */
    private List<String> highlightedPhrases = new ArrayList<String>();
    private HistoryAdapter historyAdapter;
    /**
     * Comes from the "homeid" extra, defaulting to 0. It is sent with the detail, share and submit
     * requests and handed on when paging.
     */
    private int homeworkId;
    private int studentId;
    /**
     * Taken from the current list entry. Submit sends it as homeworkInfoId, and both collection
     * requests send it as noticeId.
     */
    private String homeworkInfoId;
    /**
     * Shared by the share dialog and the tip dialog, so later dismiss calls act on whichever of
     * them was created last.
     */
    private Dialog shareDialog;//弹窗
    private ImageView shareButton;
    private DatabaseHelper historyDbHelper;
    private TextView wordTabButton;//词语tab
    private TextView fastTabButton;//快捷tab
    private TextView speakText;//老师评语
    private ImageShowView imageShowView;
    private Dialog fullDialog;
    private View pictureView;
    private MyGridView pictureGrid;
    private TextView lastButton;
    private TextView nextButton;
    /**
     * Handed unchanged to the neighbouring screen when paging, together with the new index.
     */
    private ArrayList<TeacherSHome> homeworkList;
    private String pendingWord = "";
    /**
     * An empty string means no grade is chosen. It is set from the server detail and by the three
     * grade buttons; submitEvaluate refuses "" and "null".
     */
    private String score = "";//作业成绩
    /**
     * Index into homeworkList of the entry shown; the neighbours are currentIndex - 1 and
     * currentIndex + 1.
     */
    private int currentIndex;
    private RelativeLayout scoreLayout;
    private TextView scoreAButton;
    private TextView scoreAPlusButton;
    private TextView scoreAMinusButton;
    private ImageView scoreImage;
    /**
     * Filled from the detail reply's "imageData" field.
     */
    private String imageData;

    private ImageView collectImage;

    private TextView pendingText;

    private TextView teacherSpeakText;
    private TextView studentNameText;
    private String studentName;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The intent must carry a non-empty "data" list and a "current" index inside it, because
        // the list entry is read before any view is built.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_copyhomework_evaluate);

        final SharedPreferences readPreferences = this.getSharedPreferences("news", MODE_PRIVATE);
        // Falls back to 0 and an empty token when nothing is stored.
        userId = readPreferences.getInt("userId", 0);
        token = readPreferences.getString("token", "");
        homeworkList = this.getIntent().getParcelableArrayListExtra("data");
        currentIndex = this.getIntent().getIntExtra("current", 0);
        studentId= homeworkList.get(currentIndex).getStudentId();
        homeworkInfoId = homeworkList.get(currentIndex).getHomeworkInfoId();
        studentName=homeworkList.get(currentIndex).getStudentName();
        homeworkId = getIntent().getIntExtra("homeid", 0);
        // Must be set before initViews, which builds the page label from currentIndex and
        // pageCount.
        pageCount = homeworkList.size();
        initViews();
        // Runs after initViews because the detail result writes into the views found there.
        new DetailLoadTask().execute();
    }


    /**
     * Created on the main thread, so showHomework runs on the UI thread. DetailLoadTask posts here
     * with activeFlag once it has parsed a detail, and any other message is ignored.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == AppConstants.activeFlag) {
                showHomework((HomeShow) msg.obj);//作业信息初始化的方法
            }
        }
    };

    /**
     * Fills the screen from one detail. It also attaches listeners that capture this HomeShow, so
     * the collection, grade and share controls act on the loaded homework.
     */
    private void showHomework(final HomeShow home) {
        String createData = home.getCreateTime();
        // Keeps only the first 10 characters of a longer creation time; for example, a
        // 19-character timestamp is cut to 10, while a shorter value is shown whole.
        if (createData.length() > 10) {
            createData = createData.substring(0, 10);
        }
        timeText.setText(createData);
        typeText.setText(home.getName());
        useTimeText.setText("用时：" + home.getFinishTime() + "分钟");
        speakText.setText(home.getEvaluate());

        bodyText.setText(home.getBody());
        teacherSpeakText.setText(home.getTeaComment());
        studentNameText.setText(studentName);
        // Looked up here rather than in initViews, before the grade branches below use it.
        scoreImage = (ImageView) findViewById(R.id.score_image);
        if (home.getIsConllect() == AppConstants.moduleOne) {
            collectImage.setSelected(true);
        } else {
            collectImage.setSelected(false);
        }

        // Replaces the listener that initViews set on the same image. It checks the flag on every
        // tap, and the add and cancel handlers update that flag, so taps alternate between adding
        // and cancelling.
        collectImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (home.getIsConllect() == AppConstants.moduleOne) {
                    cancelCollection(home);
                } else {
                    addCollection(home);
                }
            }
        });


        // The server may send the text "null" for no comment; only other values are copied into
        // the edit box.
        if (!home.getTeaComment().equals("null")) {
            evaluateEdit.setText(home.getTeaComment());
        }
        // Seeds the grade from the server so that an already graded homework can be submitted
        // again without choosing a grade.
        score = home.getScore();

        // A grade of A, A+ or A- hides the grade buttons and shows the matching badge. Any other
        // value, including "" or "null", shows the buttons instead.
        if (home.getScore().equals("A")) {
            scoreLayout.setVisibility(View.GONE);
            scoreImage.setVisibility(View.VISIBLE);
            scoreImage.setImageResource(R.drawable.home_score_a);
        } else if (home.getScore().equals("A+")) {
            scoreLayout.setVisibility(View.GONE);
            scoreImage.setVisibility(View.VISIBLE);
            scoreImage.setImageResource(R.drawable.home_score_ajia);
        } else if (home.getScore().equals("A-")) {
            scoreLayout.setVisibility(View.GONE);
            scoreImage.setVisibility(View.VISIBLE);
            scoreImage.setImageResource(R.drawable.home_score_ajian);
        } else {
            scoreImage.setVisibility(View.GONE);
            scoreLayout.setVisibility(View.VISIBLE);
        }

        // The three grade buttons work as a radio group that can be cleared. A tap resets the
        // other two buttons to normal and then toggles this one.
        scoreAMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                scoreAButton.setBackgroundResource(R.drawable.teacher_home_evalute_normal);
                scoreAButton.setTextColor(getResources().getColor(R.color.bluck_bg));
                scoreAPlusButton.setTextColor(getResources().getColor(R.color.bluck_bg));
                scoreAPlusButton.setBackgroundResource(R.drawable.teacher_home_evalute_normal);
                // Example: if nothing is chosen, a tap sets score to this button's text and
                // highlights it; a second tap sets score back to "" and restores the normal look.
                if (scoreAMinusButton.isSelected()) {
                    scoreAMinusButton.setBackgroundResource(R.drawable.teacher_home_evalute_normal);
                    score = "";
                    scoreAMinusButton.setTextColor(getResources().getColor(R.color.bluck_bg));
                } else {
                    scoreAMinusButton.setBackgroundResource(R.drawable.teacher_home_evalute_foucs);
                    score = scoreAMinusButton.getText().toString();
                    scoreAMinusButton.setTextColor(getResources().getColor(R.color.writer));
                }
                scoreAButton.setSelected(false);
                scoreAPlusButton.setSelected(false);
                // The selected flag is derived from score rather than flipped, so the flag and the
                // stored grade always agree after a tap.
                scoreAMinusButton.setSelected(!score.equals(""));
                Log.d("json",score);
            }
        });

        scoreAButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                scoreAMinusButton.setBackgroundResource(R.drawable.teacher_home_evalute_normal);
                scoreAMinusButton.setTextColor(getResources().getColor(R.color.bluck_bg));
                scoreAPlusButton.setTextColor(getResources().getColor(R.color.bluck_bg));
                scoreAPlusButton.setBackgroundResource(R.drawable.teacher_home_evalute_normal);
                // The view here is scoreAButton itself, so this check reads the same flag as the
                // other buttons read from their own fields.
                if (view.isSelected()) {
                    scoreAButton.setBackgroundResource(R.drawable.teacher_home_evalute_normal);
                    score = "";
                    scoreAButton.setTextColor(getResources().getColor(R.color.bluck_bg));
                } else {
                    scoreAButton.setBackgroundResource(R.drawable.teacher_home_evalute_foucs);
                    score = scoreAButton.getText().toString();
                    scoreAButton.setTextColor(getResources().getColor(R.color.writer));
                }
                scoreAPlusButton.setSelected(false);
                scoreAMinusButton.setSelected(false);
                scoreAButton.setSelected(!score.equals(""));
                Log.d("json",score);
            }
        });

        // Same clearable toggle as the other two buttons; picking A+ while A is chosen clears A
        // and sets score to this button's text.
        scoreAPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                scoreAMinusButton.setBackgroundResource(R.drawable.teacher_home_evalute_normal);
                scoreAMinusButton.setTextColor(getResources().getColor(R.color.bluck_bg));
                scoreAButton.setTextColor(getResources().getColor(R.color.bluck_bg));
                scoreAButton.setBackgroundResource(R.drawable.teacher_home_evalute_normal);
                if (scoreAPlusButton.isSelected()) {
                    scoreAPlusButton.setBackgroundResource(R.drawable.teacher_home_evalute_normal);
                    score = "";
                    scoreAPlusButton.setTextColor(getResources().getColor(R.color.bluck_bg));
                } else {
                    scoreAPlusButton.setBackgroundResource(R.drawable.teacher_home_evalute_foucs);
                    score = scoreAPlusButton.getText().toString();
                    scoreAPlusButton.setTextColor(getResources().getColor(R.color.writer));
                }
                scoreAButton.setSelected(false);
                scoreAMinusButton.setSelected(false);
                scoreAPlusButton.setSelected(!score.equals(""));
                Log.d("json",score);
            }
        });
        // The adapter receives the list object from the detail. Tapping a thumbnail opens the
        // full-screen viewer on that list at the tapped position.
        pictureGrid.setAdapter(new ImageAdapter(home.getImageList()));
        // Shares the teacher comment and name from the loaded detail, not the text currently in
        // the edit box.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                showShareDialog(home.getTeaComment(), home.getName());
            }
        });
    }

    /**
     * Builds a centred dialog that can only be closed with its buttons. Confirming posts the
     * content and title through ClassRingTask, and the dialog stays open until that request
     * succeeds.
     */
    public void showShareDialog(final String content, final String title) {
        final View dialogView = this.getLayoutInflater().inflate(R.layout.home_share_dialog, null);
        shareDialog = new Dialog(this, R.style.MyDialogStyle);
        shareDialog.setContentView(dialogView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        shareDialog.setCanceledOnTouchOutside(false);

        // The width and height set on these attributes take effect only through
        // onWindowAttributesChanged below.
        WindowManager.LayoutParams layoutParams = shareDialog.getWindow().getAttributes();
        shareDialog.getWindow().setGravity(Gravity.CENTER);
        layoutParams.width = LinearLayout.LayoutParams.FILL_PARENT;
        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        shareDialog.onWindowAttributesChanged(layoutParams);
        shareDialog.show();

        final TextView cancelButton = (TextView) dialogView.findViewById(R.id.cancel);
        final TextView saveButton = (TextView) dialogView.findViewById(R.id.toshare);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                shareDialog.dismiss();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // A new task is started on every tap, so repeated taps send repeated posts.
                new ClassRingTask().execute(content, title);
            }
        });
    }

    /**
     * Posts the homework to the class ring on a background thread and reports the server reply on
     * the UI thread.
     */
    private class ClassRingTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(final String... params) {
            final String content = params[0];
            final String title = params[1];
            Map<String, String> args = new HashMap<String, String>();
            // The grade and student fields come from the activity's fields; imgKey and videoUrl
            // are always sent empty and isClassRing is always "1".
            args.put("userId", "" + userId);
            args.put("token", token);
            args.put("content", content);
            args.put("imgKey", "");
            args.put("homeworkId", "" + homeworkId);
            args.put("workType", "" + AppConstants.levelZero);
            args.put("studentName", studentName);
            args.put("studentId", "" + studentId);
            args.put("courseName", title);
            args.put("isClassRing", "1");
            args.put("videoUrl", "");

            // HttpUtils.request returns the response body, and onPostExecute receives it on the UI
            // thread.
            return HttpUtils.request("/writeClassRingForTeacher.html", args);
        }

        @Override
        protected void onPostExecute(final String str) {
            handleClassRingResult(str);
            super.onPostExecute(str);
        }

        /**
         * Status "0" shows the server message. Status "200" shows it, closes the dialog and
         * finishes the activity. Other statuses do nothing, and a reply that cannot be parsed is
         * only logged.
         */
        protected void handleClassRingResult(final String str) {
            try {
                JSONObject jsonObject = new JSONObject(str);
                Log.d("json,classround",jsonObject.toString()+"--"+imageData);
                String state = jsonObject.getString("status");
                if (state.equals("0")) {
                    Toast.makeText(TeacherCopyHomeworkEvaluateActivtity.this, (String) jsonObject.get("info"), Toast.LENGTH_SHORT).show();
                } else if (state.equals("200")) {
                    Toast.makeText(TeacherCopyHomeworkEvaluateActivtity.this, (String) jsonObject.get("info"), Toast.LENGTH_SHORT).show();
                    shareDialog.dismiss();
                    finish();
                }
            } catch (Exception e) {
                Log.d("eeeeee", e.toString());
            }
        }
    }

    /**
     * Wraps each URL in a PhotoItem, using the URL as its image key, and shows all of them in a
     * full-screen pager. Tapping an image closes the viewer and clears both references; a long
     * press offers to save that image.
     */
    public void showPictureViewer(final List<String> imageList, final int current) {
        ArrayList<PhotoItem> photoItems = new ArrayList<PhotoItem>();
        for (int i = 0; i < imageList.size(); i++) {
            PhotoItem photoItem = new PhotoItem();
            photoItem.setImgKey(imageList.get(i));
            photoItems.add(photoItem);
        }
        fullDialog = new Dialog(this, R.style.FullWindowDialog);
        fullDialog.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
        fullDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Sizes the activity's own window, not the dialog's, to fill the screen.
        this.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        pictureView = this.getLayoutInflater().inflate(R.layout.activity_classround_pictureshow, null);
        imageShowView = (ImageShowView) pictureView.findViewById(R.id.cycleView);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        imageShowView.setLayoutParams(layoutParams);
        ImageShowView.ShowItemListener showItemListener = new ImageShowView.ShowItemListener() {
            @Override
            public void onItemClick(final int pos, final View v) {
                fullDialog.dismiss();
                pictureView = null;
                fullDialog = null;
            }

            @Override
            public void loadImage(final String url, final ImageView imageView) {
                // The viewer loads through getHelper, while the thumbnails in ImageAdapter load
                // through getImageLoader.
                ExampleApplication.getHelper().display(url, imageView);
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setAdjustViewBounds(true);
                imageView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(final View view) {
                        showSaveDialog(url);
                        // Returning true consumes the long press, so the tap that closes the viewer
                        // does not also run.
                        return true;
                    }
                });
            }
        };
        // The items must be set before setCurrent below so that the index refers to a loaded page.
        imageShowView.setImageResources(photoItems, showItemListener);
        fullDialog.setContentView(pictureView);
        fullDialog.show();
        imageShowView.setCurrent(current);
    }

    /**
     * 保存图片
     */
    public void showSaveDialog(final String imageUrl) {
        final View dialogView = this.getLayoutInflater().inflate(R.layout.save_picture, null);
        final Dialog saveDialog = new Dialog(TeacherCopyHomeworkEvaluateActivtity.this, R.style.MyDialogStyle);
        saveDialog.setContentView(dialogView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        saveDialog.setCanceledOnTouchOutside(false);

        WindowManager.LayoutParams layoutParams = saveDialog.getWindow().getAttributes();
        saveDialog.getWindow().setGravity(Gravity.BOTTOM);
        layoutParams.width = LinearLayout.LayoutParams.FILL_PARENT;
        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        saveDialog.onWindowAttributesChanged(layoutParams);
        saveDialog.show();

        final TextView saveButton = (TextView) dialogView.findViewById(R.id.save);
        TextView cancelButton = (TextView) dialogView.findViewById(R.id.cancel);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Loads the bitmap for the URL and writes it to a file, which is then added to the
                // system gallery.
                File picFile = EmojiFilter.saveBitmap(ExampleApplication.getHelper().loadBitmap(imageUrl));
                //把文件插入到系统图库
                try {
                    // insertImage returns null when it cannot add the image. Throwing here sends
                    // that case into the same catch as a missing file, so both show the failure
                    // toast and close the dialog.
                    if (MediaStore.Images.Media.insertImage(getContentResolver(), picFile.getAbsolutePath(), picFile.getName(), null) == null) {
                        throw new FileNotFoundException(picFile.getPath());
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    saveDialog.dismiss();
                    Toast.makeText(TeacherCopyHomeworkEvaluateActivtity.this, "图片保存失败！", Toast.LENGTH_SHORT).show();
                    return;
                }
                //保存图片后发送广播通知更新数据库
                final Uri uri = Uri.parse("file://" + picFile.getPath());
                // Asks the media scanner to index the saved file so that gallery apps list it.
                TeacherCopyHomeworkEvaluateActivtity.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

                saveDialog.dismiss();
                Toast.makeText(TeacherCopyHomeworkEvaluateActivtity.this, "图片保存成功！", Toast.LENGTH_SHORT).show();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                saveDialog.dismiss();
            }
        });
    }

    /**
     * Shows a single image in a full-screen dialog, and a tap on the image closes it. The local
     * dialog hides the fullDialog field, so the field is left untouched.
     */
    public void showFullImage(final String imageUrl) {
        final Dialog fullDialog = new Dialog(this, R.style.FullWindowDialog);
        fullDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        ImageView imageView = new ImageView(this);
        ExampleApplication.getHelper().display(imageUrl, imageView);
        fullDialog.setContentView(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                fullDialog.dismiss();
            }
        });
        fullDialog.show();
    }

    /**
     * Feeds the image grid from a list of image URLs.
     */
    public class ImageAdapter extends BaseAdapter {

        private List<String> images;

        public ImageAdapter(final List<String> images) {
            this.images = images;
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(final int i) {
            return images.get(i);
        }

        @Override
        public long getItemId(final int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, final ViewGroup viewGroup) {
            // Recycled rows get their image and click listener bound again, so each row opens the
            // viewer at its own position.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.hrozontal_list_image, null);
            }
            final ImageView imageView = (ImageView) view.findViewById(R.id.image);
            ExampleApplication.getImageLoader().display(images.get(position), imageView);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    showPictureViewer(images, position);
                }
            });
            return view;
        }
    }

    /**
     * Binds the views and the activity-level listeners and loads the phrase history. showHomework
     * later adds listeners that depend on the loaded detail.
     */
    private void initViews() {
        finishButton = (TextView) findViewById(R.id.finish);
        finishButton.setOnClickListener(this);

        collectImage = (ImageView) findViewById(R.id.collect_image);
        bodyText = (TextView) findViewById(R.id.home_body);
        timeText = (TextView) findViewById(R.id.home_time);
        useTimeText = (TextView) findViewById(R.id.home_usetime);
        typeText = (TextView) findViewById(R.id.home_type);


        backButton = (TextView) findViewById(R.id.go_back);
        backButton.setOnClickListener(this);
        teacherSpeakText=(TextView) findViewById(R.id.teacher_speak);
        studentNameText=(TextView)findViewById(R.id.student_name);

        collectImage = (ImageView) findViewById(R.id.collect_image);
        collectImage.setOnClickListener(this);
        shareButton = (ImageView) findViewById(R.id.share);
        speakText = (TextView) findViewById(R.id.speak);
        pictureGrid = (MyGridView) findViewById(R.id.finish_picture);
        pagerText = (TextView) findViewById(R.id.pager_id);
        evaluateEdit = (EditText) findViewById(R.id.evaluate_et);
        evaluateList = (ListView) findViewById(R.id.evaluate_lv);
        wordTabButton = (TextView) findViewById(R.id.evaluate_wrod);
        fastTabButton = (TextView) findViewById(R.id.evaluate_fast);
        fastTabButton.setOnClickListener(this);
        wordTabButton.setOnClickListener(this);
        // Example: index 2 in a list of 5 shows page 3 of 5.
        pagerText.setText("当前第" + (currentIndex + 1) + "页，共" + pageCount + "页");

        scoreLayout = (RelativeLayout) findViewById(R.id.home_score);
        scoreAButton = (TextView) findViewById(R.id.home_score_a);
        scoreAPlusButton = (TextView) findViewById(R.id.home_score_ajia);
        scoreAMinusButton = (TextView) findViewById(R.id.home_score_ajian);
        lastButton = (TextView) findViewById(R.id.last);
        nextButton = (TextView) findViewById(R.id.next);
        lastButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        historyDbHelper = new DatabaseHelper(this);
        // Loaded once here; later changes come from the delete button reloading the list.
        historyList = queryHistory(historyDbHelper);
        historyAdapter = new HistoryAdapter();
        evaluateList.setAdapter(historyAdapter);
    }

    /**
     * Handles back, finish, the two comment tabs and paging.
     */
    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.go_back:
                finish();
                break;
            case R.id.finish:
                // Sends the grade chosen at the moment of the tap; the comment text itself is read
                // inside submitEvaluate.
                submitEvaluate(homeworkId + "", studentId, pendingWord, score);
                break;
            // The two tabs switch between typing a comment and picking a saved phrase; only one of
            // the edit box and the list is visible at a time.
            case R.id.evaluate_fast:
                evaluateEdit.setVisibility(View.GONE);
                evaluateList.setVisibility(View.VISIBLE);
                fastTabButton.setTextColor(getResources().getColor(R.color.spinner_bg));
                wordTabButton.setTextColor(getResources().getColor(R.color.bluck));
                break;
            case R.id.evaluate_wrod:
                evaluateList.setVisibility(View.GONE);
                evaluateEdit.setVisibility(View.VISIBLE);
                wordTabButton.setTextColor(getResources().getColor(R.color.spinner_bg));
                fastTabButton.setTextColor(getResources().getColor(R.color.bluck));
                break;
            case R.id.last:
                // Paging opens another activity class with the same list and the neighbouring
                // index. Finishing first keeps this screen out of the back stack, so back does not
                // return to it.
                if (currentIndex > 0) {
                    Intent intent1 = new Intent(TeacherCopyHomeworkEvaluateActivtity.this, copyTeacherCopyHomeworkEvaluateActivtity.class);
                    intent1.putExtra("homeid", homeworkId);
                    intent1.putParcelableArrayListExtra("data", homeworkList);
                    intent1.putExtra("current", currentIndex - 1);
                    finish();
                    startActivity(intent1);
                } else {
                    Toast.makeText(TeacherCopyHomeworkEvaluateActivtity.this, "当前已经是第一页", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.next:
                // Example: with 5 entries, index 4 is the last one and only shows the toast.
                if (currentIndex < homeworkList.size() - 1) {
                    Intent intent1 = new Intent(TeacherCopyHomeworkEvaluateActivtity.this, copyTeacherCopyHomeworkEvaluateActivtity.class);
                    intent1.putExtra("homeid", homeworkId);
                    intent1.putParcelableArrayListExtra("data", homeworkList);
                    intent1.putExtra("current", currentIndex + 1);
                    finish();
                    startActivity(intent1);
                } else {
                    Toast.makeText(TeacherCopyHomeworkEvaluateActivtity.this, "当前已经是最后一页", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 保存评语历史记录
     */
    public static void saveHistory(final DatabaseHelper dbHelper, final String word) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        List<String> list = queryHistory(dbHelper);
        if (!list.contains(word)) {
            //插入评语
            database.execSQL("insert into history (id,content)values(?,?)", new Object[]{5, word});
        }
        database.close();
    }

    /**
     * Removes every history row with this exact text, whatever its id.
     */
    public static void deleteHistory(final DatabaseHelper dbHelper, final String word) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        database.delete("history", "content=?", new String[]{word});
    }

    /**
     * Returns the id-5 phrases in the order SQLite returns them, or an empty list when there are
     * none.
     */
    public static List<String> queryHistory(final DatabaseHelper dbHelper) {
        List<String> list = new ArrayList<String>();
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        // Only id 5 rows are read, which are the rows saveHistory writes.
        Cursor cursor = database.rawQuery("select * from history where id=5", null);
        while (cursor.moveToNext()) {
            Integer id = cursor.getInt(cursor.getColumnIndex("id"));
            String word = cursor.getString(cursor.getColumnIndex("content"));
            list.add(word);
        }
        cursor.close();
        return list;
    }

    /**
     * Reads the outer historyList on every call, so assigning a new list to that field and
     * notifying is enough to refresh the rows.
     */
    class HistoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return historyList.size();
        }

        @Override
        public Object getItem(final int i) {
            return historyList.get(i);
        }

        @Override
        public long getItemId(final int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, final ViewGroup viewGroup) {
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.teacher_module_item, null);
            }
            final TextView nameText = (TextView) view.findViewById(R.id.modul_name);
            final ImageView deleteButton = (ImageView) view.findViewById(R.id.modul_delete);
            nameText.setText(historyList.get(position));
            // Rows are recycled, so the highlight is restored from highlightedPhrases rather than
            // kept in the row view.
            boolean highlighted = highlightedPhrases.contains(historyList.get(position));
            nameText.setSelected(highlighted);
            nameText.setTextColor(getResources().getColor(highlighted ? R.color.yellow : R.color.bluck_bg));
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Deletes by the phrase's text, then reloads the list from the database before
                    // redrawing, so the rows match the stored rows.
                    deleteHistory(historyDbHelper, historyList.get(position));
                    historyList = queryHistory(historyDbHelper);
                    historyAdapter.notifyDataSetChanged();
                }
            });

            nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The first tap highlights the phrase and remembers it. The second tap clears
                    // it and copies the phrase into the edit box, replacing any text already
                    // there.
                    if (!view.isSelected()) {
                        nameText.setTextColor(getResources().getColor(R.color.yellow));
                        view.setSelected(true);
                        highlightedPhrases.add(historyList.get(position));
                    } else {
                        nameText.setTextColor(getResources().getColor(R.color.bluck_bg));
                        view.setSelected(false);
                        highlightedPhrases.remove(historyList.get(position));
                        evaluateEdit.setText(historyList.get(position));
                    }
                }
            });
            return view;
        }
    }

    /**
     * Shows a centred prompt in the shared shareDialog field, which a tap outside can close.
     * submitEvaluate's background thread dismisses it through that field.
     */
    public void showTipDialog() {
        final View dialogView = this.getLayoutInflater().inflate(R.layout.dialog_tishi, null);
        shareDialog = new Dialog(this, R.style.MyDialogStyle);
        shareDialog.setContentView(dialogView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        shareDialog.setCanceledOnTouchOutside(true);

        WindowManager.LayoutParams layoutParams = shareDialog.getWindow().getAttributes();
        shareDialog.getWindow().setGravity(Gravity.CENTER);
        layoutParams.width = LinearLayout.LayoutParams.FILL_PARENT;
        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        shareDialog.onWindowAttributesChanged(layoutParams);
        shareDialog.show();

        TextView tishiBody = (TextView) dialogView.findViewById(R.id.dialog_body);
    }

    /**
     * 提交作业评论
     */
    public void submitEvaluate(final String homwworkId, final int studentId, final String pendingText, final String score) {
        // A missing grade stops the request before any dialog or thread is started.
        if(score.equals("")||score.equals("null"))
        {
            Toast.makeText(TeacherCopyHomeworkEvaluateActivtity.this, "作业评分不能为空！", Toast.LENGTH_SHORT).show();

        }else {
            // The text is read on the UI thread before the thread starts. The same value is sent
            // as the comment and is saved to history on success.
            final String content = evaluateEdit.getText().toString();
            showTipDialog();
            // Branches on 0 and 1. Showing the message toast and saving to history happen here, on
            // the thread that called submitEvaluate.
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(final Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == 0) {
                        Toast.makeText(TeacherCopyHomeworkEvaluateActivtity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    } else if (msg.what == 1) {
                        finishButton.setVisibility(View.VISIBLE);
                        Toast.makeText(TeacherCopyHomeworkEvaluateActivtity.this, "评论成功！", Toast.LENGTH_SHORT).show();
                        saveHistory(historyDbHelper, content);
                    }
                }
            };
            // The thread reads the token and user id from the preferences again instead of using
            // the fields.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    final SharedPreferences readPreferences = TeacherCopyHomeworkEvaluateActivtity.this.getSharedPreferences("news", MODE_PRIVATE);
                    final String token = readPreferences.getString("token", "");
                    final int userId = readPreferences.getInt("userId", 0);
                    Map<String, String> args = new HashMap<String, String>();
                    args.put("homeworkInfoId", "" + homeworkInfoId);
                    args.put("teaComment", content);
                    args.put("homeworkId", homwworkId);
                    args.put("studentId", "" + studentId);
                    args.put("score",score);
                    args.put("userId", "" + userId);
                    args.put("token", token);
                    String str = HttpUtils.request("/teacher/addTeaComment.html", args);
                    // An empty response sends no message and leaves the tip dialog open.
                    if (!str.equals("")) {
                        try {
                            JSONObject jsonObject = new JSONObject(str);
                            Log.d("jsoneval",jsonObject.toString()+"--"+content+"---"+homeworkInfoId+"--"+homwworkId);
                            String sta = (String) jsonObject.get("status");
                            // Status "200" posts activeFlag and anything else posts inactiveFlag,
                            // each carrying the server's info text.
                            if (sta.equals("200")) {
                                Message message = new Message();
                                message.what = AppConstants.activeFlag;
                                message.obj = jsonObject.getString("info");
                                handler.sendMessage(message);
                            } else {
                                Message message = new Message();
                                message.what = AppConstants.inactiveFlag;
                                message.obj = jsonObject.getString("info");
                                handler.sendMessage(message);
                            }
                            // The tip dialog is closed after every reply that parses, whatever its
                            // status.
                            shareDialog.dismiss();
                        } catch (JSONException e) {
                            shareDialog.dismiss();
                            e.printStackTrace();
                        }

                    }
                }
            }.start();
        }

    }
    /**
     * 添加收藏作业
     */
    public void addCollection(final HomeShow homeShow) {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                super.handleMessage(msg);
                if (msg.what == AppConstants.inactiveFlag) {
                    Toast.makeText(TeacherCopyHomeworkEvaluateActivtity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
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
                SharedPreferences readPreferences = TeacherCopyHomeworkEvaluateActivtity.this.getSharedPreferences("news", MODE_PRIVATE);
                int userId = readPreferences.getInt("userId", 0);
                String token = readPreferences.getString("token", "");
                Map<String, String> maps = new HashMap<String, String>();
                maps.put("token", token);
                maps.put("userId", "" + userId);
                maps.put("noticeId", "" + homeworkInfoId);
                maps.put("title", homeShow.getBody());
                maps.put("noticeType", "" + AppConstants.levelZero);
                maps.put("type", "" + AppConstants.visibleFlag);
                final String str = HttpUtils.request("/user/addConllection.html", maps);
                Log.d("json,readhome", str + homeworkInfoId + "--" + homeworkInfoId);
                if (!str.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(str);
                        // The status is compared with AppConstants.successCode here, not with the
                        // literal "200" used elsewhere.
                        if (((String) jsonObject.get("status")).equals(AppConstants.successCode)) {
                            Message message = new Message();
                            message.what = AppConstants.activeFlag;
                            message.obj = jsonObject.getString("info");
                            handler.sendMessage(message);
                        } else {
                            Message message = new Message();
                            message.what = AppConstants.inactiveFlag;
                            message.obj = jsonObject.getString("info");
                            handler.sendMessage(message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }
    /**
     * 取消收藏作业
     */
    public void cancelCollection(final HomeShow homeShow) {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                super.handleMessage(msg);
                if (msg.what == AppConstants.inactiveFlag) {
                    Toast.makeText(TeacherCopyHomeworkEvaluateActivtity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                } else if (msg.what == AppConstants.activeFlag) {
                    homeShow.setIsConllect(AppConstants.moduleZero);
                    collectImage.setSelected(false);
                }
            }
        };
        new Thread() {
            @Override
            public void run() {
                super.run();
                SharedPreferences readPreferences = TeacherCopyHomeworkEvaluateActivtity.this.getSharedPreferences("news", MODE_PRIVATE);
                int userId = readPreferences.getInt("userId", 0);
                String token = readPreferences.getString("token", "");
                Map<String, String> maps = new HashMap<String, String>();
                maps.put("token", token);
                maps.put("userId", "" + userId);
                maps.put("noticeId", "" + homeworkInfoId);
                maps.put("type", "1");
                final String str = HttpUtils.request("/user/canelConllection.html", maps);
                Log.d("json,readhome", str);
                if (!str.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(str);
                        if (((String) jsonObject.get("status")).equals(AppConstants.successCode)) {
                            Message message = new Message();
                            message.obj = jsonObject.getString("info");
                            message.what = AppConstants.activeFlag;
                            handler.sendMessage(message);
                        } else {
                            Message message = new Message();
                            message.what = AppConstants.inactiveFlag;
                            message.obj = jsonObject.getString("info");
                            handler.sendMessage(message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Fetches the detail for the homework and student.
     */
    public class DetailLoadTask extends AsyncTask<Integer, String, String> {

        @Override
        protected String doInBackground(final Integer... integers) {
            SharedPreferences read = TeacherCopyHomeworkEvaluateActivtity.this.getSharedPreferences("news", MODE_PRIVATE);
            String token = read.getString("token", "");
            int userId = read.getInt("userId", 0);
            Map<String, String> args = new HashMap<String, String>();
            args.put("userId", "" + userId);
            args.put("token", token);
            // The request is keyed by homeworkId and studentId; homeworkInfoId appears only in the
            // log line.
            args.put("homeworkId", "" + homeworkId);
            args.put("studentId", "" + studentId);
            String httpStr = HttpUtils.request("/teacher/getHomeworkDetailForTea.html", args);
            Log.d("jsonfinishhome", httpStr + "====" + homeworkInfoId + studentId + userId);
            return httpStr;
        }


        @Override
        protected void onPostExecute(final String str) {
            handleDetailResult(str);


            super.onPostExecute(str);
        }

        /**
         * Status "0" shows the server message. Status "200" parses "info" into a HomeShow and
         * hands it to messageHandler. Any exception, including a reply that cannot be parsed, is
         * only logged, and the screen keeps its empty views.
         */
        protected void handleDetailResult(final String str) {
            try {
                JSONObject jsonObject = new JSONObject(str);
                Log.d("jsonfinishhome", jsonObject.toString() + "====" + homeworkInfoId + studentId);
                String state = jsonObject.getString("status");
                if (state.equals("0")) {
                    Toast.makeText(TeacherCopyHomeworkEvaluateActivtity.this, (String) jsonObject.get("info"), Toast.LENGTH_SHORT).show();
                } else if (state.equals("200")) {
                    HomeShow homeShow = HomeShow.ToProject(jsonObject.getJSONObject("info"));
                    // getString throws when "imageData" is missing, so in that case the HomeShow
                    // built above is never posted.
                    imageData = jsonObject.getJSONObject("info").getString("imageData");
                    Message message = new Message();
                    message.what = AppConstants.activeFlag;
                    message.obj = homeShow;
                    messageHandler.sendMessage(message);
                }
            } catch (Exception e) {
                Log.d("eeeeee", e.toString());
            }
        }
    }
}
