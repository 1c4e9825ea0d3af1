/*
 * Tests a parent's family screen, which lists the other parents of the same student, and the
 * invitation screen, under Robolectric against the test school server. others counts those parents
 * straight from the server's users list. family opens the screen and counts the adapter's change
 * notifications until both loads have replied, so each test starts from a filled list. The tests
 * then remove or invite a parent and compare the list, the toasts and the server's users. Failures
 * are forced by editing the server's list, the stored token or the invitation screen's countdown
 * field.
 */
package com.gartebex.parent.jtjy_app_parent;

import static com.gartebex.parent.jtjy_app_parent.MeTabTest.PARENT;
import static com.gartebex.parent.jtjy_app_parent.Teacher.item;
import static com.gartebex.parent.jtjy_app_parent.Teacher.login;
import static com.gartebex.parent.jtjy_app_parent.Teacher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import schoolserver.SchoolServer;

/** Family: the student's other parents, removing one, inviting one. */
@RunWith(RobolectricTestRunner.class)
public class MeFamilyTest {
    /** The seed's other parent of the student. */
    private static final int MOTHER = 1600;

    /**
     * Builds a fresh row for the position each time; the list's own children are not used.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String relation(View row) {
        return ((TextView) row.findViewById(R.id.relation)).getText().toString();
    }

    /** How many parents of the user's student the server holds besides the user. */
    private static int others(SchoolServer server) throws Exception {
        JSONArray users = server.list("users");
        int n = 0;
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            // A parent is a user of userType 0 whose studentId is 1, the student of the logged-in
            // PARENT. optInt gives 0 when studentId is missing, so such users are left out of the
            // count.
            if (u.getInt("userType") == 0 && u.optInt("studentId") == 1 && u.getInt("id") != PARENT) n++;
        }
        return n;
    }

    /**
     * Opens the family screen and waits for both of its loads (onCreate and onResume each ask the server; each
     * reply notifies the list once per member the server sends, the user included).
     */
    private static ActivityController<PersonFamilyActivity> family(SchoolServer server, Intent intent) throws Exception {
        // The observer is registered right after create and before start, postCreate, resume and
        // visible, so the notifications from both loads are counted.
        ActivityController<PersonFamilyActivity> family = Robolectric.buildActivity(PersonFamilyActivity.class, intent).create();
        int[] changes = {0};
        ((ListView) family.get().findViewById(R.id.listview)).getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        family.start().postCreate(null).resume().visible();
        // With two other parents, members is 3 and the wait ends at 6 notifications.
        int members = others(server) + 1;
        waitFor("family", () -> changes[0] == 2 * members);
        return family;
    }

    /** The row of the list that shows this text. */
    private static View row(ListView list, String shown) {
        // Scans the rows in order and returns the first whose relation text matches exactly, such
        // as "(王小明的母亲)", or null when none does.
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (relation(row(list, i)).equals(shown)) return row(list, i);
        return null;
    }

    @Test
    public void listsOtherParentsAndRemovesOne() throws Exception {
        SchoolServer server = login(PARENT);
        Activity family = family(server, MeTabTest.open(MeTabTest.meTab(), R.id.person_famary_ll)).get();
        ListView list = family.findViewById(R.id.listview);
        // the user himself (the default one) is left out
        int others = others(server);
        // Equal counts show that the list has exactly one row per other parent.
        assertEquals(others, list.getAdapter().getCount());
        assertEquals("王小明", ((TextView) family.findViewById(R.id.person_name)).getText().toString());
        row(list, "(王小明的母亲)").findViewById(R.id.remove_bound).performClick();
        waitFor("removed", () -> list.getAdapter().getCount() == others - 1);
        assertNull(row(list, "(王小明的母亲)"));
        // Removing the binding deletes the mother's whole user record from the server, not only
        // her row.
        assertNull(item(server, "users", "id", MOTHER));
    }

    @Test
    public void invitedParentJoinsTheList() throws Exception {
        SchoolServer server = login(PARENT);
        ActivityController<PersonFamilyActivity> family = family(server, new Intent());
        ListView list = family.get().findViewById(R.id.listview);
        int others = others(server);
        family.get().findViewById(R.id.invite_parent).performClick();
        Activity invite = Robolectric.buildActivity(InviteParentActivity.class, shadowOf(family.get()).getNextStartedActivity()).setup().get();
        // The family screen is paused and stopped while the invitation runs, so that resuming it
        // later reloads the list.
        family.pause().stop();

        // The relation is picked from a dialog; choosing father is what gives the new user the
        // relation "父亲".
        invite.findViewById(R.id.parent_ll).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.father).performClick();
        MeSecurityTest.type(invite, R.id.parent_tel, "13800001617");
        MeSecurityTest.typeTextedCode(server, invite, "13800001617", R.id.code);
        MeSecurityTest.tapWhenCodeKept(invite, R.id.invite);
        // On success the screen finishes with a toast, and the server holds a new user bound to
        // student 1.
        waitFor("invited", invite::isFinishing);
        assertEquals("家长邀请成功！", ShadowToast.getTextOfLatestToast());
        JSONObject father = item(server, "users", "mobile", "13800001617");
        assertEquals("父亲", father.getString("relation"));
        assertEquals(1, father.getInt("studentId"));

        // back on the family screen: the new member
        family.start().resume();
        waitFor("new member", () -> list.getAdapter().getCount() == others + 1);
        assertNotNull(row(list, "(王小明的父亲)"));
    }

    @Test
    public void failuresShowTheirMessages() throws Exception {
        SchoolServer server = login(PARENT);
        ListView list = family(server, new Intent()).get().findViewById(R.id.listview);
        int others = others(server);
        // unbound meanwhile elsewhere: the removal fails and the row stays
        JSONArray users = server.list("users");
        // Deleting the mother from the server's users leaves her row on screen, so the tap on its
        // remove button must fail.
        for (int i = 0; i < users.length(); i++) if (users.getJSONObject(i).getInt("id") == MOTHER) users.remove(i);
        row(list, "(王小明的母亲)").findViewById(R.id.remove_bound).performClick();
        waitFor("removal failure", () -> "解除绑定失败,请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(others, list.getAdapter().getCount());

        // a session the server no longer knows: its message, and the no-data view
        RuntimeEnvironment.getApplication().getSharedPreferences("news", 0).edit().putString("token", "old").commit();
        Activity again = Robolectric.buildActivity(PersonFamilyActivity.class, new Intent()).setup().get();
        waitFor("list failure", () -> "token invalid".equals(ShadowToast.getTextOfLatestToast()));
        // A failed load also shows the no-data view.
        assertEquals(View.VISIBLE, again.findViewById(R.id.nodata).getVisibility());

        // the invitation asks for the phone first, and a wrong code is refused
        Activity invite = Robolectric.buildActivity(InviteParentActivity.class, new Intent()).setup().get();
        // With the phone field empty, the invite is refused on the screen.
        invite.findViewById(R.id.invite).performClick();
        assertEquals("手机号不能为空！", ShadowToast.getTextOfLatestToast());
        MeSecurityTest.type(invite, R.id.parent_tel, "13800001617");
        MeSecurityTest.typeTextedCode(server, invite, "13800001617", R.id.code);
        // A code is really texted and then overwritten with a wrong one, so the refusal comes from
        // the code check and no user is made.
        MeSecurityTest.type(invite, R.id.code, "000000x");
        MeSecurityTest.tapWhenCodeKept(invite, R.id.invite);
        waitFor("refused", () -> "家长邀请失败！".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(item(server, "users", "mobile", "13800001617"));
        // when the countdown ends, the phone can be tapped and edited again
        ReflectionHelpers.setField(invite, "countdownSeconds", 0);
        waitFor("countdown over", () -> invite.findViewById(R.id.parent_tel).isFocusableInTouchMode());
    }
}
