/*
 * PhotosView is a RelativeLayout holding PhotoView children. It records them all into a canvas,
 * finds one by tag, and releases and removes them all. Every child is cast to PhotoView, so only
 * PhotoView children are supported.
 */
package cn.renrador.views.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import cn.renrador.views.view.IRecordView;

/**
 * description 照片显示管理类
 */

public class PhotosView extends RelativeLayout implements IRecordView{


    public PhotosView(Context context) {
        super(context);
    }

    /**
     * Draws children in index order, so later children land on top in the recorded canvas.
     */
    @Override
    public void onRecordDraw(Canvas canvas, float scaleSize) {
        int count = getChildCount();
        PhotoView pv;
        for (int i = 0; i < count; i++) {
            pv = (PhotoView) getChildAt(i);
            if(pv != null){
                pv.onRecordDraw(canvas,scaleSize);
            }

        }
    }

    /**
     * Returns the last child whose tag equals key, or null for an empty key or no match.
     */
    public PhotoView containsTag(String key){
        PhotoView photoView = null;
        if(!TextUtils.isEmpty(key)) {
            for (int i = 0; i < getChildCount(); i++) {
                View view = getChildAt(i);
                photoView = key.equals(view.getTag()) ? (PhotoView) view : photoView;
            }
        }
        return photoView;
    }

    /**
     * Repeatedly releases and removes child 0 until none remain, freeing each photo's bitmap and
     * encoded copy.
     */
    public void disposePhotos(){
        PhotoView photoView;
        while (getChildCount() > 0){
            photoView = (PhotoView) getChildAt(0);
            photoView.release();
            removeView(photoView);
        }
    }
}
