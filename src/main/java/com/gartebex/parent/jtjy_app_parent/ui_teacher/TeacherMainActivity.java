/*
 * Runs the teacher's main screen. It has five tabs, each with an icon, a label and a lazily
 * created fragment shown in one container, plus a badge for unread class posts. onCreate registers
 * push notifications, fetches an upload token in the background, wires the tabs and adds only the
 * first fragment. Every later tab change goes through switchTab, which also refreshes the badge;
 * the badge count is fetched on a worker thread and handed back to the UI through badgeHandler.
 * Back first returns to the first tab, then sends the app to the home screen.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.gartebex.parent.jtjy_app_parent.MyTool.ImageLoader2;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.fragment.found_fragment;
import com.gartebex.parent.jtjy_app_parent.fragment.teacher_center_fragment;
import com.gartebex.parent.jtjy_app_parent.fragment.teacher_class_school_fragment;
import com.gartebex.parent.jtjy_app_parent.fragment.teacher_homework_fragment;
import com.gartebex.parent.jtjy_app_parent.fragment.teacher_news_fragment;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The teacher's home: the same tab frame as MainActivity over the teacher fragments.
 */
public class TeacherMainActivity extends Activity implements View.OnClickListener {

    /**
     * The five arrays are parallel and indexed by tab position 0 to 4, and the click loop and
     * switchTab rely on that shared order. Position 2 uses the same drawable in both arrays, so
     * its icon does not change when focused.
     */
    private static final int[] TAB_IDS = {R.id.main_news, R.id.main_homeword, R.id.main_center, R.id.main_school, R.id.main_found};
    private static final int[] ICON_IDS = {R.id.main_news_rl, R.id.main_homework_rl, R.id.main_center_rl, R.id.main_school_rl, R.id.main_found_rl};
    private static final int[] LABEL_IDS = {R.id.main_news_tv, R.id.main_homework_tv, R.id.main_center_tv, R.id.main_school_tv, R.id.main_found_tv};
    private static final int[] ICONS = {R.drawable.table_news, R.drawable.table_home, R.drawable.add, R.drawable.table_school, R.drawable.table_found};
    private static final int[] FOCUS_ICONS = {R.drawable.table_news_foucs, R.drawable.table_home_foucs, R.drawable.add, R.drawable.table_class_foucs, R.drawable.table_found_foucs};

    private ImageView[] icons = new ImageView[5];
    private TextView[] labels = new TextView[5];
    /**
     * switchTab fills these slots on first use. Slot 0 is created in onCreate, and the others stay
     * null until their tab is opened.
     */
    private Fragment[] fragments = new Fragment[5];
    private TextView newsNumber;
    private FragmentManager fragmentManager;
    private int currentTab = 0;

    /**
     * The Handler is created while the activity is constructed on the main thread, so worker
     * threads post badge changes here instead of touching the view. what 1 shows the badge; any
     * other value hides it.
     */
    private Handler badgeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            newsNumber.setVisibility(msg.what == 1 ? View.VISIBLE : View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_main);
        initJPush();
        fetchQiniuToken();
        initViews();
        fragmentManager = getFragmentManager();
        fragments[0] = new teacher_news_fragment();
        // Only the first fragment is added here. Its icon and label are highlighted by hand
        // because switchTab is not called for the starting tab.
        fragmentManager.beginTransaction().add(R.id.main_fraglayout, fragments[0]).commitAllowingStateLoss();
        icons[0].setImageResource(FOCUS_ICONS[0]);
        labels[0].setTextColor(getResources().getColor(R.color.total_bg));
        createAppDirs();
    }

    private void initViews() {
        newsNumber = (TextView) findViewById(R.id.news_number);
        // Gives pressed feedback on each tab. Returning false leaves the event unconsumed, so taps
        // still reach onClick.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundResource(R.drawable.button_foucs_bg);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundColor(getResources().getColor(R.color.writer));
                }
                return false;
            }
        };
        for (int i = 0; i < TAB_IDS.length; i++) {
            View tab = findViewById(TAB_IDS[i]);
            tab.setOnClickListener(this);
            tab.setOnTouchListener(touchListener);
            icons[i] = (ImageView) findViewById(ICON_IDS[i]);
            labels[i] = (TextView) findViewById(LABEL_IDS[i]);
        }
    }

    /**
     * 创建APP文件夹
     */
    public void createAppDirs() {
        for (String name : new String[]{"cache", "audio", "picture", "ebook", "logfile", "video"}) {
            // Each of the six folders under yjxy on external storage is created with its parents
            // if missing; existing folders are left as they are.
            File dir = new File(Environment.getExternalStorageDirectory() + "/yjxy/" + name);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
    }

    private void initJPush() {
        SharedPreferences pre = getSharedPreferences("news", MODE_PRIVATE);
        int userId = pre.getInt("userId", 0);
        String className;
        // classId may be stored either as a string or as an int. getString throws when it is an
        // int, and the fallback then reads the int and turns it into text; for example, 1 becomes
        // "1".
        try {
            className = pre.getString("classId", "");
        } catch (Exception e) {
            className = pre.getInt("classId", 0) + "";
        }
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);
        Set<String> tag = new HashSet<>();
        tag.add(className);
        // Registers the user id as the push alias and the class id as the only tag. The callback
        // ignores the result.
        JPushInterface.setAliasAndTags(this, userId + "", tag, new TagAliasCallback() {
            @Override
            public void gotResult(int code, String s, Set<String> set) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshNewsBadge();
    }

    @Override
    public void onClick(View v) {
        // Compares the clicked view with each tab id; a view that is not in TAB_IDS does nothing.
        for (int i = 0; i < TAB_IDS.length; i++) {
            if (v.getId() == TAB_IDS[i]) {
                switchTab(i);
            }
        }
    }

    /**
     * Takes a tab position from 0 to 4. It hides every fragment already added and resets every
     * icon and label, then highlights the chosen tab. It either adds that tab's fragment, creating
     * it on first visit, or shows the existing one, and commits everything as one transaction at
     * the end. The badge is hidden at once and then refreshed in the background.
     */
    public void switchTab(int index) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            if (fragments[i] != null) {
                transaction.hide(fragments[i]);
            }
            icons[i].setImageResource(ICONS[i]);
            labels[i].setTextColor(getResources().getColor(R.color.bluck_bg));
        }
        icons[index].setImageResource(FOCUS_ICONS[index]);
        labels[index].setTextColor(getResources().getColor(R.color.total_bg));
        if (fragments[index] == null) {
            switch (index) {
                case 1:
                    fragments[1] = new teacher_homework_fragment();
                    break;
                case 2:
                    fragments[2] = new teacher_center_fragment();
                    break;
                case 3:
                    fragments[3] = new teacher_class_school_fragment();
                    break;
                case 4:
                    fragments[4] = new found_fragment();
                    break;
                default:
                    // Index 0 lands here. Its fragment normally exists from onCreate, so this
                    // branch runs only if that slot is empty.
                    fragments[0] = new teacher_news_fragment();
            }
            transaction.add(R.id.main_fraglayout, fragments[index]);
        } else {
            transaction.show(fragments[index]);
        }
        currentTab = index;
        newsNumber.setVisibility(View.GONE);
        refreshNewsBadge();
        // commitAllowingStateLoss lets a switch made after the state was saved, such as one from
        // onActivityResult, go through without throwing.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Asks the server, on a new thread, for the class post count and compares it with the count
     * stored per user under "teacherclassNum" plus the user id. A higher count shows the badge, an
     * equal or lower one hides it, and the new count is stored either way. For example, stored 3
     * and server 5 show the badge and store 5; the next refresh that also returns 5 hides it. An
     * empty reply sends nothing, so the badge keeps its current state.
     */
    public void refreshNewsBadge() {
        new Thread() {
            @Override
            public void run() {
                SharedPreferences preferences = getSharedPreferences("news", MODE_PRIVATE);
                int userId = preferences.getInt("userId", 0);
                Map<String, String> map = new HashMap<String, String>();
                map.put("userId", userId + "");
                map.put("token", preferences.getString("token", ""));
                String jsonResult = HttpUtils.request("/getIsReadClassRingNum.html", map);
                if (!jsonResult.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(jsonResult);
                        if (jsonObject.getString("status").equals("200")) {
                            int classNum = jsonObject.getInt("info");
                            // The stored count is read before the new one is written, so the
                            // comparison is always against the previous refresh.
                            badgeHandler.sendEmptyMessage(classNum > preferences.getInt("teacherclassNum" + userId, 0) ? 1 : 0);
                            preferences.edit().putInt("teacherclassNum" + userId, classNum).commit();
                        } else {
                            badgeHandler.sendEmptyMessage(0);
                        }
                    } catch (JSONException e) {
                        badgeHandler.sendEmptyMessage(0);
                    }
                }
            }
        }.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // Back is always consumed. From any other tab it returns to tab 0. From tab 0 it clears
        // the image cache and shows the home screen, without finishing this activity.
        if (currentTab != 0) {
            switchTab(0);
        } else {
            exitToHome();
        }
        return true;
    }

    public void exitToHome() {
        new ImageLoader2(this).clearCache();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    /**
     * AddHomeTeacherActivity, started by the homework tab with request 2, reloads that tab.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2 && resultCode == RESULT_OK) {
            // Checked before switchTab, because switchTab creates the fragment if it is missing.
            // Only a fragment that already existed is told to reload; a new one is just added.
            boolean loaded = fragments[1] != null;
            switchTab(1);
            if (loaded) {
                ((teacher_homework_fragment) fragments[1]).reloadHomeworks();
            }
        }
    }

    /**
     * 请求七牛上的token
     */
    public void fetchQiniuToken() {
        // Posts with no parameters and stores the reply's info string under "qiniutoken" in the
        // "news" preferences. An empty reply or unparsable JSON leaves the previous token in
        // place.
        new Thread() {
            public void run() {
                String jsonResult = HttpUtils.request("/uploadFile.html", new HashMap<String, String>());
                if (!jsonResult.equals("")) {
                    try {
                        getSharedPreferences("news", MODE_PRIVATE).edit()
                                .putString("qiniutoken", new JSONObject(jsonResult).getString("info")).commit();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }
}
