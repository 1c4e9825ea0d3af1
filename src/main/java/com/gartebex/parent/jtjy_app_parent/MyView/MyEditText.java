/*
 * An AppCompatEditText with an inner focus listener that centres the text horizontally while
 * focused and clears the gravity when focus is lost.
 */
package com.gartebex.parent.jtjy_app_parent.MyView;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

public class MyEditText extends AppCompatEditText {
    public MyEditText(Context context) {
        super(context);
    }

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The listener changes the field passed to its constructor, not the view the focus event comes
     * from.
     */
    public class GravityFocusListener implements View.OnFocusChangeListener {

        private MyEditText editText;

        private GravityFocusListener(MyEditText editText) {
            this.editText = editText;
        }

        // 更改获得焦点或失去焦点时的布局居中模式
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                editText.setGravity(Gravity.CENTER_HORIZONTAL);
            } else {
                editText.setGravity(Gravity.NO_GRAVITY);
            }
        }
    }
}
