/*
 * Opens three screens directly and checks what each shows. The e-book grid is loaded from the stub
 * server as the teacher, and a click on a book is followed into E_Book_UploadActivity, built from
 * the intent that click recorded. The cover-flow screen's first item must open the school albums,
 * and the about screen must show the app name and the build's version.
 */
package com.gartebex.parent.jtjy_app_parent;

import static com.gartebex.parent.jtjy_app_parent.Teacher.TEACHER;
import static com.gartebex.parent.jtjy_app_parent.Teacher.login;
import static com.gartebex.parent.jtjy_app_parent.Teacher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The school's e-books and one book; the cover-flow screen; the about screen. */
@RunWith(RobolectricTestRunner.class)
public class SchoolScreensTest {

    @Test
    public void eBookGridShowsSchoolBooksAndOpensOne() throws Exception {
        login(TEACHER);
        Activity books = Robolectric.buildActivity(E_BookActivity.class).setup().get();
        GridView grid = books.findViewById(R.id.e_book_gridview);
        // Polls until the server's three books have reached the grid's adapter.
        waitFor("books", () -> grid.getAdapter().getCount() == 3);
        assertEquals(View.GONE, books.findViewById(R.id.nodata).getVisibility());
        // Index 1 is the second book; its title is shown in book_time.
        View second = grid.getAdapter().getView(1, null, grid);
        assertEquals("校园读物第二期", ((TextView) second.findViewById(R.id.book_time)).getText().toString());

        second.performClick();
        ShadowActivity.IntentForResult open = shadowOf(books).getNextStartedActivityForResult();
        // The book is opened for a result with request code 4, read here together with its intent.
        assertEquals(4, open.requestCode);
        Activity book = Robolectric.buildActivity(E_Book_UploadActivity.class, open.intent).setup().get();
        // The title the grid passed in the intent reaches the book screen's book_summary view.
        assertEquals("校园读物第二期", ((TextView) book.findViewById(R.id.book_summary)).getText().toString());
    }

    @Test
    public void coverFlowScreenOpensAndACoverLeadsToTheAlbums() {
        Activity covers = Robolectric.buildActivity(SchoolSchoolActivity.class, new Intent()).setup().get();
        ((AdapterView<?>) covers.findViewById(R.id.fancyCoverFlow)).performItemClick(null, 0, 0);
        assertEquals(SchoolPictureActivity.class.getName(), shadowOf(covers).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        Activity about = Robolectric.buildActivity(AboutUsActivity.class, new Intent()).setup().get();
        assertEquals(about.getString(R.string.app_name), ((TextView) about.findViewById(R.id.app_name)).getText().toString());
        // The label is the fixed prefix plus BuildConfig.VERSION_NAME, so the check follows
        // whatever version the build sets.
        assertEquals("版本 " + BuildConfig.VERSION_NAME, ((TextView) about.findViewById(R.id.app_version)).getText().toString());
    }
}
