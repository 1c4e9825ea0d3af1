/*
 * Bean for one statistics report, filled only through setters; items holds its TextItem chart
 * entries and is null until set.
 */
package com.gartebex.parent.jtjy_app_parent.model;

import java.util.List;

/**
 * One statistics report with its chart entries.
 */
public class SubjectReport {
    private int total;
    private String title, subtitle, summary, detail;
    /**
     * setItems stores the list passed in, so later changes made by the caller show up here.
     */
    private List<TextItem> items;

    public void setTotal(int total) {
        this.total = total;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public List<TextItem> getItems() {
        return items;
    }

    public void setItems(List<TextItem> items) {
        this.items = items;
    }
}
