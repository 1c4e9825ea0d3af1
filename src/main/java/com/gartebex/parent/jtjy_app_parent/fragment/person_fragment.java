/*
 * Builds the parent's personal page: a header with the child's name, relation, class and head
 * picture, plus a set of rows that each open a page. Name and picture are first drawn from the
 * "news" preferences. fetchUserInfo then queries /user/getUserInfo.html on a worker thread, and a
 * main-thread Handler fills the header and writes the name and head image back to those
 * preferences. onResume redraws from that cache, and onHiddenChanged fetches again whenever the
 * page becomes visible.
 */
package com.gartebex.parent.jtjy_app_parent.fragment;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.ExampleApplication;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.FillTeacherDateActivity;
import com.gartebex.parent.jtjy_app_parent.MyMicroLessonStudentActivity;
import com.gartebex.parent.jtjy_app_parent.MyNoteBookActivity;
import com.gartebex.parent.jtjy_app_parent.MyView.MyRoundImageView;
import com.gartebex.parent.jtjy_app_parent.PersonCollectActivity;
import com.gartebex.parent.jtjy_app_parent.PersonFamilyActivity;
import com.gartebex.parent.jtjy_app_parent.PersonSchoolEvaluaterActivity;
import com.gartebex.parent.jtjy_app_parent.PersonSchoolEvaluaterFreeActivity;
import com.gartebex.parent.jtjy_app_parent.PersonScoreReportActivity;
import com.gartebex.parent.jtjy_app_parent.Person_Safe_Activity;
import com.gartebex.parent.jtjy_app_parent.Person_Setting_Activity;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.UserProfile;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的主页
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class person_fragment extends Fragment implements OnClickListener {

    private LinearLayout familyLayout;// 我的家庭
    private LinearLayout newsLayout;//个人资料
    private LinearLayout collectLayout;//我的收藏
    private LinearLayout schoolEvaluaterLayout;//学校评价
    private LinearLayout mySmallLayout;//我的微课
    private LinearLayout myNoteLayout;//我的笔记
    private LinearLayout settingLayout;//设置
    private LinearLayout safeLayout;//安全中心
    private LinearLayout scoreReportLayout;//考试报告
    private MyRoundImageView headImage;//头像
    private TextView nameText;//姓名
    private TextView relationText;//关系
    private TextView classNameText;//班级名称
    /**
     * All of these are read from preferences when the view is created; isCustomered decides which
     * evaluation page opens.
     */
    private String headImageUrl;
    private String name;
    private int isCustomered;
    private String token;
    private int userId;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_person, null);
        // Token and userId are read only here, so later fetches reuse them until the view is
        // rebuilt.
        SharedPreferences pref = getActivity().getSharedPreferences("news", getActivity().MODE_PRIVATE);
        token = pref.getString("token", "");
        userId = pref.getInt("userId", 0);
        headImageUrl = pref.getString("headimage", "");
        isCustomered = pref.getInt("isCustomered", 0);
        // bindViews must run before fetchUserInfo, because the Handler writes into the text views
        // that bindViews finds.
        bindViews(rootView);
        fetchUserInfo();
        setClickListeners();
        return rootView;
    }

    // 事件的监听
    private void setClickListeners() {
        // The micro-lesson row is wired in bindViews; the other rows get this fragment as their
        // listener here.
        scoreReportLayout.setOnClickListener(this);
        familyLayout.setOnClickListener(this);
        newsLayout.setOnClickListener(this);
        schoolEvaluaterLayout.setOnClickListener(this);
        collectLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
        safeLayout.setOnClickListener(this);
        myNoteLayout.setOnClickListener(this);
    }

    private void bindViews(View view) {
        scoreReportLayout = (LinearLayout) view.findViewById(R.id.person_score_report_ll);
        familyLayout = (LinearLayout) view.findViewById(R.id.person_famary_ll);
        newsLayout = (LinearLayout) view.findViewById(R.id.person_news_ll);
        schoolEvaluaterLayout = (LinearLayout) view.findViewById(R.id.person_school_evaluater_ll);
        collectLayout = (LinearLayout) view.findViewById(R.id.person_collect_ll);
        settingLayout = (LinearLayout) view.findViewById(R.id.person_setting);
        safeLayout = (LinearLayout) view.findViewById(R.id.person_safe);
        headImage = (MyRoundImageView) view.findViewById(R.id.person_image);
        nameText = (TextView) view.findViewById(R.id.name);
        relationText = (TextView) view.findViewById(R.id.relation);
        classNameText = (TextView) view.findViewById(R.id.class_name);
        mySmallLayout = (LinearLayout) view.findViewById(R.id.person_mysmall);
        myNoteLayout = (LinearLayout) view.findViewById(R.id.person_mynote);
        mySmallLayout.setOnClickListener(this);
        // Called after every view is found, so the cached name and picture have targets.
        showCachedInfo();
    }

    /**
     * 显示本地缓存信息
     */
    private void showCachedInfo() {
        SharedPreferences pref = getActivity().getSharedPreferences("news", getActivity().MODE_PRIVATE);
        name = pref.getString("name", "");
        nameText.setText(name);
        headImageUrl = pref.getString("headimage", "");
        // The picture is loaded through the application's shared image loader.
        loadImage(headImageUrl, headImage);
    }

    public void loadImage(String uri, ImageView imageView) {
        ExampleApplication.getImageLoader().display(uri, imageView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.person_news_ll:
                // The personal-information row opens FillTeacherDateActivity.
                startActivity(new Intent(getActivity(), FillTeacherDateActivity.class));
                break;
            case R.id.person_famary_ll:
                startActivity(new Intent(getActivity(),
                        PersonFamilyActivity.class));
                break;
            case R.id.person_school_evaluater_ll:
                // 0, which is also the default when the key is missing, opens
                // PersonSchoolEvaluaterActivity; any other value opens
                // PersonSchoolEvaluaterFreeActivity.
                if (isCustomered == 0) {
                    startActivity(new Intent(getActivity(), PersonSchoolEvaluaterActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), PersonSchoolEvaluaterFreeActivity.class));
                }

                break;
            case R.id.person_score_report_ll:
                startActivity(new Intent(getActivity(), PersonScoreReportActivity.class));
                break;
            case R.id.person_collect_ll:
                startActivity(new Intent(getActivity(), PersonCollectActivity.class));
                break;
            case R.id.person_mysmall:
                startActivity(new Intent(getActivity(), MyMicroLessonStudentActivity.class));
                break;
            case R.id.person_mynote:
                Intent notebookActivity = new Intent(getActivity(), MyNoteBookActivity.class);
                // The notebook page receives type 0 as an int extra.
                notebookActivity.putExtra("type", 0);
                startActivity(notebookActivity);
                break;
            case R.id.person_safe:
                startActivity(new Intent(getActivity(), Person_Safe_Activity.class));
                break;
            case R.id.person_setting:
                startActivity(new Intent(getActivity(), Person_Setting_Activity.class));
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the cached name and picture, so those saved by fetchUserInfo or changed on another
        // page show on return.
        showCachedInfo();
    }

    /**
     * commit writes synchronously, so showCachedInfo on the next resume reads the saved value.
     */
    public void saveString(String key, String value) {
        SharedPreferences pref = getActivity().getSharedPreferences("news", getActivity().MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void fetchUserInfo() {
        // Created on the calling thread, which is the main thread from onCreateView or
        // onHiddenChanged, so the header can be updated inside handleMessage.
        final Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {

                    // On failure the cached name and picture stay on screen.
                    case 0://失败
                        break;
                    case 1://成功
                        // The reply can arrive after the fragment has detached; saveString needs
                        // getActivity, so nothing is done then.
                        if (getActivity() == null) {
                            break;
                        }
                        UserProfile profile = (UserProfile) msg.obj;
                        nameText.setText(profile.getName());
                        // The relation is wrapped in brackets; for example a relation of "Mother"
                        // shows as "(Mother)".
                        relationText.setText("(" + profile.getRelation() + ")");
                        // Only name and head image are cached; relation and class name are not
                        // stored, so they stay blank until a fetch succeeds.
                        saveString("name", profile.getName());
                        saveString("headimage", profile.getHeadImg());
                        classNameText.setText(profile.getClassId());
                        break;
                }

            }
        };

        // HttpUtils.request returns the body directly, so the call runs off the main thread.
        new Thread() {
            @Override
            public void run() {
                super.run();
                Map<String, String> pairs = new HashMap<String, String>();
                pairs.put("userId", userId + "");
                pairs.put("token", token);
                String json = HttpUtils.request("/user/getUserInfo.html", pairs);
                Log.d("json,personinfo", json + "--" + userId);
                // An empty body sends no message at all.
                if (!json.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        String result = (String) jsonObject.get("status");
                        if (result.equals("200")) {
                            // Each of these keys must be present; getInt and getString throw
                            // otherwise, the exception is printed and no message is sent.
                            JSONObject jsonObjectInfo = jsonObject.getJSONObject("info");
                            UserProfile profile = new UserProfile();
                            profile.setId(jsonObjectInfo.getInt("id"));
                            profile.setHeadImg(jsonObjectInfo.getString("headerImg"));
                            profile.setName(jsonObjectInfo.getString("studentName"));
                            profile.setRelation(jsonObjectInfo.getString("relation"));
                            profile.setClassId(jsonObjectInfo.getString("gradeClassName"));
                            Message message = new Message();
                            message.what = 1;
                            message.obj = profile;
                            mHandler.sendMessage(message);
                        } else {
                            Message msg = new Message();
                            msg.what = 0;
                            msg.obj = jsonObject.opt("info");
                            mHandler.sendMessage(msg);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }.start();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // onCreateView covers the first display; this fetches again each time a hide and show
        // transaction makes the page visible.
        if (!hidden) {
            fetchUserInfo();
        }
    }
}
