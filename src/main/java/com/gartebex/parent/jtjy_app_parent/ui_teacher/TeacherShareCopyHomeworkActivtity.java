/*
 * Shows one student's submitted homework to a teacher as a read-only screen, with a collection
 * toggle and a full-screen image viewer. onCreate reads the login from the "news" preferences and
 * the homework, student and record ids from the Intent, hides the editing controls in initViews,
 * then starts HomeworkDetailTask. The task's result is parsed into a HomeShow and posted to
 * messageHandler, which calls showHomeInfo to fill the views, set up the collect icon and load the
 * image grid. Grid taps open showImagePreview, long presses there open saveImage, and the collect
 * icon calls addCollection or removeCollection. Those two run a request on a plain thread and
 * report back through their own Handler.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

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
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.ExampleApplication;
import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.MyTool.EmojiFilter;
import com.gartebex.parent.jtjy_app_parent.MyView.ImageShowView;
import com.gartebex.parent.jtjy_app_parent.MyView.MyGridView;
import com.gartebex.parent.jtjy_app_parent.R;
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

public class TeacherShareCopyHomeworkActivtity extends Activity implements View.OnClickListener {
    private TextView nextButton;
    private TextView finishButton;
    private ImageView scoreImage;
    private TextView toEvaluateButton;
    private TextView speakWordView;
    private TextView speakNoWordView;
    private TextView scoreAView;
    private TextView scoreAPlusView;
    private TextView scoreAMinusView;
    private RelativeLayout scoreLayout;
    private LinearLayout toEvaluateLayout;
    private Dialog tipDialog;
    private ImageShowView imageShowView;
    private String currentImageUrl;
    private TextView backButton;
    private TextView homeTypeView;
    private TextView timeView;
    private TextView useTimeView;
    private TextView bodyView;
    private TextView speakView;
    private TextView unusedTextView;
    private TextView teacherSpeakView;
    private TextView studentNameView;
    private ImageView collectImage;
    private EditText inputEditText;
    private MyGridView pictureGrid;
    private int studentId;
    private int homeId;
    private String homeInfoId;
    private Dialog pictureDialog;
    private View pictureView;
    private String studentName;

    private int userId;
    private int spareCount;
    private TextView pagerIdView;
    private String token;

    private TextView lastButton;
    /**
     * Receives the parsed HomeShow posted by HomeworkDetailTask.onPostExecute and hands it to
     * showHomeInfo. Messages with any other what value are ignored.
     */
    private Handler messageHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==AppConstants.activeFlag){
               HomeShow homeInfo=(HomeShow)msg.obj;
               showHomeInfo(homeInfo);
            }
        }
    };
    /**
     * Set from the "data" extra returned in onActivityResult and starts empty. No other method
     * here reads it.
     */
    private String answerText="";
    /**
     * Holds the grade string from the last showHomeInfo call, such as "A+", or an empty string
     * before any data arrives.
     */
    private String score="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_copyhomework_evaluate);
        SharedPreferences share=getSharedPreferences("news",MODE_PRIVATE);
        // A missing key gives userId 0 and an empty token. Both are only logged here, because each
        // request re-reads them from the preferences.
        userId=share.getInt("userId", 0);
        token=share.getString("token", "");
        // Missing extras give 0 for studentId and homeId, and those zeros are then sent to the
        // detail request.
        studentId=getIntent().getIntExtra("studentId",0);
        // String.valueOf accepts the extra whether it was put as a number or as a string. A
        // missing extra becomes the four-letter text "null", which the collection requests would
        // send as noticeId.
        homeInfoId=String.valueOf(getIntent().getExtras().get("homeInfoId"));
        studentName=getIntent().getStringExtra("studentName");
        homeId=getIntent().getIntExtra("homeId",0);
        initViews();
        // The detail request runs off the UI thread. Until it returns, the views keep their layout
        // defaults.
        new HomeworkDetailTask().execute();
    }
    private void showHomeInfo(HomeShow homeInfo){
        String time=homeInfo.getCreateTime();
        // Only the date part is kept. A 19-character timestamp is cut to its first 10 characters,
        // and anything of 10 characters or fewer is shown whole.
        if(time.length()>10){
            time=time.substring(0,10);
        }
        timeView.setText(time);
        homeTypeView.setText(homeInfo.getName());
        useTimeView.setText("用时："+homeInfo.getFinishTime()+"分钟");
        speakView.setText(homeInfo.getEvaluate());
        bodyView.setText(homeInfo.getBody());
        teacherSpeakView.setText(homeInfo.getTeaComment());
        studentNameView.setText(studentName);
        // The score image is looked up here rather than in initViews, so it is fetched again on
        // every call.
        scoreImage=(ImageView)this.findViewById(R.id.score_image);
        // The icon's selected state mirrors the collect flag. Any value other than
        // AppConstants.moduleOne shows it as not collected.
        if(homeInfo.getIsConllect()== AppConstants.moduleOne){
            collectImage.setSelected(true);
        }else{
            collectImage.setSelected(false);
        }
        // This listener replaces the activity-level one set in initViews. It reads the flag at tap
        // time, and the flag is updated only after a successful request, so repeated taps
        // alternate between add and remove.
        collectImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(homeInfo.getIsConllect()== AppConstants.moduleOne){
                    removeCollection(homeInfo);
                }else{
                    addCollection(homeInfo);
                }
            }
        });
        score=homeInfo.getScore();
        // "A", "A+" and "A-" each hide the score picker and show a matching badge. Any other
        // value, such as "B" or an empty string, hides the badge and shows the picker layout.
        if(homeInfo.getScore().equals("A")){
            scoreLayout.setVisibility(View.GONE);
            scoreImage.setVisibility(View.VISIBLE);
            scoreImage.setImageResource(R.drawable.home_score_a);
        }else if(homeInfo.getScore().equals("A+")){
            scoreLayout.setVisibility(View.GONE);
            scoreImage.setVisibility(View.VISIBLE);
            scoreImage.setImageResource(R.drawable.home_score_ajia);
        }else if(homeInfo.getScore().equals("A-")){
            scoreLayout.setVisibility(View.GONE);
            scoreImage.setVisibility(View.VISIBLE);
            scoreImage.setImageResource(R.drawable.home_score_ajian);
        }else{
            scoreImage.setVisibility(View.GONE);
            scoreLayout.setVisibility(View.VISIBLE);
        }
        // The teacher comment is always shown in the word view, even when it is empty, and the "no
        // comment" placeholder is hidden.
        speakNoWordView.setVisibility(View.GONE);
        speakWordView.setVisibility(View.VISIBLE);
        speakWordView.setText(homeInfo.getTeaComment());
        pictureGrid.setAdapter(new ImageAdapter(homeInfo.getImageList()));

    }
    /**
     * Opens a full-screen pager over all of the homework's images, starting at the tapped one. For
     * example, with three URLs and position 1, the second image is shown first.
     */
    public void showImagePreview(List<String> imageUrls,int position){
        // Each URL is wrapped in a PhotoItem because ImageShowView takes its pages as PhotoItem
        // objects. The list order is kept, so position indexes the same image.
        ArrayList<PhotoItem> calssRoundBeans=new ArrayList<>();
        for(int i=0;i<imageUrls.size();i++){
            PhotoItem classRoundBean=new PhotoItem();
            classRoundBean.setImgKey(imageUrls.get(i));
            calssRoundBeans.add(classRoundBean);
        }
        pictureDialog=new Dialog(TeacherShareCopyHomeworkActivtity.this,R.style.FullWindowDialog);
        pictureDialog.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
        pictureDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // This call resizes the activity's own window to MATCH_PARENT (-1) in both directions, not
        // the dialog's window.
        TeacherShareCopyHomeworkActivtity.this.getWindow().setLayout(-1, -1);
        pictureView=getLayoutInflater().inflate(R.layout.activity_classround_pictureshow, null);
        imageShowView=(ImageShowView)pictureView.findViewById(R.id.cycleView);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        imageShowView.setLayoutParams(params);
        ImageShowView.ShowItemListener listener=new ImageShowView.ShowItemListener(){
            @Override
            public void onItemClick(int position, View view) {
                // A tap on any page closes the viewer. The fields are cleared so the next preview
                // builds a fresh dialog and view.
                pictureDialog.dismiss();
                pictureView=null;
                pictureDialog=null;
            }

            @Override
            public void loadImage(final String url, ImageView displayImage) {
                // Pages use the helper's display call, and saveImage later asks the same helper
                // for the bitmap.
                ExampleApplication.getHelper().display(url,displayImage);

                displayImage.setScaleType(ImageView.ScaleType.CENTER);
                displayImage.setAdjustViewBounds(true);
                displayImage.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        TeacherShareCopyHomeworkActivtity.this.saveImage(url);
                        // Returning true consumes the long press, so the tap that closes the
                        // preview does not also run.
                        return true;
                    }
                });
                // This records the URL most recently passed to loadImage, which is not necessarily
                // the page currently on screen.
                currentImageUrl=url;
            }
        };
        imageShowView.setImageResources(calssRoundBeans,listener);
        pictureDialog.setContentView(pictureView);
        pictureDialog.show();
        // setCurrent is called after setImageResources and show, so the pager already has its
        // items when it jumps to the position.
        imageShowView.setCurrent(position);
    }
    /**
     * Shows a bottom sheet with save and cancel for one image URL. Tapping outside does not close
     * it, so the sheet stays until one of its buttons dismisses it.
     */
    public void saveImage(final String url){
        View alertView=getLayoutInflater().inflate(R.layout.save_picture,null);
        final Dialog dialog=new Dialog(TeacherShareCopyHomeworkActivtity.this, R.style.MyDialogStyle);
        dialog.setContentView(alertView,new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams attributes=dialog.getWindow().getAttributes();
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        attributes.width=ViewGroup.LayoutParams.MATCH_PARENT;
        attributes.height=ViewGroup.LayoutParams.WRAP_CONTENT;
        // The width and height set on the attributes take effect only when they are passed back
        // here. After this the sheet spans the screen width at the bottom.
        dialog.onWindowAttributesChanged(attributes);
        dialog.show();
        TextView save=(TextView)alertView.findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The helper's picture for the URL is saved as a file, and insertImage copies that
                // file into the system gallery. If insertImage fails, the failure toast is shown
                // instead of the broadcast and the success toast.
                File pictureFile=EmojiFilter.saveBitmap(ExampleApplication.getHelper().loadBitmap(url));
                //把文件插入到系统图库
                try {
                    if (MediaStore.Images.Media.insertImage(TeacherShareCopyHomeworkActivtity.this.getContentResolver(), pictureFile.getAbsolutePath(), pictureFile.getName(), null) == null) {
                        throw new FileNotFoundException(pictureFile.getPath());
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    dialog.dismiss();
                    Toast.makeText(TeacherShareCopyHomeworkActivtity.this, "图片保存失败！", Toast.LENGTH_SHORT).show();
                    // Returning here skips the media-scan broadcast and the success toast, so a
                    // failed insert is reported only once.
                    return;
                }
                //保存图片后发送广播通知更新数据库
                TeacherShareCopyHomeworkActivtity.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + pictureFile.getPath())));
                dialog.dismiss();
                Toast.makeText(TeacherShareCopyHomeworkActivtity.this, "图片保存成功！", Toast.LENGTH_SHORT).show();
            }
        });
        TextView cancel=(TextView)alertView.findViewById(R.id.cancel);
         cancel.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 dialog.dismiss();
             }
         });
    }
	/*
	 * 用于显示全屏图片，点击图片关闭
	 */
    public void showFullImage(String imageUrl){
        final Dialog dialog=new Dialog(this,R.style.FullWindowDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setLayout(-1, -1);
        ImageView imageView=new ImageView(this);
        ExampleApplication.getHelper().display(imageUrl,imageView);
        dialog.setContentView(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    /**
     * Caches the views used by the other methods and hides the share, previous/next, page id,
     * evaluate and finish controls. This leaves the screen view-only.
     */
    private void initViews(){
        finishButton=(TextView)findViewById(R.id.finish);
        finishButton.setOnClickListener(this);

        collectImage=(ImageView)findViewById(R.id.collect_image);
        bodyView=(TextView)findViewById(R.id.home_body);
        timeView=(TextView)findViewById(R.id.home_time);
        useTimeView=(TextView)findViewById(R.id.home_usetime);
        homeTypeView=(TextView)findViewById(R.id.home_type);
        backButton=(TextView)findViewById(R.id.go_back);
        backButton.setOnClickListener(this);
        teacherSpeakView=(TextView)findViewById(R.id.teacher_speak);
        studentNameView=(TextView)findViewById(R.id.student_name);
        // collect_image is looked up a second time. The click listener set here is later replaced
        // in showHomeInfo, so collection taps never reach onClick.
        collectImage=(ImageView)findViewById(R.id.collect_image);
        collectImage.setOnClickListener(this);
        toEvaluateButton=(TextView)findViewById(R.id.to_evalaute);
        speakWordView=(TextView)findViewById(R.id.speak_word);
        speakView=(TextView)findViewById(R.id.speak);
        speakNoWordView=(TextView)findViewById(R.id.speak_noword);
        pictureGrid=(MyGridView)findViewById(R.id.finish_picture);
        pagerIdView=(TextView)findViewById(R.id.pager_id);

        scoreLayout=(RelativeLayout)findViewById(R.id.home_score);
        scoreAView=(TextView)findViewById(R.id.home_score_a);
        scoreAPlusView=(TextView)findViewById(R.id.home_score_ajia);
        scoreAMinusView=(TextView)findViewById(R.id.home_score_ajian);

        toEvaluateLayout=(LinearLayout)findViewById(R.id.to_evaluate_ll);
        lastButton=(TextView)findViewById(R.id.last);
        nextButton=(TextView)findViewById(R.id.next);
        findViewById(R.id.share).setVisibility(View.GONE);
        lastButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);
        pagerIdView.setVisibility(View.GONE);
        toEvaluateLayout.setVisibility(View.GONE);
        finishButton.setVisibility(View.GONE);


    }

    /**
     * Only the back button is handled, and it closes the activity. Other ids wired to this
     * listener fall through the switch and do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.go_back:
                finish();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 2 with RESULT_OK is accepted. Any other result, including a cancel,
        // leaves the comment views unchanged.
        if(requestCode==2&&resultCode==RESULT_OK){
            speakNoWordView.setVisibility(View.GONE);
            speakWordView.setVisibility(View.VISIBLE);
            // The returned "data" text replaces the shown comment and is copied into answerText.
            // If the extra is absent, the view is set to null and answerText reads back as an
            // empty string.
            speakWordView.setText(data.getStringExtra("data"));
            answerText=speakWordView.getText().toString();
        }
    }

    /**
     * Feeds the homework's image URLs to the picture grid, one cell per URL, with the list index
     * as both position and item id.
     */
    public class ImageAdapter extends BaseAdapter{
        private List<String> imageUrls;
        public ImageAdapter(List<String> imageUrls){
            this.imageUrls=imageUrls;
        }
        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public Object getItem(int i) {
            return imageUrls.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            // A recycled cell is reused as it is. Only the image and the click listener are
            // refreshed for the new position.
            if(view==null){
                view=getLayoutInflater().inflate(R.layout.hrozontal_list_image,null);
            }
            ImageView imageView=(ImageView)view.findViewById(R.id.image);
            // Thumbnails go through the application's image loader, while the preview pages use
            // the helper.
            ExampleApplication.getImageLoader().display(imageUrls.get(position),imageView);
            // Each cell's listener captures its own position and the full URL list, so the preview
            // opens on the tapped image with every image available to page through.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showImagePreview(imageUrls,position);
                }
            });
            return view;
        }
    }

    /**
     * Builds a centred, full-width dialog from the dialog_tishi layout, which closes when the user
     * taps outside it.
     */
    public void showTipDialog(){
        View alertView=getLayoutInflater().inflate(R.layout.dialog_tishi,null);
        tipDialog=new Dialog(TeacherShareCopyHomeworkActivtity.this, R.style.MyDialogStyle);
        tipDialog.setContentView(alertView,new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tipDialog.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams attributes=tipDialog.getWindow().getAttributes();
        tipDialog.getWindow().setGravity(Gravity.CENTER);
        attributes.width=ViewGroup.LayoutParams.MATCH_PARENT;
        attributes.height=ViewGroup.LayoutParams.WRAP_CONTENT;
        tipDialog.onWindowAttributesChanged(attributes);
        tipDialog.show();
        TextView bodyView=(TextView)alertView.findViewById(R.id.dialog_body);

    }
    /**
     * Marks the homework as collected on the server. The Handler is created on the calling thread,
     * which here is the UI thread from the collect-icon click, so its handleMessage can safely
     * touch collectImage.
     */
    public void addCollection(final HomeShow homeInfo){
        final Handler handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // On a failed request the server's "info" text is shown as a toast. On success the
                // info text is ignored, and both the model flag and the icon switch to collected.
                if(msg.what==AppConstants.inactiveFlag){
                    Toast.makeText(TeacherShareCopyHomeworkActivtity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                }else if(msg.what==AppConstants.activeFlag){
                    homeInfo.setIsConllect(AppConstants.moduleOne);
                    collectImage.setSelected(true);
                }
            }
        };
        Thread thread=new Thread(){
            @Override
            public void run() {
                super.run();
                // Credentials are re-read from the preferences inside the thread instead of using
                // the fields set in onCreate.
                SharedPreferences share=getSharedPreferences("news",MODE_PRIVATE);
                int userId=share.getInt("userId", 0);
                String token=share.getString("token", "");
                Map<String,String>params=new HashMap<>();
                params.put("token",token);
                params.put("userId",userId+"");
                // The record id from the Intent is sent as noticeId, and the homework body is sent
                // as the collection title.
                params.put("noticeId",homeInfoId+"");
                params.put("title",homeInfo.getBody());
                params.put("noticeType",AppConstants.levelZero+"");
                params.put("type",AppConstants.visibleFlag+"");
                String readResult= HttpUtils.request("/user/addConllection.html", params);
                Log.d("json,readhome", readResult+homeInfoId+"--"+homeInfoId);
                // An empty response sends no message, so the icon and flag stay as they were. A
                // JSON error is only printed, with the same result.
                if(!readResult.equals("")){
                    try {
                        JSONObject job=new JSONObject(readResult);
                        // Success is decided by comparing the status text with
                        // AppConstants.successCode. Any other status goes to the failure branch.
                        if(((String) job.get("status")).equals(AppConstants.successCode)){
                            Message message=new Message();
                            message.what=AppConstants.activeFlag;
                            message.obj=job.getString("info");
                            handler.sendMessage(message);
                        }else{
                            Message message=new Message();
                            message.what=AppConstants.inactiveFlag;
                            message.obj=job.getString("info");
                            handler.sendMessage(message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        };
        thread.start();
    }
    /**
     * Undoes addCollection for the same noticeId. On success it sets the flag to
     * AppConstants.moduleZero and deselects the icon, and on failure it toasts the server's info
     * text.
     */
    public void removeCollection(final HomeShow homeInfo){
        final Handler handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(msg.what==AppConstants.inactiveFlag){
                    Toast.makeText(TeacherShareCopyHomeworkActivtity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                }else if(msg.what==AppConstants.activeFlag){
                    homeInfo.setIsConllect(AppConstants.moduleZero);
                    collectImage.setSelected(false);
                }
            }
        };
        Thread thread=new Thread(){
            @Override
            public void run() {
                super.run();
                SharedPreferences share=getSharedPreferences("news",MODE_PRIVATE);
                int userId=share.getInt("userId", 0);
                String token=share.getString("token", "");
                Map<String,String>params=new HashMap<>();
                params.put("token",token);
                params.put("userId",userId+"");
                params.put("noticeId",homeInfoId+"");
                // The type is sent as the literal "1", while addCollection sends
                // AppConstants.visibleFlag.
                params.put("type","1");
                String readResult= HttpUtils.request("/user/canelConllection.html", params);
                Log.d("json,readhome", readResult);
                if(!readResult.equals("")){
                    try {
                        JSONObject job=new JSONObject(readResult);
                        if(((String) job.get("status")).equals(AppConstants.successCode)){
                            Message message=new Message();
                            message.obj=job.getString("info");
                            message.what=AppConstants.activeFlag;
                            handler.sendMessage(message);
                        }else{
                            Message message=new Message();
                            message.what=AppConstants.inactiveFlag;
                            message.obj=job.getString("info");
                            handler.sendMessage(message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        };
        thread.start();
    }
    /**
     * Fetches the homework detail on a background thread and parses it on the UI thread. No
     * parameters are passed to execute, because the ids are read from the activity's fields.
     */
    public class HomeworkDetailTask extends AsyncTask<Integer,Integer,String>{
        @Override
        protected String doInBackground(Integer... params) {
            SharedPreferences share=getSharedPreferences("news",MODE_PRIVATE);
            String token=share.getString("token", "");
            int userId=share.getInt("userId", 0);
            Map<String,String> parmas=new HashMap<>();
            parmas.put("userId",userId+"");
            parmas.put("token",token);
            // The request is keyed by homeId and studentId. homeInfoId only appears in the log
            // line.
            parmas.put("homeworkId",homeId+"");
            parmas.put("studentId",studentId+"");
            String result= HttpUtils.request("/teacher/getHomeworkDetailForTea.html", parmas);
            Log.d("jsonfinishhome", result + "====" + homeInfoId + studentId + userId);
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                // A body that is not valid JSON, or that lacks these keys, is caught below and
                // only logged, leaving the screen unfilled.
                JSONObject job=new JSONObject(s);
                String status=job.getString("status");

                // Status "0" shows the server's info message, and "200" parses the detail. Any
                // other status is ignored without feedback.
                if(status.equals("0")){
                    Toast.makeText(TeacherShareCopyHomeworkActivtity.this, (String)job.get("info"), Toast.LENGTH_SHORT).show();
                }else if(status.equals("200")){
                    JSONObject homeJsobInfo=job.getJSONObject("info");
                    // The info object is converted into a HomeShow, and showHomeInfo then reads
                    // its fields.
                    HomeShow show= HomeShow.ToProject(homeJsobInfo);
                    Message message=new Message();
                    message.what=AppConstants.activeFlag;
                    message.obj=show;
                    // Although onPostExecute already runs on the UI thread, the result is posted
                    // through messageHandler. showHomeInfo therefore runs on a later pass of the
                    // main looper.
                    messageHandler.sendMessage(message);
                }
            } catch (Exception e) {
                Log.d("eeeeee",e.toString());
            }

            super.onPostExecute(s);
        }
    }
}
