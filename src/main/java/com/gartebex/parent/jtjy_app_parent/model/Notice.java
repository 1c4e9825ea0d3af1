/*
 * Parses one collected item from JSON with fromJson into a holder with no setters, so every value
 * comes from parsing.
 */
package com.gartebex.parent.jtjy_app_parent.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One collected item. type picks the screen it opens; noticeType tells read from copy homework.
 */
public class Notice {
    private int id, type, noticeId, noticeType, homeworkId, studentId;
    private String title, studentName;

    /**
     * Keys are read in the order id, type, noticeId, title, noticeType, homeworkId, studentId,
     * studentName; the first missing or non-numeric int key throws, ending parsing with later
     * fields at 0 or null, and the object is still returned.
     */
    public static Notice fromJson(JSONObject object) {
        Notice notice = new Notice();
        try {
            notice.id = object.getInt("id");
            notice.type = object.getInt("type");
            notice.noticeId = object.getInt("noticeId");
            notice.title = object.getString("title");
            notice.noticeType = object.getInt("noticeType");
            notice.homeworkId = object.getInt("homeworkId");
            notice.studentId = object.getInt("studentId");
            notice.studentName = object.getString("studentName");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return notice;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public int getNoticeId() {
        return noticeId;
    }

    public int getNoticeType() {
        return noticeType;
    }

    public int getHomeworkId() {
        return homeworkId;
    }

    public int getStudentId() {
        return studentId;
    }

    public String getStudentName() {
        return studentName;
    }

    public String getTitle() {
        return title;
    }
}
