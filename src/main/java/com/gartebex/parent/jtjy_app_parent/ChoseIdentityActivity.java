/*
 * Lets a signed-in user pick which of their linked parent or teacher accounts to use. onCreate
 * reads the stored token and user id and the mobile number from the intent. loadUsers then fetches
 * the linked accounts on a worker thread and hands the JSON array to a main-thread Handler. The
 * Handler keeps each entry as a string and calls buildPages, which parses the entries into
 * UserProfile objects and lays them out two per ViewPager page, with arrow buttons stepping
 * between pages. Choosing an account writes its fields to the "news" preferences, starts a
 * background refresh of its name data, and opens the parent or teacher main screen.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.MyView.MyRoundImageView;
import com.gartebex.parent.jtjy_app_parent.model.UserProfile;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherMainActivity;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择身份
 */
public class ChoseIdentityActivity extends Activity implements View.OnClickListener {

    private ViewPager viewPager;
    /**
     * One inflated page per pair of accounts. The right arrow's upper bound and the adapter's page
     * count both come from this list.
     */
    private List<View> views = new ArrayList<View>();
    private IdentityPagerAdapter adapter;
    private String token;
    private int userId;
    private String mobile;
    /**
     * Raw JSON text of each linked account as received. buildPages parses these entries again into
     * the users list.
     */
    private ArrayList<String> userJsons = new ArrayList<String>();
    /**
     * Parsed accounts in server order, plus one padding entry when the count is odd. Set to null
     * in onDestroy, which the Handler uses to drop late responses.
     */
    private List<UserProfile> users = new ArrayList<UserProfile>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choseidentity);
        // The same "news" preferences file that saveUser and fetchUserInfo write to. Missing keys
        // fall back to an empty token and user id 0.
        SharedPreferences preferences = this.getSharedPreferences("news", Context.MODE_PRIVATE);
        token = preferences.getString("token", "");
        userId = preferences.getInt("userId", 0);
        mobile = this.getIntent().getStringExtra("mobile");
        // loadUsers only starts a thread here, so bindViews still runs first and assigns viewPager
        // before any Handler message can reach buildPages.
        loadUsers();
        bindViews();
    }

    private void buildPages() {
        this.views = new ArrayList<View>();
        // Entries that fail to parse are logged and skipped, so later accounts still get pages.
        for (int i = 0; i < userJsons.size(); i++) {
            try {
                JSONObject jsonObject = new JSONObject(userJsons.get(i));
                UserProfile profile = new UserProfile().fromJson(jsonObject);
                this.users.add(profile);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Each page shows two identities, so pad to an even count
        if (this.users.size() % 2 != 0) {
            // For example, 3 accounts become 4 entries and 2 pages. On the last page, the second
            // slot is shown only if this entry's id is non-zero, which the check further down
            // decides.
            this.users.add(new UserProfile());
        }
        for (int i = 0; i < this.users.size(); i += 2) {
            final UserProfile first = this.users.get(i);
            View item = getLayoutInflater().inflate(R.layout.choseidentity_item, null);
            TextView schoolName1 = (TextView) item.findViewById(R.id.user1_address);
            TextView name1 = (TextView) item.findViewById(R.id.user1_name);
            TextView school1 = (TextView) item.findViewById(R.id.user1_parent);
            MyRoundImageView parentImage1 = (MyRoundImageView) item.findViewById(R.id.user1_image);
            // enumZeroBis is shown as a parent and every other type as a teacher. The click
            // handlers below only navigate for enumZeroBis and enumOneBis, so any other type is
            // saved but opens no screen.
            if (first.getUserType() == AppConstants.enumZeroBis) {
                school1.setText("(家长)");
                parentImage1.setImageResource(R.drawable.chose_identity_parent);
                ExampleApplication.getHelper().display(first.getHeadImg(), parentImage1);
            } else {
                ExampleApplication.getHelper().display(first.getHeadImg(), parentImage1);
                parentImage1.setImageResource(R.drawable.chose_identity_teacher);
                school1.setText("(老师)");
            }
            name1.setText(first.getName());
            schoolName1.setText(first.getSchoolName());
            LinearLayout choseBtn1 = (LinearLayout) item.findViewById(R.id.user1_chose);
            choseBtn1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Writes the account to preferences before starting the next screen. The
                    // background refresh started inside saveUser may still be writing studentName
                    // and relationName when that screen opens.
                    saveUser(first);
                    if (first.getUserType() == AppConstants.enumZeroBis) {
                        Intent intent = new Intent(ChoseIdentityActivity.this, MainActivity.class);
                        startActivity(intent);
                    } else if (first.getUserType() == AppConstants.enumOneBis) {
                        Intent intent = new Intent(ChoseIdentityActivity.this, TeacherMainActivity.class);
                        startActivity(intent);
                    }

                }
            });
            final UserProfile second = this.users.get(i + 1);
            LinearLayout layout11 = (LinearLayout) item.findViewById(R.id.user2);
            // A profile with id 0 hides the whole second slot, so its click listener is never
            // attached.
            if (second.getId() == 0) {
                layout11.setVisibility(View.GONE);
            } else {
                layout11.setVisibility(View.VISIBLE);
                TextView name2 = (TextView) item.findViewById(R.id.user2_name);
                TextView schoolName2 = (TextView) item.findViewById(R.id.user2_address);
                schoolName2.setText(second.getSchoolName());
                name2.setText(second.getName());
                MyRoundImageView parentImage2 = (MyRoundImageView) item.findViewById(R.id.user2_image);
                TextView school2 = (TextView) item.findViewById(R.id.user2_parent);
                if (second.getUserType() == AppConstants.enumZeroBis) {
                    school2.setText("(家长)");
                    parentImage2.setImageResource(R.drawable.chose_identity_parent);
                    ExampleApplication.getHelper().display(second.getHeadImg(), parentImage2);
                } else {
                    parentImage2.setImageResource(R.drawable.chose_identity_teacher);
                    ExampleApplication.getHelper().display(second.getHeadImg(), parentImage2);
                    school2.setText("(老师)");
                }
                LinearLayout choseBtn2 = (LinearLayout) item.findViewById(R.id.user2_chose);
                choseBtn2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveUser(second);
                        if (second.getUserType() == AppConstants.enumZeroBis) {
                            Intent intent = new Intent(ChoseIdentityActivity.this, MainActivity.class);
                            startActivity(intent);
                        } else if (second.getUserType() == AppConstants.enumOneBis) {
                            Intent intent = new Intent(ChoseIdentityActivity.this, TeacherMainActivity.class);
                            startActivity(intent);
                        }
                    }
                });
            }
            views.add(item);
            // Runs on every loop pass over the shared views list, so the pager ends up with an
            // adapter covering all pages built so far.
            adapter = new IdentityPagerAdapter(views);
            this.viewPager.setAdapter(adapter);
        }
    }

    /**
     * Runs the request on a new thread and returns at once, with no callback. Its only effect is
     * writing studentName and relationName into the "news" preferences on success. An empty
     * response, a non-"200" status or a JSON error leaves them as saveUser wrote them.
     */
    public static void fetchUserInfo(final Context context, final int userId, final String token) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                Map<String, String> params = new HashMap<String, String>();
                params.put("userId", userId + "");
                params.put("token", token);
                String result = HttpUtils.request("/user/getUserInfo.html",
                        params);
                if (!result.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String status = (String) jsonObject.get("status");
                        if (status.equals("200")) {
                            JSONObject info = jsonObject.getJSONObject("info");
                            // Takes the text before the first "的". For example, relationName
                            // "小明的爸爸" gives studentName "小明". A name with no "的" is kept whole.
                            String studentName = info.getString("relationName").split("的")[0];
                            context.getSharedPreferences("news", Context.MODE_PRIVATE).edit().putString("studentName", studentName)
                                    .putString("relationName", info.getString("relationName")).commit();
                        }
                        Log.d("jsonname", jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Each field is committed on its own, one synchronous write per key, about twenty in all. The
     * stored userId and token become those of the chosen account, so a later onCreate loads
     * accounts with them.
     */
    public void saveUser(UserProfile user) {
        saveString("headimage", user.getHeadImg());
        saveInt("isEditUser", user.getIsEditUser());
        saveInt("isFirstLogin", user.getIsFirstLogin());
        saveInt("isHouse", user.getIsHouse());
        saveString("mobile", user.getMobile());
        saveString("name", user.getName());
        saveString("token", user.getToken());
        saveInt("sex", user.getSex());
        saveString("relation", user.getRelation());
        saveString("userName", user.getUserName());
        saveInt("userType", user.getUserType());
        saveInt("userId", user.getId());
        saveBoolean("isLogin", true);
        saveInt("isEvaluation", user.getIsEvaluation());
        saveString("classId", user.getClassId());
        saveString("className", user.getClassName());
        saveInt("isAdministrator", user.getIsAdministrator());
        // This is the local relationName: for a teacher named 王, "王老师"; for a parent, the name,
        // "的", then the relation. fetchUserInfo may overwrite it afterwards with the server's
        // value.
        if (user.getUserType() == AppConstants.enumOneBis) {
            saveString("relationName", user.getName() + "老师");
        } else {
            saveString("relationName", user.getName() + "的" + user.getRelation());
        }
        // Uses the chosen account's own id and token, not the ones read in onCreate.
        fetchUserInfo(this, user.getId(), user.getToken());
    }

    public void saveString(String key, String value){
        SharedPreferences.Editor editor = getSharedPreferences("news", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void saveBoolean(String key, boolean value){
        SharedPreferences.Editor editor = getSharedPreferences("news", Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void saveInt(String key, int value){
        SharedPreferences.Editor editor = getSharedPreferences("news", Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    private void bindViews() {
        this.findViewById(R.id.go_back).setOnClickListener(this);
        this.findViewById(R.id.left).setOnClickListener(this);
        this.findViewById(R.id.right).setOnClickListener(this);
        viewPager = (ViewPager) this.findViewById(R.id.viewpager);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                // Steps one page back but stays on page 0 rather than passing a negative index.
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1 < 0 ? viewPager.getCurrentItem() : viewPager.getCurrentItem() - 1);
                break;
            case R.id.right:
                // Steps forward but stays on the last page, index views.size() - 1.
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1 > views.size() - 1 ? viewPager.getCurrentItem() : viewPager.getCurrentItem() + 1);
                break;
            case R.id.go_back:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing users is what makes a Handler message that arrives after destruction return
        // early. The other fields are dropped here too.
        if (this.views != null) {
            this.views = null;
        }
        if (this.users != null) {
            this.users = null;
        }
        if (this.adapter != null) {
            this.adapter = null;
        }
    }

    public void loadUsers() {
        // Built on the main thread in onCreate, so handleMessage and buildPages run on the UI
        // thread, where touching the views is allowed.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (users == null) {
                    return;
                }
                // what 0 means a non-"200" status. The attached info object is ignored and only a
                // fixed toast is shown, with no pages built.
                if (msg.what == 0) {
                    Toast.makeText(ChoseIdentityActivity.this, "您还没有关联其他账号", Toast.LENGTH_SHORT).show();
                } else if (msg.what == 1) {
                    try {
                        JSONArray array = (JSONArray) msg.obj;
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = (JSONObject) array.get(i);
                            userJsons.add(object.toString());
                        }
                        buildPages();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        new Thread() {
            @Override
            public void run() {
                super.run();
                Map<String, String> params = new HashMap<String, String>();
                params.put("mobile", mobile);
                params.put("token", token);
                params.put("userId", userId + "");
                // An empty result or a JSON error sends no message at all, so the screen stays
                // without pages and shows no toast.
                String result = HttpUtils.request("/getUsers.html", params);
                if (!result.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String status = (String) jsonObject.get("status");
                        if (status.equals("200")) {
                            JSONArray array = (JSONArray) jsonObject.get("info");
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = array;
                            handler.sendMessage(msg);
                        } else {
                            Message msg = new Message();
                            msg.what = 0;
                            msg.obj = jsonObject.opt("info");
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
     * Shows the prebuilt page views as they are and never inflates anything itself. It shares the
     * list it is given rather than holding its own copy.
     */
    class IdentityPagerAdapter extends PagerAdapter {
        private List<View> pageViews;

        private IdentityPagerAdapter(List<View> pageViews) {
            this.pageViews = pageViews;
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Pages are keyed by the view itself, matching what instantiateItem returns.
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view but keeps it in the list, so instantiateItem can add the same
            // instance back when the page comes into range again.
            container.removeView(pageViews.get(position));
            notifyDataSetChanged();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inserted at child index 0. The pager positions pages by their item position, not by
            // child order.
            container.addView(pageViews.get(position), 0);
            return pageViews.get(position);
        }
    }
}
