/*
 * Stores an image path and an Activity through setPath, whose postInvalidate may be called from
 * any thread and schedules another onDraw. onDraw creates a Paint and checks whether a path has
 * been set.
 */
package com.gartebex.parent.jtjy_app_parent.MyView;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

/**
 * 可裁剪图片
 */
public class PictureCropView extends View {

    private String path = null;
    private Activity activity;

    public PictureCropView(Context context) {
        super(context);
    }

    public PictureCropView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        if (path != null) {


        }
    }

    public void setPath(String path, Activity activity) {
        this.path = path;
        this.activity = activity;
        postInvalidate();
    }
}
