package com.gartebex.parent.jtjy_app_parent.model;

/**
 * A chart entry: a count (order) with its label (text); extra is where the chart drew it.
 */
public class TextItem {
    public int order;
    public String text;
    public Point extra;

    public TextItem(int order, String text) {
        this.order = order;
        this.text = text;
    }
}
