/*
 * Tests the teacher's class notice screen end to end with the Announce helpers. One test sends a
 * text notice and a voice notice to the chosen classes, then reads them back as parents of those
 * classes. Another checks the toasts shown for a missing class or message, and the refusal shown
 * for a bad token. The last deletes a recording while it plays. The server is the in-process
 * SchoolServer returned by login, and checks read either its stored lists or the app's screens
 * after actAs switches the saved user.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import static com.gartebex.parent.jtjy_app_parent.Teacher.TEACHER;
import static com.gartebex.parent.jtjy_app_parent.Teacher.item;
import static com.gartebex.parent.jtjy_app_parent.Teacher.login;
import static com.gartebex.parent.jtjy_app_parent.Teacher.waitFor;
import static com.gartebex.parent.jtjy_app_parent.ui_teacher.Announce.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.ListView;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.ServerUrls;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;

/** Class notices by text or voice, to the parents of the chosen classes. */
@RunWith(RobolectricTestRunner.class)
public class AnnounceClassNoticeTest {

    @Test
    public void classNoticesByTextAndByVoiceReachTheParentsOfTheChosenClasses() throws Exception {
        SchoolServer server = login(TEACHER);
        Activity text = classNotice();
        // The text goes to one class and the voice to two, so parents of the two classes must see
        // different notices.
        chooseClasses(text, "三年级二班");
        ((TextView) text.findViewById(R.id.report_content)).setText("明天穿校服");
        text.findViewById(R.id.finish).performClick();
        waitFor("text sent", text::isFinishing);
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());

        Activity voice = classNotice();
        chooseClasses(voice, "三年级一班", "三年级二班");
        // record holds the button down until the audio file has content; its media info reports
        // 3000 ms.
        record(voice);
        voice.findViewById(R.id.report_play).performClick();
        // Playing swaps the play button for stop, and stopping swaps them back.
        assertEquals(View.VISIBLE, voice.findViewById(R.id.report_stop).getVisibility());
        voice.findViewById(R.id.report_stop).performClick();
        assertEquals(View.VISIBLE, voice.findViewById(R.id.report_play).getVisibility());
        voice.findViewById(R.id.finish).performClick();
        waitFor("voice sent", voice::isFinishing);

        JSONObject sent = server.list("classNotices").getJSONObject(server.list("classNotices").length() - 1);
        // The two chosen classes are stored as ids 1 and 2; the text notice sent only to 三年级二班 is
        // stored with [2].
        assertEquals("[1,2]", sent.getJSONArray("classIds").toString());
        // Removing the h5BaseUrl prefix from the voice URL gives the storage key of the uploaded
        // audio.
        byte[] mp3 = server.files.files.get(sent.getString("voice").substring(ServerUrls.h5BaseUrl.length()));
        // The first byte must be 0xFF, as an MP3 frame sync starts; masking with 0xff turns the
        // signed byte into 0–255 before the comparison.
        assertTrue(mp3.length > 0 && (mp3[0] & 0xff) == 0xff);
        assertEquals("[2]", item(server, "classNotices", "content", "明天穿校服").getJSONArray("classIds").toString());

        // class 2's parent gets both (the voice one played from its row), class 1's only the voice
        ListView both = classNotices(server, 1803);
        View voiceRow = row(both, sent.getString("voice"));
        // A voice notice row shows the audio player and hides the text body.
        assertEquals(View.VISIBLE, voiceRow.findViewById(R.id.recover_ll).getVisibility());
        assertEquals(View.GONE, voiceRow.findViewById(R.id.news_item_trends_item_body).getVisibility());
        assertTrue(row(both, "明天穿校服") != null);
        ListView one = classNotices(server, 2);
        assertTrue(row(one, sent.getString("voice")) != null);
        assertNull(row(one, "明天穿校服"));
    }

    @Test
    public void classNoticeNeedsAClassAndAMessageAndADeletedRecordingIsNoMessage() throws Exception {
        login(TEACHER);
        Activity notice = classNotice();
        // Sending with no class chosen is refused before the message is checked.
        notice.findViewById(R.id.finish).performClick();
        assertEquals("请先选择班级", ShadowToast.getTextOfLatestToast());

        chooseClasses(notice, "三年级二班");
        // Choosing a class shows the list of chosen classes.
        assertEquals(View.VISIBLE, notice.findViewById(R.id.class_lv).getVisibility());
        notice.findViewById(R.id.finish).performClick();
        assertEquals("消息内容不能为空！", ShadowToast.getTextOfLatestToast());

        record(notice);
        assertEquals(View.VISIBLE, notice.findViewById(R.id.recover_ll).getVisibility());
        // The time shown comes from the 3000 ms media duration that record sets.
        assertEquals("00:03", ((TextView) notice.findViewById(R.id.report_video_time)).getText().toString());
        notice.findViewById(R.id.report_delect).performClick();
        assertEquals(View.GONE, notice.findViewById(R.id.recover_ll).getVisibility());
        // Resetting the toasts makes sure the assertion below sees a new toast and not the
        // identical earlier one.
        ShadowToast.reset();
        notice.findViewById(R.id.finish).performClick();
        assertEquals("消息内容不能为空！", ShadowToast.getTextOfLatestToast());

        // a refused class list shows the server's message
        RuntimeEnvironment.getApplication().getSharedPreferences("news", 0).edit().putString("token", "expired").commit();
        // With the expired token saved, a fresh screen built from the same intent has its class
        // request refused, and the server's message must appear as a toast.
        Robolectric.buildActivity(TeacherClassAnnounceActivity.class, notice.getIntent()).setup();
        waitFor("refusal", () -> "token invalid".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aRecordingDeletedWhilePlayingLeavesTheScreenWorking() throws Exception {
        login(TEACHER);
        Activity notice = classNotice();
        record(notice);
        notice.findViewById(R.id.report_play).performClick();
        Thread.sleep(200); // the progress timer's ticks wait on the main thread
        notice.findViewById(R.id.report_delect).performClick();
        // Running the pending main-thread work after the delete lets the queued progress ticks
        // run, and the recording panel must still end up hidden.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, notice.findViewById(R.id.recover_ll).getVisibility());
    }
}
