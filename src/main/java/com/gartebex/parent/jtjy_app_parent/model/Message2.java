/*
 * Builds a homework report row from JSON with fromJson and keeps it in a mutable bean; every field
 * also has a setter, so a row can be built or edited without JSON.
 */
package com.gartebex.parent.jtjy_app_parent.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A homework report row: course, content, send time, sender and homework id.
 */
public class Message2 {
    private int workId;
    private String courseName, content, sendTime, sender;

    /**
     * workId is read first, so if it is missing every field stays 0 or null; a later missing key
     * leaves only that field and the ones after it unset. The exception is printed and the object
     * returned in every case.
     */
    public static Message2 fromJson(JSONObject object) {
        Message2 message = new Message2();
        try {
            message.workId = object.getInt("workId");
            message.courseName = object.getString("courseName");
            message.content = object.getString("content");
            message.sendTime = object.getString("sendTime");
            message.sender = object.getString("sender");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message;
    }

    public int getWorkId() {
        return workId;
    }

    public void setWorkId(int workId) {
        this.workId = workId;
    }

    public String getCourseName() {
        return courseName;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSendTime() {
        return sendTime;
    }

    public void setSendTime(String sendTime) {
        this.sendTime = sendTime;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }
}
