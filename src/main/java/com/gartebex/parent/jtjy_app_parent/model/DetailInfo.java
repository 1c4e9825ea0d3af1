/*
 * Holds five strings that are set one at a time with no checks; subtitle, author and date can also
 * be read back, and each stays null until set.
 */
package com.gartebex.parent.jtjy_app_parent.model;

/**
 * Text fields read from the version XML.
 */
public class DetailInfo {
    private String title, subtitle, author, date, content;

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
