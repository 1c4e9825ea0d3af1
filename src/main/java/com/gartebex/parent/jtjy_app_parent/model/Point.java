package com.gartebex.parent.jtjy_app_parent.model;

/**
 * A drawing position, with the calendar day drawn there.
 */
public class Point {
    public int x, y, day;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Point(int x, int y, int day) {
        this(x, y);
        this.day = day;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
