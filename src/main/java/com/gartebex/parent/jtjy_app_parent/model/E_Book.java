/*
 * Serializable, so it can travel in an Intent extra or a Bundle. ToProject reads id, imgKey and
 * summary in order. On a failure it prints the error and returns the partly filled book, with the
 * unread fields left 0 or null.
 */
package com.gartebex.parent.jtjy_app_parent.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An e-book; imgKey is prefixed with ServerUrls.h5BaseUrl.
 */
public class E_Book implements Serializable {
    private int id;
    private String imgKey, summary;

    public static E_Book ToProject(JSONObject object) {
        E_Book book = new E_Book();
        try {
            book.id = object.getInt("id");
            // After parsing, imgKey holds the full URL, base included, not the raw key.
            book.imgKey = ServerUrls.h5BaseUrl + object.getString("imgKey");
            book.summary = object.getString("summary");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return book;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getImgKey() {
        return imgKey;
    }

    public void setImgKey(String imgKey) {
        this.imgKey = imgKey;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
}
