/*
 * Shows the detail of one finished homework, identified by the homeId intent extra, and lets the
 * parent bookmark it, view or save its images, or redo it. onCreate starts LoadHomeworkDetailTask,
 * which posts userId, token and homeworkId. On status 200 the task builds a HomeShow and passes it
 * through the main-thread handler to bindDetail, which fills every view and wires the buttons.
 * Collecting and uncollecting run on plain threads, each reporting to its own main-thread Handler.
 * A redo screen started with request code 6 triggers a reload when it returns RESULT_OK.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.MyTool.EmojiFilter;
import com.gartebex.parent.jtjy_app_parent.MyView.ImageShowView;
import com.gartebex.parent.jtjy_app_parent.MyView.MyGridView;
import com.gartebex.parent.jtjy_app_parent.model.HomeShow;
import com.gartebex.parent.jtjy_app_parent.model.PhotoItem;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeworkCopyFinishActivtity extends Activity {
    private String token;
    private int homeId, userId;
    private TextView timeText, typeText, goBackButton, useTimeText, bodyText, parentSpeakText,
            teacherSpeakText, teacherNoSpeakText, collectText, uploadText, studentNameText;
    private ImageView scoreImage, typeImage;
    private MyGridView pictureGrid;
    private Dialog dialog;
    private View pictureView;
    private ImageShowView imageShowView;
    /**
     * currentImageUrl is overwritten by the image viewer each time it loads an image. studentName
     * comes from the "name" preference, with an empty string as the default.
     */
    private String currentImageUrl, studentName;

    /**
     * Fills every detail view from one HomeShow and attaches click listeners that capture that
     * same object. Those listeners and the collection handlers read and change it later, so it
     * must stay the object the screen shows.
     */
    private void bindDetail(final HomeShow home) {
        String timeString = home.getCreateTime();
        // Only the first 10 characters of the creation time are shown, so a 19-character timestamp
        // is cut to 10; shorter values are shown whole.
        timeText.setText(timeString.length() > 10 ? timeString.substring(0, 10) : timeString);
        typeText.setText(home.getName());
        // A null or empty finish time is shown as 0 minutes.
        useTimeText.setText("用时：" + (home.getFinishTime() != null && !home.getFinishTime().equals("") ? home.getFinishTime() : "0")
                + "分钟");
        parentSpeakText.setText(home.getEvaluate());
        bodyText.setText(home.getBody());

        // The server may send the literal text "null" for a missing teacher comment, so that text
        // is treated the same as a real null, and the placeholder view is shown instead.
        if (home.getTeaComment() == null || home.getTeaComment().equals("null")) {
            teacherSpeakText.setVisibility(View.GONE);
            teacherNoSpeakText.setVisibility(View.VISIBLE);
        } else {
            teacherSpeakText.setVisibility(View.VISIBLE);
            teacherNoSpeakText.setVisibility(View.GONE);
            teacherSpeakText.setText(home.getTeaComment());
        }

        if (home.getIsConllect() == AppConstants.moduleOne) {
            collectText.setText("已收藏");
        } else {
            collectText.setText("收藏");
        }
        // The collected state is read when the click happens, not when binding happens. After a
        // successful add or remove updates home, the next tap therefore does the opposite action.
        collectText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (home.getIsConllect() == AppConstants.moduleOne) {
                    removeCollection(home);
                } else {
                    addCollection(home);
                }
            }
        });

        // Only the grades A, A+ and A- show a grade image and hide the redo button. Any other
        // score, including an empty one, shows the redo button instead.
        if (home.getScore().equals("A")) {
            scoreImage.setVisibility(View.VISIBLE);
            scoreImage.setImageResource(R.drawable.home_score_a);
            uploadText.setVisibility(View.GONE);
        } else if (home.getScore().equals("A+")) {
            scoreImage.setVisibility(View.VISIBLE);
            uploadText.setVisibility(View.GONE);
            scoreImage.setImageResource(R.drawable.home_score_ajia);
        } else if (home.getScore().equals("A-")) {
            scoreImage.setVisibility(View.VISIBLE);
            uploadText.setVisibility(View.GONE);
            scoreImage.setImageResource(R.drawable.home_score_ajian);
        } else {
            scoreImage.setVisibility(View.GONE);
            uploadText.setVisibility(View.VISIBLE);
        }
        pictureGrid.setAdapter(new HomeworkImageAdapter(home.getImageList()));
        uploadText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeworkCopyFinishActivtity.this, Homework_CopyAgin_Activity.class);
                intent.putExtra("home", home);
                intent.putExtra("homeId", homeId);
                // Request code 6 is the one onActivityResult checks before reloading the detail.
                startActivityForResult(intent, 6);
            }
        });
        studentNameText.setText("学生姓名:  " + studentName);
        // The subject icon is chosen by substring match on the homework name, in the order shown.
        // The first match wins, and a generic icon is used when nothing matches.
        if (home.getName().contains("语文")) {
            typeImage.setImageResource(R.drawable.home_parent_chinese);
        } else if (home.getName().contains("数学")) {
            typeImage.setImageResource(R.drawable.home_parent_math);
        } else if (home.getName().contains("英语")) {
            typeImage.setImageResource(R.drawable.home_parent_english);
        } else {
            typeImage.setImageResource(R.drawable.home_parent_another_normal);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the redo screen triggers a reload; it starts a new task
        // instead of reusing the finished one, since an AsyncTask can execute only once.
        if (resultCode == RESULT_OK && requestCode == 6) {
            new LoadHomeworkDetailTask().execute();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finishcopy_homework);
        SharedPreferences pre = getSharedPreferences("news", MODE_PRIVATE);
        token = pre.getString("token", "null");
        userId = pre.getInt("userId", 0);
        homeId = getIntent().getIntExtra("homeId", 0);
        studentName = pre.getString("name", "");

        initViews();
        loadDetail();
    }


    private void initViews() {
        bodyText = (TextView) findViewById(R.id.home_body);
        timeText = (TextView) findViewById(R.id.home_time);
        useTimeText = (TextView) findViewById(R.id.home_usetime);
        typeText = (TextView) findViewById(R.id.home_type);
        goBackButton = (TextView) findViewById(R.id.go_back);
        collectText = (TextView) findViewById(R.id.collect_tv);
        uploadText = (TextView) findViewById(R.id.upload);
        parentSpeakText = (TextView) findViewById(R.id.homework_parent_speak);
        scoreImage = (ImageView) findViewById(R.id.score_image);
        teacherNoSpeakText = (TextView) findViewById(R.id.homework_teacher_nospeak);
        teacherSpeakText = (TextView) findViewById(R.id.homework_teacher_speak);
        goBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        pictureGrid = (MyGridView) findViewById(R.id.finish_picture);
        studentNameText = (TextView) findViewById(R.id.student_name);
        typeImage = (ImageView) findViewById(R.id.hometype_iamge);
    }

    /**
     * 显示图片
     */
    public void showPictures(List<String> groupImageList, int currentPosition) {
        // Wraps each URL in a PhotoItem and opens them in a full-screen ImageShowView dialog
        // positioned at currentPosition. The dialog and view are stored in fields so the tap
        // handler can dismiss them and clear the references.
        ArrayList<PhotoItem> photoList = new ArrayList<>();
        for (int i = 0; i < groupImageList.size(); i++) {
            PhotoItem photoObj = new PhotoItem();
            photoObj.setImgKey(groupImageList.get(i));
            photoList.add(photoObj);
        }
        dialog = new Dialog(this, R.style.FullWindowDialog);
        dialog.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        pictureView = getLayoutInflater().inflate(R.layout.activity_classround_pictureshow, null);
        imageShowView = (ImageShowView) pictureView.findViewById(R.id.cycleView);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imageShowView.setLayoutParams(params1);

        ImageShowView.ShowItemListener loop = new ImageShowView.ShowItemListener() {
            @Override
            public void onItemClick(int position, View view) {
                // A tap on any image closes the whole viewer.
                dialog.dismiss();
                pictureView = null;
                dialog = null;
            }

            @Override
            public void loadImage(final String imageUrl, ImageView imageview) {
                ExampleApplication.getHelper().display(imageUrl, imageview);
                imageview.setScaleType(ImageView.ScaleType.CENTER);
                imageview.setAdjustViewBounds(true);
                // A long press on a shown image offers to save that image's URL through
                // savePicture.
                imageview.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        savePicture(imageUrl);
                        return false;
                    }
                });
                currentImageUrl = imageUrl;
            }
        };
        imageShowView.setImageResources(photoList, loop);
        dialog.setContentView(pictureView);
        dialog.show();
        // The starting page is set only after the images are attached and the dialog is shown.
        imageShowView.setCurrent(currentPosition);
    }

    /**
     * 保存图片的方法
     */
    public void savePicture(final String imageUrl) {
        // Shows a bottom sheet offering to save or cancel. Saving writes the loaded bitmap to a
        // file, registers that file in the MediaStore gallery, and reports the outcome in a toast.
        // This dialog is a local variable, separate from the viewer dialog field.
        View view = getLayoutInflater().inflate(R.layout.save_picture, null);
        final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
        dialog.setContentView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(false);
        //获得dialog的window窗口
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Gravity BOTTOM with full width and wrapped height makes the dialog appear as a strip
        // along the bottom edge of the screen.
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(params);
        dialog.show();
        TextView save = (TextView) view.findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = EmojiFilter.saveBitmap(ExampleApplication.getHelper().loadBitmap(imageUrl));
                try {
                    // insertImage returns null when the gallery insert fails; that case is turned
                    // into FileNotFoundException so it takes the same failure path, which closes
                    // the sheet and shows the failure toast.
                    if (MediaStore.Images.Media.insertImage(HomeworkCopyFinishActivtity.this.getContentResolver(),
                            file.getAbsolutePath(), file.getName(), null) == null) {
                        throw new FileNotFoundException(file.getPath());
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    dialog.dismiss();
                    Toast.makeText(HomeworkCopyFinishActivtity.this, "图片保存失败！",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // The media scanner broadcast for the file's path asks the system to index the
                // saved file.
                HomeworkCopyFinishActivtity.this.sendBroadcast(new Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"
                        + file.getPath())));
                dialog.dismiss();

                Toast.makeText(HomeworkCopyFinishActivtity.this, "图片保存成功！",
                        Toast.LENGTH_SHORT).show();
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

    public void showImage(String url) {
        // Opens a single image in a full-screen dialog that closes when the image is tapped.
        Dialog dialog = new Dialog(HomeworkCopyFinishActivtity.this, R.style.FullWindowDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        ImageView imageView = new ImageView(HomeworkCopyFinishActivtity.this);
        ExampleApplication.getHelper().display(url, imageView);
        dialog.setContentView(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void loadDetail() {
        new LoadHomeworkDetailTask().execute();
    }

    public class LoadHomeworkDetailTask extends AsyncTask<Integer, Integer, String> {
        protected String doInBackground(Integer... params) {
            return requestDetail(params);
        }

        protected void onPostExecute(String result) {
            parseDetail(result);
        }

        /**
         * params is not read; the request is built entirely from the activity's userId, token and
         * homeId fields.
         */
        protected String requestDetail(Integer... params) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("userId", "" + userId);
            map.put("token", token);
            map.put("homeworkId", "" + homeId);
            return HttpUtils.request("/parent/homeworkDetail.html", map);
        }

        /**
         * Status "0" shows the server's info text as a toast, and status 200 hands a parsed
         * HomeShow to the handler. Any other status or a parse exception only leaves the screen as
         * it was.
         */
        protected void parseDetail(String result) {
            try {
                JSONObject object = new JSONObject(result);
                Log.d("jsonfinishhome", object.toString() + "====" + homeId);
                String flag = object.getString("status");
                if (flag.equals("0")) {
                    Toast.makeText(HomeworkCopyFinishActivtity.this, (String) object.get("info"), Toast.LENGTH_SHORT).show();
                } else if (flag.equals("200")) {
                    JSONObject jsonHome = object.getJSONObject("info");
                    HomeShow home = HomeShow.ToProject(jsonHome);
                    Message message = new Message();
                    // This message is matched against AppConstants.activeFlag in the handler
                    // field, which then calls bindDetail on the main thread.
                    message.what = AppConstants.activeFlag;
                    message.obj = home;
                    handler.sendMessage(message);
                }
            } catch (Exception e) {
                Log.d("eeeeee", e.toString());
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Bookmarks the homework on a background thread. The Handler is created here on the main
     * thread, because this is called from a click, so its result updates the label and home's
     * collected flag safely. Message 1 means success and 0 means failure.
     */
    private void addCollection(final HomeShow home) {
        Handler handlerCollect = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    collectText.setText("已收藏");
                    home.setIsConllect(AppConstants.moduleOne);
                } else {
                    Toast.makeText(HomeworkCopyFinishActivtity.this, "收藏失败！", Toast.LENGTH_SHORT).show();
                }
            }
        };

        new Thread() {
            public void run() {
                super.run();
                Map<String, String> map = new HashMap<String, String>();
                map.put("userId", "" + userId);
                map.put("token", token);
                // The homework id is sent as noticeId, with fixed constants for noticeType and
                // type, and the homework body as the title.
                map.put("noticeId", "" + home.getId());
                map.put("noticeType", "" + AppConstants.levelZero);
                map.put("title", home.getBody());
                map.put("type", "" + AppConstants.visibleFlag);
                String result = HttpUtils.request(
                        "/user/addConllection.html", map);

                Log.d("json,get system ", result);

                // An empty reply or status "0" reports failure, and status 200 reports success.
                // Any other status or a JSON error sends no message, so the label stays as it was
                // and no toast appears.
                if (!result.equals("")) {
                    try {
                        JSONObject json = new JSONObject(result);
                        String status = json.getString("status");
                        if (status.equals("0")) {
                            handlerCollect.sendEmptyMessage(0);
                        } else if (status.equals("200")) {
                            handlerCollect.sendEmptyMessage(1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    handlerCollect.sendEmptyMessage(0);
                }
            }
        }.start();

    }

    /**
     * Removes the bookmark in the same way as addCollection. On success it sets home back to
     * moduleZero so the next tap collects again.
     */
    private void removeCollection(final HomeShow home) {
        Handler handlerCalcelCollect = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    collectText.setText("收藏");
                    home.setIsConllect(AppConstants.moduleZero);
                } else {
                    Toast.makeText(HomeworkCopyFinishActivtity.this, "取消收藏失败！", Toast.LENGTH_SHORT).show();
                }
            }
        };

        new Thread() {
            public void run() {
                super.run();
                Map<String, String> map = new HashMap<String, String>();
                map.put("userId", "" + userId);
                map.put("token", token);
                map.put("noticeId", "" + home.getId());
                // The type is sent as the fixed value "1" here, while the add request takes its
                // type from AppConstants.visibleFlag.
                map.put("type", "1");
                String result = HttpUtils.request(
                        "/user/canelConllection.html", map);

                Log.d("json,get system ", result);

                // The outcomes mirror addCollection: an empty reply or status "0" means failure,
                // 200 means success, and anything else sends nothing.
                if (!result.equals("")) {
                    try {
                        JSONObject json = new JSONObject(result);
                        String status = json.getString("status");
                        if (status.equals("0")) {
                            handlerCalcelCollect.sendEmptyMessage(0);
                        } else if (status.equals("200")) {
                            handlerCalcelCollect.sendEmptyMessage(1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    handlerCalcelCollect.sendEmptyMessage(0);
                }
            }
        }.start();
    }

    /**
     * 获取作业图片
     */
    public class HomeworkImageAdapter extends BaseAdapter {
        /**
         * Holds the homework's image URL list. getView passes that same list to showPictures, so
         * the viewer pages through all of the homework's images.
         */
        private List<String> imageUrls;

        public HomeworkImageAdapter(List<String> imageUrls) {
            this.imageUrls = imageUrls;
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
            // A recycled row view is reused, and only a new one is inflated.
            if (convertView == null) {
                LayoutInflater inflater = HomeworkCopyFinishActivtity.this.getLayoutInflater();
                convertView = inflater.inflate(R.layout.hrozontal_list_image, null);
            }
            ImageView image = (ImageView) convertView.findViewById(R.id.image);
            ExampleApplication.getImageLoader().display(imageUrls.get(position), image);
            // The click listener is set again on every bind, because a recycled view may
            // previously have shown a different position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPictures(imageUrls, position);
                }
            });
            return convertView;
        }

    }

    /**
     * Created while the activity is constructed on the main thread, so bindDetail runs there and
     * may update views. Messages other than activeFlag are ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == AppConstants.activeFlag) {
                HomeShow home = (HomeShow) msg.obj;
                bindDetail(home);
            }
        }
    };

}
