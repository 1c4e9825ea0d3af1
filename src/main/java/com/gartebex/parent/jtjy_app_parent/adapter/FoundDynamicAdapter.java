/*
 * Binds articles to rows from found_dynamic_item showing title, image, read count and comment
 * count, and opens the article screen with the article's id when a row is tapped. Child views are
 * cached in a ViewHolder stored as each row's tag.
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

public class FoundDynamicAdapter extends BaseAdapter {

    private Activity activity;
    private List<Article> items;

    public FoundDynamicAdapter(List<Article> items, Activity activity){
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
        ViewHolder viewHolder;

        // A new row has its child views looked up once and kept in a ViewHolder tag; a recycled
        // row reads them back from the tag, which works because every row of this adapter is
        // created here.
        if (convertView == null){
            viewHolder = new ViewHolder();
            convertView = activity.getLayoutInflater().inflate(R.layout.found_dynamic_item, null);
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.title);
            viewHolder.readCountView = (TextView) convertView.findViewById(R.id.read_count);
            viewHolder.commentCountView = (TextView) convertView.findViewById(R.id.comment_count);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.found_item_image);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The counts are turned into strings first; an int passed to setText would be read as a
        // string resource id.
        viewHolder.commentCountView.setText(article.getCommentCount()+"");
        viewHolder.readCountView.setText(article.getReadCount()+"");
        ExampleApplication.getImageLoader().display(article.getImgUrl(), viewHolder.imageView);
        viewHolder.titleView.setText(article.getTitle());

        // The listener is replaced on each bind so a recycled row opens the article it now shows.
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

    /**
     * Holds a row's child views so findViewById runs only when the row is inflated.
     */
    class ViewHolder {
        private TextView titleView;
        private TextView readCountView;
        private TextView commentCountView;
        private ImageView imageView;
    }
}
