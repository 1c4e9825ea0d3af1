/*
 * Describes one photo entry with an id, title, count, image location and creation time. fromJson
 * fills only createTime, imgKey and id from JSON, so title stays null and count stays 0 until they
 * are set.
 */
package com.gartebex.parent.jtjy_app_parent.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoItem {
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    private int id,count;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    private String title,imgKey,createTime;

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

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }


    /**
     * Reads createTime first, then imgKey, then id. A missing key prints the exception and returns
     * the item with the later fields unset; for example, an absent imgKey leaves both imgKey and
     * id at their defaults.
     */
    public static  PhotoItem fromJson(JSONObject object){
        PhotoItem item = new PhotoItem();
        try {
            item.setCreateTime(object.getString("createTime"));
            // The JSON imgKey is appended to ServerUrls.h5BaseUrl, so it must be a relative path.
            item.setImgKey(ServerUrls.h5BaseUrl+object.getString("imgKey"));
            item.setId(object.getInt("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item;

    }
}
