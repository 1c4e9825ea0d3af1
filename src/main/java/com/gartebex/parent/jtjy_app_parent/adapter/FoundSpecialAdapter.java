/*
 * Binds articles to rows from found_special_item showing title, creation time, image, read count
 * and comment count, and opens FoundItemActivity with the article's id on tap. Recycled rows are
 * reused, but their child views are looked up again on each bind.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.ExampleApplication;
import com.gartebex.parent.jtjy_app_parent.FoundItemActivity;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.Article;

import java.util.List;

public class FoundSpecialAdapter extends BaseAdapter {

    private Activity activity;
    private List<Article> items;

    public FoundSpecialAdapter(List<Article> items, Activity activity){
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Article article = items.get(position);

        // A recycled row keeps its inflated layout; every field below is overwritten, so nothing
        // from the previous article remains.
        if (convertView == null){
            convertView = activity.getLayoutInflater().inflate(R.layout.found_special_item, null);
        }

        TextView titleView = (TextView) convertView.findViewById(R.id.title);
        TextView timeView = (TextView) convertView.findViewById(R.id.time);
        TextView readCountView = (TextView) convertView.findViewById(R.id.read_count);
        TextView commentCountView = (TextView) convertView.findViewById(R.id.comment_count);
        // Appending "" makes the counts strings; an int passed to setText would be taken as a
        // string resource id.
        readCountView.setText(article.getReadCount()+"");
        commentCountView.setText(article.getCommentCount()+"");

        ImageView imageView = (ImageView) convertView.findViewById(R.id.found_item_image);
        ExampleApplication.getImageLoader().display(article.getImgUrl(), imageView);

        titleView.setText(article.getTitle());
        timeView.setText(article.getCreateTime());

        // The new listener replaces the old one, so the id sent is that of the article at this
        // position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, FoundItemActivity.class);
                intent.putExtra("id", article.getId());
                activity.startActivity(intent);
            }
        });

        return convertView;
    }
}
