package cn.renrador.views.view;

import android.graphics.Canvas;

/**
 * A board layer that can draw itself into a recorded frame.
 */
public interface IRecordView {
    void onRecordDraw(Canvas canvas, float scaleSize);
}
