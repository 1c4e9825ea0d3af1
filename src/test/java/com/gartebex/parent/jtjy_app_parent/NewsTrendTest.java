package com.gartebex.parent.jtjy_app_parent;

import static com.gartebex.parent.jtjy_app_parent.NewsNoticesTest.open;
import static com.gartebex.parent.jtjy_app_parent.NewsNoticesTest.row;
import static com.gartebex.parent.jtjy_app_parent.NewsNoticesTest.text;
import static com.gartebex.parent.jtjy_app_parent.Teacher.item;
import static com.gartebex.parent.jtjy_app_parent.Teacher.login;
import static com.gartebex.parent.jtjy_app_parent.Teacher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.gartebex.parent.jtjy_app_parent.MyView.pullableview.PullToRefreshLayout;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;

/** School updates, one update in full (read count, share, comments) and its comments. */
@RunWith(RobolectricTestRunner.class)
public class NewsTrendTest {
    private static final int PARENT = 2;

    /** The school updates list (both pages, then refreshed and paged again); the intent its newest row opens. */
    private static Intent openNewestUpdate(SchoolServer server) throws Exception {
        Activity updates = open(server, New_home_trendActivity.class);
        ListView rows = updates.findViewById(R.id.activity_news_item_ll);
        PullToRefreshLayout pull = updates.findViewById(R.id.pullToRefreshLayout);
        waitFor("first page", () -> rows.getAdapter().getCount() == 6);
        pull.autoLoad();
        waitFor("second page", () -> rows.getAdapter().getCount() == 7);
        pull.autoRefresh();
        waitFor("refreshed", () -> rows.getAdapter().getCount() == 6);
        pull.autoLoad();
        waitFor("second page again", () -> rows.getAdapter().getCount() == 7);
        View newest = row(rows, 0);
        assertEquals("教师基本功大赛举行", text(newest, R.id.news_item_trends_item_body));
        assertEquals("2026-12-07 10:00:00", text(newest, R.id.news_item_trends_item_time));
        newest.performClick();
        return shadowOf(updates).getNextStartedActivity();
    }

    @Test
    public void schoolUpdatesPageAndOpenOne() throws Exception {
        Intent detail = openNewestUpdate(login(PARENT));
        assertEquals(NewsTrend_ItemActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1207, detail.getIntExtra("id", 0));
        assertEquals("http://files.example/news-1207.html", detail.getStringExtra("detailUrl"));
    }

    @Test
    public void updateShowsItsPageCountsTheReadSharesAndOpensComments() throws Exception {
        SchoolServer server = login(PARENT);
        PackageInfo weixin = new PackageInfo();
        weixin.packageName = SHARE_MEDIA.WEIXIN.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weixin);
        server.list("comments").put(new JSONObject().put("id", 1).put("userId", 3).put("target", "school:1207")
                .put("content", "孩子很喜欢").put("createTime", "2026-12-08 09:00:00").put("replies", new JSONArray()));
        Activity detail = Robolectric.buildActivity(NewsTrend_ItemActivity.class, openNewestUpdate(server)).setup().get();
        WebView page = detail.findViewById(R.id.webView);
        assertEquals("http://files.example/news-1207.html", shadowOf(page).getLastLoadedUrl());
        JSONObject news = item(server, "schoolNews", "id", 1207);
        waitFor("read counted", () -> news.optInt("readCount") == 10);

        detail.findViewById(R.id.buttom_share).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Intent shared = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("教师基本功大赛举行\nhttp://files.example/news-1207.html", shared.getStringExtra(Intent.EXTRA_TEXT));

        detail.findViewById(R.id.buttom_evaluate).performClick();
        Intent comments = shadowOf(detail).getNextStartedActivity();
        assertEquals(1207, comments.getIntExtra("id", 0));
        assertEquals("孩子很喜欢", new JSONArray(comments.getStringExtra("string")).getJSONObject(0).getString("body"));
    }

    @Test
    public void commentsShowAndTakeANewOneButNoEmoji() throws Exception {
        SchoolServer server = login(PARENT);
        JSONArray earlier = new JSONArray().put(new JSONObject().put("id", 1).put("userId", 3).put("person", "赵家长")
                .put("duty", "").put("body", "孩子很喜欢").put("time", "2026-12-08 09:00:00").put("image", "")
                .put("evaluateItems", new JSONArray()));
        Activity screen = Robolectric.buildActivity(News_TrendEvaluateActivity.class,
                new Intent().putExtra("string", earlier.toString()).putExtra("id", 1207)).setup().get();
        ListView rows = screen.findViewById(R.id.favourity_list);
        assertEquals("评论1条", text(screen.getWindow().getDecorView(), R.id.evaluate_num));
        assertEquals("赵家长", text(row(rows, 0), R.id.favourity_person));
        assertEquals("12-08 ", text(row(rows, 0), R.id.favourity_time));

        EditText input = screen.findViewById(R.id.evaluate_et);
        input.setText("好\uD83D\uDE00");
        assertEquals("暂不支持表情符号输入", ShadowToast.getTextOfLatestToast());
        assertEquals("", input.getText().toString());
        screen.findViewById(R.id.evaluate).performClick();
        assertEquals("评论内容不能为空！", ShadowToast.getTextOfLatestToast());

        input.setText("很有意义");
        screen.findViewById(R.id.evaluate).performClick();
        waitFor("comment sent", () -> rows.getAdapter().getCount() == 2);
        assertEquals("评论成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("很有意义", text(row(rows, 1), R.id.favourity_body));
        JSONObject stored = item(server, "comments", "content", "很有意义");
        assertEquals("school:1207", stored.getString("target"));
        assertEquals(PARENT, stored.getInt("userId"));
        assertTrue(input.getText().toString().isEmpty());
    }
}
