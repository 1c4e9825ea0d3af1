/*
 * Parses one dated group of photos from JSON, turning each element of the photos array into a
 * PhotoItem via PhotoItem.fromJson, in array order.
 */
package com.gartebex.parent.jtjy_app_parent.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Photos grouped under one creation time ("yyyy-MM-dd HH:mm:ss").
 */
public class PhotoAlbum {
    private String createTime;
    /**
     * Created here so getPhotos is never null; if parsing fails partway, the photos added before
     * the failure remain.
     */
    private List<PhotoItem> photos = new ArrayList<PhotoItem>();

    public static PhotoAlbum fromJson(JSONObject object) {
        PhotoAlbum album = new PhotoAlbum();
        try {
            album.createTime = object.getString("createTime");
            JSONArray array = object.getJSONArray("photos");
            for (int i = 0; i < array.length(); i++) {
                album.photos.add(PhotoItem.fromJson(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return album;
    }

    public String getCreateTime() {
        return createTime;
    }

    public List<PhotoItem> getPhotos() {
        return photos;
    }
}
