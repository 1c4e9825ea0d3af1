/*
 * Scales and fades each child by its distance from the gallery's centre through static
 * transformations, which the constructor turns on.
 */
package com.gartebex.parent.jtjy_app_parent.fancycoverflow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/** A Gallery whose covers shrink and fade with their distance from the centre. */
public class FancyCoverFlow extends Gallery {
    public FancyCoverFlow(Context context) {
        this(context, null);
    }

    public FancyCoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStaticTransformationsEnabled(true);
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        // The width is at least 1, so a child not yet laid out does not divide by zero.
        int width = Math.max(1, child.getWidth());
        float distance = Math.abs(child.getLeft() + width / 2f - getWidth() / 2f);
        // With a 200 px child whose centre is 100 px off, effect is 0.5, scale is 0.875 and alpha
        // is 0.75; at one width or more away, scale is 0.75 and alpha is 0.5.
        float effect = Math.min(1f, distance / width);
        float scale = 1f - 0.25f * effect;
        t.clear();
        t.setTransformationType(Transformation.TYPE_BOTH);
        t.setAlpha(1f - 0.5f * effect);
        // The scale pivots on the child's centre, so it shrinks in place.
        t.getMatrix().setScale(scale, scale, width / 2f, child.getHeight() / 2f);
        return true;
    }
}
