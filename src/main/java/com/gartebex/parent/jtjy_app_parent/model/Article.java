/*
 * fromJson reads the fields in order. A missing or mistyped key throws JSONException, which is
 * printed, and the partly filled article is still returned, so the unread fields stay 0 or null.
 */
package com.gartebex.parent.jtjy_app_parent.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A discovery article; imgUrl is ServerUrls.h5BaseUrl plus the imgKey.
 */
public class Article {
    private int id, readCount, commentCount;
    private String title, imgUrl, createTime;

    public static Article fromJson(JSONObject object) {
        Article article = new Article();
        try {
            article.id = object.getInt("id");
            article.title = object.getString("title");
            // The base URL and imgKey are joined directly, with no separator added.
            article.imgUrl = ServerUrls.h5BaseUrl + object.getString("imgKey");
            article.readCount = object.getInt("readCount");
            article.commentCount = object.getInt("commentCount");
            article.createTime = object.getString("createTime");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return article;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getReadCount() {
        return readCount;
    }

    public void setReadCount(int readCount) {
        this.readCount = readCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    /**
     * createTime has no setter, so only fromJson sets it.
     */
    public String getCreateTime() {
        return createTime;
    }
}
