/*
 * Adds two conveniences to VideoView. setUrl parses a string into the video URI, and play takes
 * focus and starts. setUrl must go first so there is something to play.
 */
package com.gartebex.parent.jtjy_app_parent.MyView;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

public class VideoPlayView extends VideoView {
    public VideoPlayView(Context context) {
        super(context);
    }

    public VideoPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUrl(String url) {
        setVideoURI(Uri.parse(url));
    }

    public void play() {
        requestFocus();
        start();
    }
}
