/*
 * Pairs a text label with an integer count in two public, mutable fields.
 */
package com.gartebex.parent.jtjy_app_parent.model;

public class LabeledCount {

    public LabeledCount(String label, int count) {
        this.count = count;
        this.label = label;
    }

    /**
     * 数量
     */
    public int count;
    public String label;
}
