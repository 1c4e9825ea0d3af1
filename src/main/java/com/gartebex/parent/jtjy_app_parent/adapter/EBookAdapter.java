/*
 * Binds a list of E_Book entries to rows inflated from e_book_item, showing each cover image and
 * summary, and opens the upload screen for a row when it is tapped.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.E_Book_UploadActivity;
import com.gartebex.parent.jtjy_app_parent.ExampleApplication;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.E_Book;

import java.util.List;

public class EBookAdapter extends BaseAdapter {

	private List<E_Book> books;
	private Activity activity;

	public EBookAdapter(List<E_Book> books, Activity activity) {
		this.activity = activity;
		this.books = books;
	}

	@Override
	public int getCount() {
		return books.size();
	}

	@Override
	public Object getItem(int position) {
		return books.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final E_Book book = books.get(position);

		// A recycled row is reused as is; its views are looked up again and overwritten below, and
		// its click listener is replaced, so nothing from the earlier book survives.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.e_book_item, null);
		}

		ImageView imageView = (ImageView) convertView.findViewById(R.id.book_cover);
		TextView time = (TextView) convertView.findViewById(R.id.book_time);

		ExampleApplication.getHelper().display(book.getImgKey(), imageView);
		// The summary, not a time value, goes into the book_time view.
		time.setText(book.getSummary());

		// E_Book must be Serializable or Parcelable for putExtra to accept it; request code 4 lets
		// the activity tell this result apart in onActivityResult.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activity, E_Book_UploadActivity.class);
				intent.putExtra("e_book", book);
				activity.startActivityForResult(intent, 4);
			}
		});

		return convertView;
	}
}
