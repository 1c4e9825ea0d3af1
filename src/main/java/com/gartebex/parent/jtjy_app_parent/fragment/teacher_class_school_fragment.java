/*
 * Teacher-side school home page. It reads the saved token and user id, binds empty lists to four
 * adapters and an image carousel, then sends one POST request. The JSON answer refills those same
 * lists in place and notifies each adapter. The school name, profile image, intro text and id
 * reach the views through a Handler message, while the detail page URL is stored directly in the
 * callback. Section headers, the micro-lesson header and the carousel open further activities; the
 * school intro page receives the school id and detail URL once they have loaded.
 */
package com.gartebex.parent.jtjy_app_parent.fragment;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.E_BookActivity;
import com.gartebex.parent.jtjy_app_parent.ExampleApplication;
import com.gartebex.parent.jtjy_app_parent.MicroLessonForSchoolActivity;
import com.gartebex.parent.jtjy_app_parent.MicroLessonItemActivity;
import com.gartebex.parent.jtjy_app_parent.MyTool.DateUtils;
import com.gartebex.parent.jtjy_app_parent.MyView.MyRoundImageView;
import com.gartebex.parent.jtjy_app_parent.MyView.HomeListView;
import com.gartebex.parent.jtjy_app_parent.MyView.ImageCycleView;
import com.gartebex.parent.jtjy_app_parent.MyView.MyGridView;
import com.gartebex.parent.jtjy_app_parent.MyView.VideoPlayView;
import com.gartebex.parent.jtjy_app_parent.News_TrendActivity;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.SchoolIntroduceActivity;
import com.gartebex.parent.jtjy_app_parent.SchoolPictureActivity;
import com.gartebex.parent.jtjy_app_parent.adapter.EBookAdapter;
import com.gartebex.parent.jtjy_app_parent.adapter.NewsTrendAdapter;
import com.gartebex.parent.jtjy_app_parent.adapter.ParentSchoolAdapter2;
import com.gartebex.parent.jtjy_app_parent.adapter.SmallClassAdapter2;
import com.gartebex.parent.jtjy_app_parent.model.DetailedItem;
import com.gartebex.parent.jtjy_app_parent.model.E_Book;
import com.gartebex.parent.jtjy_app_parent.model.PhotoItem;
import com.gartebex.parent.jtjy_app_parent.model.SchoolNews;
import com.gartebex.parent.jtjy_app_parent.model.SchoolTtend;
import com.gartebex.parent.jtjy_app_parent.model.ServerUrls;
import com.gartebex.parent.jtjy_app_parent.model.SmallClass;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.Teacher_SchoolActivity;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class teacher_class_school_fragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private TextView schoolIntroduceText;
    private View rootView;
    private LinearLayout contentLayout, newsTrendLayout, parentSchoolLayout, eBookLayout, schoolIntroduceLayout, parentMicroLayout;
    private ImageCycleView imageCycleView;
    private MyGridView eBookGridView;
    private EBookAdapter eBookAdapter;
    private List<E_Book> eBooks;
    private HomeListView parentSchoolList;
    private HomeListView newsTrendList;
    private NewsTrendAdapter newsTrendAdapter;
    private List<SchoolTtend> newsList;
    private ParentSchoolAdapter2 parentSchoolAdapter;
    private List<SchoolNews> parentSchools;
    private TextView schoolNameText;
    private ImageView schoolImage;
    /**
     * schoolId stays 0 until messageHandler processes a successful load, so the intro page
     * receives 0 if it is opened before then.
     */
    private int schoolId,userId;
    /**
     * token falls back to the literal string "null" when nothing is saved. schoolDetailUrl stays
     * "" until a status-200 response arrives.
     */
    private String token,schoolDetailUrl = "";
    private MyGridView microGridView;
    private List<SmallClass> microClasses;

    private SmallClassAdapter2 microClassAdapter;
    private TextView noDataText;

    private ScrollView scrollView;

    /**
     * touchRecorded and touchStartY hold the start Y of the current drag. The start is captured on
     * the first MOVE event and cleared on UP, so each gesture is measured from its own first move.
     */
    private boolean touchRecorded = false;
    private float touchStartY;
    /**
     * The same list instance is passed to the carousel at setup and again after loading; the load
     * callback clears it and refills it.
     */
    private ArrayList<PhotoItem> schoolPhotos;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_school_school, null);

        // Reads the private "news" preferences. This must happen before initAdapters, because
        // loadSchoolInfo, which initAdapters calls, sends token and userId. userId defaults to 0.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("news", getActivity().MODE_PRIVATE);
        // The refresh animation is loaded before findViews attaches ScrollTouchListener, whose
        // ACTION_DOWN branch cancels it.
        refreshAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.referch_cri);
        token = sharedPreferences.getString("token", "null");
        userId = sharedPreferences.getInt("userId",0);

        // The order matters. findViews assigns the views that initAdapters binds adapters to, and
        // bindClicks registers on layouts found there.
        findViews();
        initAdapters();
        bindClicks();

        return rootView;
    }

    /**
     * Each backing list is created once, and its adapter keeps that instance. The load callback
     * therefore clears and refills these lists instead of replacing them, then calls
     * notifyDataSetChanged. The method ends by showing an empty carousel and starting the network
     * load.
     */
    private void initAdapters() {
        newsList = new ArrayList<>();
        parentSchools = new ArrayList<>();
        schoolPhotos = new ArrayList<>();
        eBooks = new ArrayList<>();
        eBooks = new ArrayList<>();
        microClasses = new ArrayList<>();
        newsTrendAdapter = new NewsTrendAdapter(newsList, getActivity());
        newsTrendList.setAdapter(newsTrendAdapter);
        parentSchoolAdapter = new ParentSchoolAdapter2(parentSchools, getActivity());
        parentSchoolList.setAdapter(parentSchoolAdapter);
        eBookAdapter = new EBookAdapter(eBooks, getActivity());
        eBookGridView.setAdapter(eBookAdapter);
        microClassAdapter = new SmallClassAdapter2(getActivity(), microClasses);
        microGridView.setAdapter(microClassAdapter);
        setupCycleView(schoolPhotos);
        loadSchoolInfo();
    }

    private void bindClicks() {
        eBookLayout.setOnClickListener(this);
        newsTrendLayout.setOnClickListener(this);
        parentSchoolLayout.setOnClickListener(this);
        schoolIntroduceLayout.setOnClickListener(this);
    }

    private void findViews() {
        contentLayout = (LinearLayout) rootView.findViewById(R.id.ll);
        newsTrendLayout = (LinearLayout) rootView.findViewById(R.id.news_trend_ll);
        parentSchoolLayout = (LinearLayout) rootView.findViewById(R.id.parent_school_ll);
        eBookLayout = (LinearLayout) rootView.findViewById(R.id.e_book_ll);
        schoolIntroduceLayout = (LinearLayout) rootView.findViewById(R.id.school_introduce_ll);
        imageCycleView = (ImageCycleView) rootView.findViewById(R.id.cycleView);
        schoolIntroduceText = (TextView) rootView.findViewById(R.id.school_introduce);
        schoolImage = (ImageView) rootView.findViewById(R.id.school_image);
        schoolNameText = (TextView) rootView.findViewById(R.id.school_name);
        microGridView = (MyGridView) rootView.findViewById(R.id.gridview);
        parentMicroLayout = (LinearLayout) rootView.findViewById(R.id.parent_micro_ll);
        // noDataText is not set as an empty view. The handler sets its visibility from the
        // micro-class count after a load.
        noDataText = (TextView) rootView.findViewById(R.id.news_parendmicro_nodata);
        eBookGridView = (MyGridView) rootView.findViewById(R.id.e_book_gridview);
        // Each of these three lists shows its placeholder while its adapter has no items, for
        // example before the response arrives.
        eBookGridView.setEmptyView(rootView.findViewById(R.id.news_ebook_nodata));
        parentSchoolList = (HomeListView) rootView.findViewById(R.id.parent_school);
        parentSchoolList.setEmptyView(rootView.findViewById(R.id.news_parendschool_nodata));
        newsTrendList = (HomeListView) rootView.findViewById(R.id.news_trend_lv);
        newsTrendList.setEmptyView(rootView.findViewById(R.id.news_trend_nodata));
        scrollView = (ScrollView)rootView.findViewById(R.id.scrollview);
        scrollView.setOnTouchListener(new ScrollTouchListener());
        // The micro-lesson header gets its own listener here instead of going through onClick.
        parentMicroLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), MicroLessonForSchoolActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Sizes the carousel to 30% of the screen height, multiplying before dividing in integer
     * maths: for a 1920 px screen, 1920 * 3 / 10 = 576. Every carousel tap opens
     * SchoolPictureActivity whatever the position. It runs once with the empty list and again
     * after each successful load, restarting auto play each time.
     */
    public void setupCycleView(ArrayList<PhotoItem> schoolPhotos) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, teacher_class_school_fragment.getScreenHeight(getActivity()) * 3 / 10);
        imageCycleView.setLayoutParams(params);
        ImageCycleView.CycleItemListener cycleItemListener = new ImageCycleView.CycleItemListener() {
            @Override
            public void onItemClick(int position, View imageView) {
                Intent intent = new Intent(getActivity(), SchoolPictureActivity.class);
                startActivity(intent);
            }

            @Override
            public void loadImage(String url, ImageView imageView) {
                ExampleApplication.getHelper().display(url, imageView);
            }
        };
        imageCycleView.setImageResources(schoolPhotos, cycleItemListener);
        //开始轮播
        imageCycleView.startAutoPlay();
    }

    /**
     * Returns 0 for a null context, for example when getActivity() is null because the fragment is
     * detached. That gives the carousel a height of 0.
     */
    public static int getScreenHeight(Context context) {
        if (context == null) {
            return 0;
        }
        return context.getApplicationContext().getResources()
                .getDisplayMetrics().heightPixels;
    }

    /**
     * Every item opens the school picture page; the position and id are ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        startActivity(new Intent(getActivity(), SchoolPictureActivity.class));
    }

    /**
     * Handles the four header rows registered in bindClicks. Any other id falls to default and
     * does nothing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.news_trend_ll:
                startActivity(new Intent(getActivity(), News_TrendActivity.class));
                break;
            case R.id.parent_school_ll:
                startActivity(new Intent(getActivity(), Teacher_SchoolActivity.class));
                break;
            case R.id.school_introduce_ll:
                Intent intent = new Intent(getActivity(), SchoolIntroduceActivity.class);
                // Passes the values from the last successful load, which are 0 and "" before any
                // load.
                intent.putExtra("id", schoolId);
                intent.putExtra("school", schoolDetailUrl);
                startActivity(intent);
                break;
            case R.id.e_book_ll:
                startActivity(new Intent(getActivity(), E_BookActivity.class));
                break;
            default:

                break;
        }

    }

    private Animation refreshAnimation;

    /**
     * Always returns false, so the ScrollView still receives and handles every touch for
     * scrolling.
     */
    private class ScrollTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    refreshAnimation.cancel();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The start Y is taken at the first MOVE rather than at DOWN, so it is the
                    // position where the drag first moved.
                    if (!touchRecorded){
                        touchStartY = event.getY();
                        touchRecorded = true;
                    }
                    // True when the scroll view is at the top and the finger is more than 50 px
                    // below the start. For example, a start of 100 and a current Y of 160 gives 60
                    // > 50.
                    if (v.getScrollY() == 0 && event.getY() - touchStartY > 50){
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    v.getScrollY();
                    // Clearing the flag lets the next gesture record a fresh start Y.
                    touchRecorded = false;
                    break;
            }
            return false;
        }
    }

    /**
     * POSTs userId (as a decimal string, e.g. "0" when none is saved) and token as form body
     * fields to ServerUrls.baseUrl + "/getSchoolInfo.html".
     */
    public void loadSchoolInfo() {
        com.lidroid.xutils.http.RequestParams params = new com.lidroid.xutils.http.RequestParams();
        params.addBodyParameter("userId", "" + userId);
        params.addBodyParameter("token", token);
        com.lidroid.xutils.HttpUtils httpUtils = new com.lidroid.xutils.HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST, ServerUrls.baseUrl + "/getSchoolInfo.html", params, new com.lidroid.xutils.http.callback.RequestCallBack<String>() {
            @Override
            public void onSuccess(com.lidroid.xutils.http.ResponseInfo<String> stringResponseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(stringResponseInfo.result);
                    // Status "0" shows the server's "info" text as a toast, but only while the
                    // fragment is still attached. "200" is parsed. Any other status is ignored.
                    String status = jsonObject.getString("status");
                    if (status.equals("0")) {
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), (String) jsonObject.get("info"), Toast.LENGTH_SHORT).show();
                    } else if (status.equals("200")) {
                        // jsonObject is reassigned to the inner "info" object, and every key that
                        // follows is read from it.
                        jsonObject = jsonObject.getJSONObject("info");
                        newsList.clear();

                        JSONArray jsonArray = jsonObject.getJSONArray("latestNews");
                        // The loop limit is min(length, 3): 5 entries give 3 items, and 2 entries
                        // give 2.
                        for (int i = 0; i < (jsonArray.length() > 3 ? 3 : jsonArray.length()); i++) {
                            JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                            SchoolTtend schoolTtend = SchoolTtend.ToProject(jsonObject1);
                            newsList.add(schoolTtend);
                        }
                        newsTrendAdapter.notifyDataSetChanged();

                        eBooks.clear();
                        jsonArray = jsonObject.getJSONArray("elePbulictionsPojos");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                            E_Book eBook = E_Book.ToProject(jsonObject1);
                            eBooks.add(eBook);
                        }
                        eBookAdapter.notifyDataSetChanged();

                        parentSchools.clear();
                        // Parses every entry but keeps only the first three. Each entry is still
                        // read, so an entry without an int "teatherSchoolId" throws and ends the
                        // parse.
                        jsonArray = jsonObject.getJSONArray("teatherSchoolPojos");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                            SchoolNews schoolNews = SchoolNews.fromJson(jsonObject1);
                            schoolNews.setId(jsonObject1.getInt("teatherSchoolId"));
                            if (parentSchools.size() < 3) {
                                parentSchools.add(schoolNews);
                            }
                        }
                        parentSchoolAdapter.notifyDataSetChanged();

                        // Keeps at most 2 photos. No adapter is notified here; setupCycleView
                        // further down hands the refilled list to the carousel.
                        schoolPhotos.clear();
                        jsonArray = jsonObject.getJSONArray("schoolPhotoCover");
                        for (int i = 0; i < (jsonArray.length() > 2 ? 2 : jsonArray.length()); i++) {
                            JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                            PhotoItem photoItem = PhotoItem.fromJson(jsonObject1);
                            schoolPhotos.add(photoItem);
                        }

                        microClasses.clear();
                        jsonArray = jsonObject.getJSONArray("myMicroClassPojos");

                        // Keeps at most 2 lessons. Each key is read with getString or getInt,
                        // which throw JSONException when the key is missing.
                        for (int i = 0; i < (jsonArray.length() > 2 ? 2 : jsonArray.length()); i++) {
                            SmallClass item = new SmallClass();
                            JSONObject item1 = jsonArray.getJSONObject(i);
                            item.setAddress(item1.getString("address"));
                            item.setBody(item1.getString("title"));
                            item.setTime(item1.getString("createTime"));
                            item.setImage(item1.getString("imgKey"));
                            item.setId(item1.getInt("id"));
                            item.setDuration(item1.getString("duration"));
                            item.setCommentCount(item1.getInt("commentCount"));
                            item.setPlayCount(item1.getInt("playCount"));
                            item.setGroup(item1.getString("classId"));
                            item.setGroup(item1.getString("userName"));
                            item.setDescription(item1.getString("description"));
                            item.setIscollect(item1.getInt("noteType"));
                            microClasses.add(item);
                        }
                        microClassAdapter.notifyDataSetChanged();
                        // Rebuilds the carousel now that schoolPhotos has been refilled.
                        setupCycleView(schoolPhotos);
                        // DetailedItem carries the profile image URL in detail, the school id in
                        // number, the name in label and the profile text in note.
                        DetailedItem project = new DetailedItem();
                        project.setDetail(ServerUrls.h5BaseUrl + jsonObject.getString("schoolProfileImageUrl"));
                        project.setNumber(jsonObject.getInt("schoolId"));
                        project.setLabel(jsonObject.getString("schoolName"));
                        // The detail URL is stored directly in the callback, while the other
                        // school fields reach the views through the handler.
                        schoolDetailUrl = ServerUrls.h5BaseUrl + jsonObject.getString("detailUrl");
                        project.setNote(jsonObject.getString("schoolProfile"));
                        // what = 1 is the only message type messageHandler acts on.
                        Message message = new Message();
                        message.obj = project;
                        message.what = 1;
                        messageHandler.sendMessage(message);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onLoading(long l, long l1, boolean b) {

            }

            @Override
            public void onFailure(HttpException e, String s) {

            }
        });
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, and
     * handleMessage runs on that thread.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                DetailedItem project = (DetailedItem) msg.obj;
                schoolNameText.setText(project.getLabel());
                try {
                    // substring(24) throws when the formatted text is shorter than 24 characters.
                    // That exception is swallowed, so the intro text keeps whatever it showed
                    // before.
                    schoolIntroduceText.setText(DateUtils.format(project.getNote()).substring(24));
                } catch (Exception e) {

                }
                ExampleApplication.getImageLoader().display(project.getDetail(), schoolImage);
                schoolId = project.getNumber();

                // Shows the placeholder only when the last successful load returned no micro
                // classes.
                if (microClasses.size() > 0) {
                    noDataText.setVisibility(View.GONE);
                } else {
                    noDataText.setVisibility(View.VISIBLE);
                }
            }
        }
    };


    /**
     * Renders rows from microClasses, using the row position as the item id.
     */
    class MicroClassListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return microClasses.size();
        }

        @Override
        public Object getItem(int i) {
            return microClasses.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final SmallClass course = microClasses.get(i);
            final MicroClassViewHolder holder;
            // A new row is inflated only when there is no recycled view. Otherwise the holder
            // stored in the view's tag is reused.
            if (view == null) {
                holder = new MicroClassViewHolder();
                view = getActivity().getLayoutInflater().inflate(R.layout.activity_microlesson_item, null);
                holder.nameView = (TextView) view.findViewById(R.id.micro_name);
                holder.personNameView = (TextView) view.findViewById(R.id.micro_person_name);
                holder.headerImageView = (MyRoundImageView) view.findViewById(R.id.micro_person_header);
                holder.playCountView = (TextView) view.findViewById(R.id.micro_playnum);
                holder.commentImageView = (ImageView) view.findViewById(R.id.micro_commentImg);
                holder.commentCountView = (TextView) view.findViewById(R.id.micro_commentNum);
                holder.videoView = (VideoPlayView) view.findViewById(R.id.micro_videoview);
                holder.shareImageView = (ImageView) view.findViewById(R.id.micro_share);
                holder.coverImageView = (ImageView) view.findViewById(R.id.micro_imageview);
                holder.playImageView = (ImageView) view.findViewById(R.id.micro_play);
                holder.lengthView = (TextView) view.findViewById(R.id.micro_length);
                view.setTag(holder);
            } else {
                holder = (MicroClassViewHolder) view.getTag();
            }

            // The listeners are set again on every bind, so a recycled row plays and opens the
            // course at its current position. Tapping play hides the play button, cover and
            // length, then starts the video from the course address.
            holder.playImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.videoView.setUrl(course.getAddress());
                    holder.playImageView.setVisibility(View.GONE);
                    holder.coverImageView.setVisibility(View.GONE);
                    holder.lengthView.setVisibility(View.GONE);
                    holder.videoView.play();
                    Log.d("jsonlessonlength", holder.videoView.getDuration() + "----++");
                }
            });
            // The cover image is loaded from the video address with a fixed query suffix appended.
            String urlCover = course.getAddress() + "?vframe/jpg/offset/3";
            ExampleApplication.getImageLoader().display(urlCover, holder.coverImageView);
            holder.lengthView.setText(course.getDuration());
            // Tapping the row opens the lesson page, passing the video address as "path" and the
            // course id as "id".
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    Intent intent = new Intent(getActivity(), MicroLessonItemActivity.class);
                    intent.putExtra("path", course.getAddress());
                    intent.putExtra("id", course.getId());
                    startActivity(intent);
                }
            });

            holder.nameView.setText(course.getBody());
            holder.personNameView.setText(course.getGroup());
            holder.playCountView.setText(course.getPlayCount() + "次播放");
            holder.commentCountView.setText(course.getCommentCount() + "");
            ExampleApplication.getImageLoader().display(course.getImage(), holder.headerImageView);
            return view;
        }
    }

    /**
     * Caches the row's child views so they are looked up once per inflated row.
     */
    class MicroClassViewHolder {
        private TextView nameView, playCountView, commentCountView, lengthView, personNameView;
        private VideoPlayView videoView;
        private MyRoundImageView headerImageView;
        private ImageView coverImageView, shareImageView, playImageView, commentImageView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
