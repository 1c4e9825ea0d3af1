/*
 * Shows the cover and summary of the E_Book passed in the launching intent, and closes on back.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.model.E_Book;

/**
 * One e-book (extra "e_book"): its cover and summary.
 */
public class E_Book_UploadActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_e_book_upload);
        // The intent must carry an E_Book under "e_book". The cover is fetched through the
        // app-wide image loader by the book's image key.
        E_Book book = (E_Book) getIntent().getSerializableExtra("e_book");
        ExampleApplication.getHelper().display(book.getImgKey(), (ImageView) findViewById(R.id.book_cover));
        ((TextView) findViewById(R.id.book_summary)).setText(book.getSummary());
        findViewById(R.id.go_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
