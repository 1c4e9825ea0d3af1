/*
 * Pairs a name with an Android Bitmap in public fields set by the constructor.
 */
package com.gartebex.parent.jtjy_app_parent.model;

import android.graphics.Bitmap;

public class NamedImage {

    public String name;

    public Bitmap bitmap;


    public NamedImage(String name, Bitmap bitmap) {
        this.name = name;
        this.bitmap = bitmap;
    }
}
