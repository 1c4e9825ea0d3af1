/*
 * Holds one int and three strings behind plain getters and setters, with no parsing or checks;
 * until set, the int is 0 and the strings are null.
 */
package com.gartebex.parent.jtjy_app_parent.model;

/**
 * School header: name (label), profile text (note), image URL (detail) and school id (number).
 */
public class DetailedItem {
    private int number;
    private String label, note, detail;

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}
