/*
 * Robolectric tests drive the school-updates screens against a SchoolServer after logging in as
 * user 2. openNewestUpdate pages the list through the NewsNoticesTest helpers, then taps the
 * newest row and returns the intent that tap started. The detail tests build
 * NewsTrend_ItemActivity from that intent, so they depend on the update the server serves first.
 * Tests seed the server's "comments" list directly. Results that wait on server replies, such as
 * read counts, favourites and sent comments, are checked through waitFor rather than asserted at
 * once.
 */
package com.gartebex.parent.jtjy_app_parent;

import static com.gartebex.parent.jtjy_app_parent.NewsNoticesTest.open;
import static com.gartebex.parent.jtjy_app_parent.NewsNoticesTest.row;
import static com.gartebex.parent.jtjy_app_parent.NewsNoticesTest.text;
import static com.gartebex.parent.jtjy_app_parent.Teacher.item;
import static com.gartebex.parent.jtjy_app_parent.Teacher.login;
import static com.gartebex.parent.jtjy_app_parent.Teacher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.umeng.socialize.bean.SHARE_MEDIA;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;

/** School updates, one update in full (read count, share, comments) and its comments. */
@RunWith(RobolectricTestRunner.class)
public class NewsTrendTest {
    /**
     * User id every test logs in as; the comment test checks that a newly stored comment carries
     * this id as its userId.
     */
    private static final int PARENT = 2;

    /** The school updates list (both pages, then refreshed and paged again); the intent its newest row opens. */
    private static Intent openNewestUpdate(SchoolServer server) throws Exception {
        // The list loads two pages, is refreshed and paged again by pagedTwice, and row 0 must
        // still be the newest update.
        Activity updates = open(server, New_home_trendActivity.class);
        ListView rows = NewsNoticesTest.pagedTwice(updates);
        View newest = row(rows, 0);
        assertEquals("教师基本功大赛举行", text(newest, R.id.news_item_trends_item_body));
        assertEquals("2026-12-07 10:00:00", text(newest, R.id.news_item_trends_item_time));
        // Robolectric records the started activity instead of launching it, so
        // getNextStartedActivity hands that intent back for the caller to build the detail screen
        // from.
        newest.performClick();
        return shadowOf(updates).getNextStartedActivity();
    }

    @Test
    public void schoolUpdatesPageAndOpenOne() throws Exception {
        Intent detail = openNewestUpdate(login(PARENT));
        // The intent names the detail screen and carries the update's id and detail page URL as
        // extras; the detail tests check that the WebView loads exactly this URL.
        assertEquals(NewsTrend_ItemActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1207, detail.getIntExtra("id", 0));
        assertEquals("http://files.example/news-1207.html", detail.getStringExtra("detailUrl"));
    }

    @Test
    public void updateShowsItsPageCountsTheReadSharesAndOpensComments() throws Exception {
        SchoolServer server = login(PARENT);
        // Makes the shadow package manager report Weixin's package as installed before the share
        // button is tapped.
        PackageInfo weixin = new PackageInfo();
        weixin.packageName = SHARE_MEDIA.WEIXIN.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weixin);
        // Seeds one server comment targeting "school:1207"; the evaluate button later passes it
        // on, with the server's content field read back as body.
        server.list("comments").put(new JSONObject().put("id", 1).put("userId", 3).put("target", "school:1207")
                .put("content", "孩子很喜欢").put("createTime", "2026-12-08 09:00:00").put("replies", new JSONArray()));
        Activity detail = Robolectric.buildActivity(NewsTrend_ItemActivity.class, openNewestUpdate(server)).setup().get();
        WebView page = detail.findViewById(R.id.webView);
        assertEquals("http://files.example/news-1207.html", shadowOf(page).getLastLoadedUrl());
        JSONObject news = item(server, "schoolNews", "id", 1207);
        // The check reads readCount on the server's own record for update 1207, so opening the
        // detail must raise it to 10 on the server side.
        waitFor("read counted", () -> news.optInt("readCount") == 10);

        detail.findViewById(R.id.buttom_share).performClick();
        // Picks the first entry of the share dialog; the resulting ACTION_SEND text is the update
        // title, a newline, then the detail URL.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Intent shared = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("教师基本功大赛举行\nhttp://files.example/news-1207.html", shared.getStringExtra(Intent.EXTRA_TEXT));

        detail.findViewById(R.id.buttom_evaluate).performClick();
        Intent comments = shadowOf(detail).getNextStartedActivity();
        assertEquals(1207, comments.getIntExtra("id", 0));
        // The comments reach the next screen as a JSON string under the "string" extra, together
        // with the update id.
        assertEquals("孩子很喜欢", new JSONArray(comments.getStringExtra("string")).getJSONObject(0).getString("body"));
    }

    @Test
    public void favouriteShowsInTheCollectionsUntilTakenBack() throws Exception {
        SchoolServer server = login(PARENT);
        Activity detail = Robolectric.buildActivity(NewsTrend_ItemActivity.class, openNewestUpdate(server)).setup().get();
        ImageView favourite = detail.findViewById(R.id.favourity);
        favourite.performClick();
        // Favouriting is observed through the resource the star drawable was created from:
        // home_stare_finish once collected, home_stare_unfinish once taken back.
        waitFor("collected", () -> shadowOf(favourite.getDrawable()).getCreatedFromResId() == R.drawable.home_stare_finish);
        Activity collections = Robolectric.buildActivity(PersonCollectActivity.class, new Intent()).setup().get();
        ListView rows = collections.findViewById(R.id.listview);
        // The collections screen loads asynchronously, so the test waits for a first row titled
        // "学校动态"; the server entry's noticeId must be the update id.
        waitFor("collections", () -> rows.getAdapter().getCount() > 0
                && "学校动态".equals(text(row(rows, 0), R.id.home_tital)));
        assertEquals(1207, item(server, "collections", "title", "学校动态").getInt("noticeId"));

        // A second tap on the same star removes the collection, so the server no longer has an
        // entry with that title.
        favourite.performClick();
        waitFor("taken back", () -> shadowOf(favourite.getDrawable()).getCreatedFromResId() == R.drawable.home_stare_unfinish);
        assertNull(item(server, "collections", "title", "学校动态"));
    }

    @Test
    public void commentsShowTakeANewOneAndAReplyButNoEmoji() throws Exception {
        SchoolServer server = login(PARENT);
        // relationName saved in the "news" preferences is later shown as the sender of the reply.
        RuntimeEnvironment.getApplication().getSharedPreferences("news", 0).edit().putString("relationName", "王小明的爸爸").commit();
        server.list("comments").put(new JSONObject().put("id", 1).put("userId", 3).put("target", "school:1207")
                .put("content", "孩子很喜欢").put("createTime", "2026-12-08 09:00:00").put("replies", new JSONArray()));
        // The same comment as the seeded server record, in the shape this screen takes (person,
        // body, time, evaluateItems), as the detail screen passes it.
        JSONArray earlier = new JSONArray().put(new JSONObject().put("id", 1).put("userId", 3).put("person", "赵家长")
                .put("duty", "赵家长").put("body", "孩子很喜欢").put("time", "2026-12-08 09:00:00").put("image", "")
                .put("evaluateItems", new JSONArray()));
        Activity screen = Robolectric.buildActivity(News_TrendEvaluateActivity.class,
                new Intent().putExtra("string", earlier.toString()).putExtra("id", 1207)).setup().get();
        ListView rows = screen.findViewById(R.id.favourity_list);
        // The header counts the comments passed in; with one comment it reads "评论1条".
        assertEquals("评论1条", text(screen.getWindow().getDecorView(), R.id.evaluate_num));
        assertEquals("赵家长", text(row(rows, 0), R.id.favourity_person));
        // The time cell keeps only the month-day part of the timestamp, followed by a space.
        assertEquals("12-08 ", text(row(rows, 0), R.id.favourity_time));

        EditText input = screen.findViewById(R.id.evaluate_et);
        // The emoji is a surrogate pair. Typing it brings up a toast and clears the whole field,
        // so the first send finds the input empty.
        input.setText("好\uD83D\uDE00");
        assertEquals("暂不支持表情符号输入", ShadowToast.getTextOfLatestToast());
        assertEquals("", input.getText().toString());
        screen.findViewById(R.id.evaluate).performClick();
        assertEquals("评论内容不能为空！", ShadowToast.getTextOfLatestToast());

        input.setText("很有意义");
        screen.findViewById(R.id.evaluate).performClick();
        // Sending appends the new comment as a second row. The stored server record targets the
        // school update and carries PARENT as userId, and the input is cleared afterwards.
        waitFor("comment sent", () -> rows.getAdapter().getCount() == 2);
        assertEquals("评论成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("很有意义", text(row(rows, 1), R.id.favourity_body));
        JSONObject stored = item(server, "comments", "content", "很有意义");
        assertEquals("school:1207", stored.getString("target"));
        assertEquals(PARENT, stored.getInt("userId"));
        assertTrue(input.getText().toString().isEmpty());

        // Replying to the first comment opens a dialog; its send button adds a reply whose
        // byReplyerId is the original commenter's userId 3.
        row(rows, 0).findViewById(R.id.replay).performClick();
        Dialog reply = ShadowDialog.getLatestDialog();
        reply.<EditText>findViewById(R.id.input).setText("谢谢");
        reply.findViewById(R.id.fasong).performClick();
        JSONArray replies = item(server, "comments", "id", 1).getJSONArray("replies");
        waitFor("reply sent", () -> replies.length() == 1);
        // The nested reply list inside row 0 shows the reply going from relationName to the
        // original commenter's name.
        waitFor("reply shown", () -> row(rows, 0).<ListView>findViewById(R.id.evaluate_lv).getAdapter().getCount() == 1);
        View answer = row(row(rows, 0).findViewById(R.id.evaluate_lv), 0);
        assertEquals("王小明的爸爸", text(answer, R.id.come));
        assertEquals("赵家长", text(answer, R.id.to));
        assertEquals(3, replies.getJSONObject(0).getInt("byReplyerId"));
    }
}
