/*
 * fromJson reads seven keys in order. On the first missing or mistyped key the exception is
 * printed and the partly filled bulletin is returned, so the later fields stay 0 or null.
 */
package com.gartebex.parent.jtjy_app_parent.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A system notice. msgType picks the screen that msgId opens.
 */
public class Bulletin {
    private int msgId, msgType;
    private String title, content, summary, sendTime, imgUrl;

    public static Bulletin fromJson(JSONObject object) {
        Bulletin bulletin = new Bulletin();
        try {
            bulletin.msgId = object.getInt("msgId");
            bulletin.msgType = object.getInt("msgType");
            bulletin.title = object.getString("title");
            bulletin.content = object.getString("content");
            bulletin.summary = object.getString("summary");
            bulletin.sendTime = object.getString("sendTime");
            // imgUrl is stored as received; unlike Article, no base URL is added in front.
            bulletin.imgUrl = object.getString("imgUrl");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bulletin;
    }

    public int getMsgId() {
        return msgId;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getSendTime() {
        return sendTime;
    }

    public void setSendTime(String sendTime) {
        this.sendTime = sendTime;
    }

    public String getImgUrl() {
        return imgUrl;
    }
}
