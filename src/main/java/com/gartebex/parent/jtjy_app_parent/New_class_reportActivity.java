/*
 * Shows a paged list of class notices from "/getClassNotices.html", eight per page, and lets
 * voice-only notices be played in their row. onCreate reads the token, user id and name from the
 * "news" preferences and wires the pull-to-refresh layout. It then starts a RefreshTask for page 1
 * and attaches a NoticeAdapter over the shared notices list. Pulling down runs RefreshTask again,
 * which replaces the list, while pulling up runs LoadMoreTask, which appends the page held in
 * pageNumber and then advances it. One MediaPlayer, created here and released in onDestroy, is
 * shared by every row, so starting a recording resets whatever was playing.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.MyView.PullListView;
import com.gartebex.parent.jtjy_app_parent.MyView.pullableview.PullToRefreshLayout;
import com.gartebex.parent.jtjy_app_parent.model.VoiceMessage;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherReadUnReadListActivity;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class New_class_reportActivity extends Activity implements PullToRefreshLayout.OnRefreshListener {
    private PullListView listView;
    private ProgressBar progressBar;
    /**
     * Next page for LoadMoreTask to request; it starts at 2 because RefreshTask always fetches
     * page 1 itself.
     */
    private int pageNumber = 2;
    private NoticeAdapter adapter;
    private List<VoiceMessage> notices;
    private TextView titleView;
    private TextView backButton;
    private PullToRefreshLayout refreshLayout;
    private int currentIndex;
    private String token;
    private int userId;
    private String userName;
    private MediaPlayer mediaPlayer;
    private Handler playbackHandler;

    public New_class_reportActivity() {
        this.notices = new ArrayList<VoiceMessage>();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_news_item);
        final SharedPreferences preferences = this.getSharedPreferences("news", MODE_PRIVATE);
        // A missing token is sent as the literal string "null", and a missing user id as 0.
        this.token = preferences.getString("token", "null");
        this.userId = preferences.getInt("userId", 0);
        // Compared in getView with each notice's sender name to decide whether the read/unread
        // statistics are shown.
        this.userName = preferences.getString("name", "");
        this.initViews();
        // The task delivers its result on the main thread only after onCreate returns, so the
        // adapter built below already exists when the task's post-execute code calls
        // notifyDataSetChanged.
        this.loadData();
        this.setupBackButton();
        this.titleView.setText("班级通知");
        this.mediaPlayer = new MediaPlayer();
        // The adapter holds the same list object the tasks mutate, so adding or clearing items and
        // calling notifyDataSetChanged is enough to update the rows.
        this.adapter = new NoticeAdapter(this.notices, this, this.currentIndex, this.mediaPlayer);
        this.listView.setAdapter(this.adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.adapter != null) {
            // Cancelling the timer first stops new ticks from being posted to the handler while
            // the player is being released.
            if (this.adapter.progressTimer != null) {
                this.adapter.progressTimer.cancel();
            }
            this.adapter = null;
        }
        if (this.mediaPlayer != null) {
            this.mediaPlayer.stop();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        if (this.playbackHandler != null) {
            // Drops ticks that are already queued, so handleMessage does not read the position of
            // the player released above.
            this.playbackHandler.removeCallbacksAndMessages(null);
        }
    }

    private void setupBackButton() {
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                New_class_reportActivity.this.finish();
            }
        });
    }

    private void loadData() {
        // The empty array is only there to satisfy execute; the fetch methods ignore their
        // arguments.
        new RefreshTask().execute(new Integer[0]);
    }

    private void initViews() {
        this.refreshLayout = (PullToRefreshLayout) this.findViewById(R.id.pullToRefreshLayout);
        this.refreshLayout.setOnRefreshListener(this);
        this.progressBar = (ProgressBar) this.findViewById(R.id.progessbar);
        this.listView = (PullListView) this.findViewById(R.id.activity_news_item_ll);
        this.titleView = (TextView) this.findViewById(R.id.news_item_tital);
        this.backButton = (TextView) this.findViewById(R.id.go_back);
    }

    @Override
    public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
        // A refresh reloads page 1, so appending starts again from page 2.
        this.pageNumber = 2;
        new RefreshTask().execute(new Integer[0]);
    }

    @Override
    public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout) {
        new LoadMoreTask().execute(new Integer[0]);
    }

    public void saveIntPref(final String key, final int value) {
        // Writes to the same "news" file that onCreate reads, and commit writes it synchronously
        // on the calling thread.
        final SharedPreferences.Editor editor = this.getSharedPreferences("news", MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Caches a row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    class ViewHolder {
        private TextView bodyText;
        private ImageView voiceImage;
        private TextView titleText;
        private TextView timeText;
        private TextView voiceTimeText;
        private TextView isReadText;
        private TextView unreadText;
        private TextView fromText;
        private LinearLayout readStatusLayout;
    }

    /**
     * Builds one row per notice and owns the timer that drives the playback animation and the
     * position label of whichever row is playing.
     */
    class NoticeAdapter extends BaseAdapter {
        private Activity context;
        private List<VoiceMessage> items;
        private TimerTask progressTask;
        private Timer progressTimer;
        /**
         * Current speaker frame, cycling 0, 1, 2, 0 on each tick; frame 2 is also the resting
         * image set when playback ends or fails.
         */
        private int frameIndex;
        private int[] voiceIcons;
        /**
         * The activity's player, shared by all rows; the activity, not the adapter, releases it.
         */
        private MediaPlayer player;

        public NoticeAdapter(final List<VoiceMessage> list, final Activity context, final int frameIndex, final MediaPlayer player) {
            this.voiceIcons = new int[]{R.drawable.voice_1, R.drawable.voice_2, R.drawable.voice_3};
            this.context = context;
            this.player = player;
            this.items = list;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(final int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final VoiceMessage voice = this.items.get(position);
            ViewHolder finalHolder;
            // A new row is inflated only when the list has no recycled view to offer; otherwise
            // the cached holder is reused.
            if (convertView == null) {
                finalHolder = new ViewHolder();
                convertView = this.context.getLayoutInflater().inflate(R.layout.news_class_announce_report, null);
                finalHolder.fromText = (TextView) convertView.findViewById(R.id.news_item_trends_item_come);
                finalHolder.titleText = (TextView) convertView.findViewById(R.id.news_item_trends_item_tital);
                finalHolder.timeText = (TextView) convertView.findViewById(R.id.news_item_trends_item_time);
                finalHolder.bodyText = (TextView) convertView.findViewById(R.id.news_item_trends_item_body);
                finalHolder.voiceImage = (ImageView) convertView.findViewById(R.id.voice_image);
                finalHolder.voiceTimeText = (TextView) convertView.findViewById(R.id.voice_time);
                finalHolder.isReadText = (TextView) convertView.findViewById(R.id.isread);
                finalHolder.readStatusLayout = (LinearLayout) convertView.findViewById(R.id.read_unread);
                finalHolder.unreadText = (TextView) convertView.findViewById(R.id.unread);
                convertView.setTag(finalHolder);
            } else {
                finalHolder = (ViewHolder) convertView.getTag();
            }
            // Read/unread statistics are only shown to the teacher who sent the notice
            if (voice.getUserName().equals(New_class_reportActivity.this.userName)) {
                finalHolder.readStatusLayout.setVisibility(View.VISIBLE);
            } else {
                finalHolder.readStatusLayout.setVisibility(View.GONE);
            }
            // Listeners are set again on every bind, so a recycled row opens the list for the
            // notice it now shows. The read label sends type 1 and the unread label type 0, each
            // with this notice's id.
            finalHolder.isReadText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final Intent intent = new Intent(New_class_reportActivity.this, TeacherReadUnReadListActivity.class);
                    intent.putExtra("type", 1);
                    intent.putExtra("noticeId", voice.getId());
                    New_class_reportActivity.this.startActivity(intent);
                }
            });
            finalHolder.unreadText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final Intent intent = new Intent(New_class_reportActivity.this, TeacherReadUnReadListActivity.class);
                    intent.putExtra("type", 0);
                    intent.putExtra("noticeId", voice.getId());
                    New_class_reportActivity.this.startActivity(intent);
                }
            });
            finalHolder.fromText.setText("来自：" + voice.getUserName() + "老师");
            finalHolder.titleText.setText(voice.getTitle());
            finalHolder.timeText.setText(voice.getCreateTime());
            finalHolder.bodyText.setText(voice.getContent());
            // This container is not in the holder, so it is looked up on every bind.
            final LinearLayout linearLayout = (LinearLayout) convertView.findViewById(R.id.recover_ll);
            // The voice player replaces the text body when there is no text but a voice recording
            if ((voice.getContent().equals("") || voice.getContent().equals("0")) && !voice.getVoice().equals("")) {
                linearLayout.setVisibility(View.VISIBLE);
                finalHolder.bodyText.setVisibility(View.GONE);
                linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The click passes this row's own icon and time label, so only the tapped
                        // row animates.
                        NoticeAdapter.this.playVoice(finalHolder.voiceImage, finalHolder.voiceTimeText, voice.getVoice());
                    }
                });
            } else {
                linearLayout.setVisibility(View.GONE);
                finalHolder.bodyText.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        /**
         * Writes a recording's length into a label as mm:ss. It prepares synchronously on the
         * calling thread and resets the shared player, so it stops anything playing. For example,
         * 75000 ms gives 75 s and "01:15". Minutes are taken modulo 60, so 3725 s shows "02:05".
         * On an IOException only the stack trace is printed and the label stays unchanged.
         */
        public void showDuration(final String dataSource, final TextView textView) {
            if (this.player == null) {
                return;
            }
            this.player.reset();
            try {
                this.player.setDataSource(dataSource);
                this.player.prepare();
                final int seconds = this.player.getDuration() / 1000;
                String secondText;
                if (seconds % 60 < 10) {
                    secondText = "0" + seconds % 60;
                } else {
                    secondText = "" + seconds % 60;
                }
                String minuteText;
                if (seconds / 60 == 0) {
                    minuteText = "00";
                } else if (seconds / 60 % 60 < 10) {
                    minuteText = "0" + seconds / 60 % 60;
                } else {
                    minuteText = "" + seconds / 60 % 60;
                }
                textView.setText(minuteText + ":" + secondText);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Plays one recording in the shared player, animates the row's speaker icon and sets the
         * row's time label to the current position every 300 ms. The source is prepared in the
         * background and starts once it is ready.
         */
        public void playVoice(final ImageView imageView, final TextView durationView, final String dataSource) {
            // Stops the previous row's ticking so only one row animates at a time.
            if (this.progressTimer != null) {
                this.progressTimer.cancel();
            }
            if (this.progressTask != null) {
                this.progressTask.cancel();
            }
            try {
                // The shared player must be reset before a new data source can be set on it.
                this.player.reset();
                this.player.setDataSource(dataSource);
                this.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(final MediaPlayer mp) {
                        mp.start();
                    }
                });
                // A source that fails to load reports here: the ticks stop as at completion, with
                // the network error toast.
                this.player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
                        if (NoticeAdapter.this.progressTimer != null) NoticeAdapter.this.progressTimer.cancel();
                        imageView.setImageResource(NoticeAdapter.this.voiceIcons[2]);
                        Toast.makeText(NoticeAdapter.this.context, "播放出错请检查您的网络！", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                });
                // Returns at once; playback starts from the prepared listener above, so the UI
                // thread does not wait for a network source.
                this.player.prepareAsync();
                this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(final MediaPlayer mp) {
                        // Stops the player and ends the ticks, then leaves the icon on its resting
                        // frame.
                        NoticeAdapter.this.player.stop();
                        if (NoticeAdapter.this.progressTask != null) {
                            NoticeAdapter.this.progressTask.cancel();
                            // The timer and task are always set together below, so a non-null task
                            // implies a non-null timer here.
                            NoticeAdapter.this.progressTimer.cancel();
                            NoticeAdapter.this.progressTimer = null;
                            NoticeAdapter.this.progressTask = null;
                        }
                        imageView.setImageResource(NoticeAdapter.this.voiceIcons[2]);
                    }
                });
            } catch (Exception ex) {
                // A source that can't be set ends up here and shows a network error toast.
                ex.printStackTrace();
                Toast.makeText(this.context, "播放出错请检查您的网络！", Toast.LENGTH_SHORT).show();
                return;
            }
            // Each playback starts the animation from the first frame.
            this.frameIndex = 0;
            // Created on the calling UI thread, so handleMessage may touch the row's views. It is
            // stored on the activity so onDestroy can clear its queue.
            New_class_reportActivity.this.playbackHandler = new Handler() {
                @Override
                public void handleMessage(final Message msg) {
                    super.handleMessage(msg);
                    imageView.setImageResource(NoticeAdapter.this.voiceIcons[NoticeAdapter.this.frameIndex]);
                    if (NoticeAdapter.this.frameIndex < 2) {
                        ++NoticeAdapter.this.frameIndex;
                    } else {
                        NoticeAdapter.this.frameIndex = 0;
                    }
                    // The label shows the elapsed position, counting from 00:00 while the source
                    // is still preparing. For example, 61500 ms gives 61 s and "01:01".
                    final int seconds = NoticeAdapter.this.player.getCurrentPosition() / 1000;
                    String secondText;
                    if (seconds % 60 < 10) {
                        secondText = "0" + seconds % 60;
                    } else {
                        secondText = "" + seconds % 60;
                    }
                    String minuteText;
                    if (seconds / 60 == 0) {
                        minuteText = "00";
                    } else if (seconds / 60 % 60 < 10) {
                        minuteText = "0" + seconds / 60 % 60;
                    } else {
                        minuteText = "" + seconds / 60 % 60;
                    }
                    durationView.setText(minuteText + ":" + secondText);
                }
            };
            // The Timer runs on its own thread, so its task only posts a message and leaves the
            // view updates to the handler.
            this.progressTimer = new Timer();
            this.progressTask = new TimerTask() {
                @Override
                public void run() {
                    New_class_reportActivity.this.playbackHandler.sendEmptyMessage(1);
                }
            };
            // The first tick comes after 1 ms and then every 300 ms, so the three icon frames take
            // 900 ms per cycle.
            this.progressTimer.schedule(this.progressTask, 1L, 300L);
        }
    }

    /**
     * Appends the next page: the request runs on a worker thread, and the list update runs on the
     * main thread.
     */
    private class LoadMoreTask extends AsyncTask {
        @Override
        protected Object doInBackground(final Object[] params) {
            return this.fetchPage((Integer[]) params);
        }

        @Override
        protected void onPostExecute(final Object o) {
            this.handlePageResult((String) o);
        }

        protected String fetchPage(final Integer... array) {
            final Map<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("userId", "" + New_class_reportActivity.this.userId);
            hashMap.put("token", New_class_reportActivity.this.token);
            // pageNumber is read on the worker thread when the request is built. It changes only
            // after a non-empty page is handled, or when a refresh resets it to 2.
            hashMap.put("pageNumber", "" + New_class_reportActivity.this.pageNumber);
            hashMap.put("pageSize", "8");
            final String result = HttpUtils.request("/getClassNotices.html", hashMap);
            Log.d("json,getclassreport", result);
            return result;
        }

        protected void handlePageResult(final String s) {
            try {
                final JSONObject jsonObject = new JSONObject(s);
                final String status = jsonObject.getString("status");
                // Status "0" carries a message string in "info", shown as a toast. Status "200"
                // carries the array of notices. Any other status only closes the pull header.
                if (status.equals("0")) {
                    Toast.makeText(New_class_reportActivity.this, (String) jsonObject.get("info"), Toast.LENGTH_SHORT).show();
                } else if (status.equals("200")) {
                    final JSONArray jsonArray = jsonObject.getJSONArray("info");
                    // An empty page leaves pageNumber unchanged, so the next pull-up asks for the
                    // same page again.
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            final VoiceMessage notice = VoiceMessage.fromJson((JSONObject) jsonArray.get(i));
                            // Every notice gets the same fixed title, whatever the server sent.
                            notice.setTitle("班级通知");
                            New_class_reportActivity.this.notices.add(notice);
                        }
                        // For example, after a refresh pageNumber is 2. One load-more that returns
                        // 8 items grows the list from 8 to 16 and sets pageNumber to 3.
                        New_class_reportActivity.this.pageNumber++;
                        New_class_reportActivity.this.adapter.notifyDataSetChanged();
                    }
                }
                New_class_reportActivity.this.refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
            } catch (Exception ex) {
                // The header is closed with the success result even on a parse or network failure;
                // the exception is only logged.
                New_class_reportActivity.this.refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                Log.d("eeeeee", ex.toString());
            }
            super.onPostExecute(s);
        }
    }

    /**
     * Loads page 1 and, when it has items, replaces the list. It runs on start and on every
     * pull-down.
     */
    private class RefreshTask extends AsyncTask {
        @Override
        protected Object doInBackground(final Object[] params) {
            return this.fetchFirstPage((Integer[]) params);
        }

        @Override
        protected void onPostExecute(final Object o) {
            this.handleFirstPageResult((String) o);
        }

        protected String fetchFirstPage(final Integer... array) {
            final Map<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("userId", "" + New_class_reportActivity.this.userId);
            hashMap.put("token", New_class_reportActivity.this.token);
            hashMap.put("pageNumber", "1");
            hashMap.put("pageSize", "8");
            return HttpUtils.request("/getClassNotices.html", hashMap);
        }

        protected void handleFirstPageResult(final String s) {
            try {
                final JSONObject jsonObject = new JSONObject(s);
                Log.d("json,getclassreport", jsonObject.toString());
                final String status = jsonObject.getString("status");
                if (status.equals("0")) {
                    Toast.makeText(New_class_reportActivity.this, (String) jsonObject.get("info"), Toast.LENGTH_SHORT).show();
                } else if (status.equals("200")) {
                    final JSONArray jsonArray = jsonObject.getJSONArray("info");
                    if (jsonArray.length() > 0) {
                        // The old rows are cleared only when the first page has items, so an empty
                        // page 1 keeps the current list on screen.
                        New_class_reportActivity.this.notices.clear();
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            final VoiceMessage notice = VoiceMessage.fromJson((JSONObject) jsonArray.get(i));
                            notice.setTitle("班级通知");
                            New_class_reportActivity.this.notices.add(notice);
                        }
                        New_class_reportActivity.this.adapter.notifyDataSetChanged();
                    }
                }
                New_class_reportActivity.this.refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                // The progress bar is hidden after the first load finishes, whether it succeeded
                // or failed.
                New_class_reportActivity.this.progressBar.setVisibility(View.GONE);
            } catch (Exception ex) {
                New_class_reportActivity.this.refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                New_class_reportActivity.this.progressBar.setVisibility(View.GONE);
                Log.d("eeeeee", ex.toString());
            }
            super.onPostExecute(s);
        }
    }
}
