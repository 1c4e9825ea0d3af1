/*
 * Parses one school news item from JSON with ToProject; afterwards only id, readCount, title and
 * iamge have setters.
 */
package com.gartebex.parent.jtjy_app_parent.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A school news item. evaluates keeps the comments as JSON text; image, detailUrl and a
 * non-empty video are prefixed with ServerUrls.h5BaseUrl.
 */
public class SchoolTtend {
    private int id, readCount;
    private String title, time, iamge, detailUrl, evaluates, video;

    public static SchoolTtend ToProject(JSONObject object) {
        SchoolTtend trend = new SchoolTtend();
        try {
            trend.id = object.getInt("id");
            trend.title = object.getString("title");
            trend.time = object.getString("createTime");
            trend.readCount = object.getInt("readCount");
            // Joined by plain concatenation, so a key "a.jpg" becomes h5BaseUrl followed by
            // "a.jpg"; the same holds for detailUrl on the next line.
            trend.iamge = ServerUrls.h5BaseUrl + object.getString("imgKey");
            trend.detailUrl = ServerUrls.h5BaseUrl + object.getString("detailUrl");
            // The comments array is kept as JSON text for whoever reads getEvaluates to parse
            // again; a missing "commentsPojos" stops parsing before video is read.
            trend.evaluates = object.getJSONArray("commentsPojos").toString();
            String video = object.getString("video");
            // An empty video stays "" instead of becoming the bare base URL, so an empty check
            // still tells whether a video exists.
            trend.video = video.equals("") ? "" : ServerUrls.h5BaseUrl + video;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return trend;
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTime() {
        return time;
    }

    public String getIamge() {
        return iamge;
    }

    public void setIamge(String iamge) {
        this.iamge = iamge;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public String getEvaluates() {
        return evaluates;
    }

    public String getVideo() {
        return video;
    }
}
