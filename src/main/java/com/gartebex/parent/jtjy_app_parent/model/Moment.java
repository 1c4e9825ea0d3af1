/*
 * Parses one class-ring post from JSON with fromJson, including image keys, the names of those who
 * liked it and its comments, each comment built by Evaluate.ToProject. The three lists are created
 * with the object, so they are never null even when parsing stops early. After parsing only
 * clickNum, commentNum and isClick have setters, so like and comment state can be changed in place
 * without reparsing; nothing here keeps those counts in step with the lists.
 */
package com.gartebex.parent.jtjy_app_parent.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class-ring post: text, images or a video, or a shared homework (homeworkId not 0), with its
 * likes and comments. createTime is "yyyy-MM-dd HH:mm:ss".
 */
public class Moment {
    /**
     * The ints are taken as sent; homeworkId, studentId and workType come from the same object as
     * the text fields.
     */
    private int momentId, userId, homeworkId, studentId, workType, clickNum, commentNum, isClick;
    private String content, duty, createTime, headImageUrl, videoUrl, studentName, courseName;
    private List<String> imgKeys = new ArrayList<String>();
    private List<String> likePersons = new ArrayList<String>();
    private List<Evaluate> comments = new ArrayList<Evaluate>();

    public static Moment fromJson(JSONObject object) {
        Moment moment = new Moment();
        try {
            moment.momentId = object.getInt("momentId");
            moment.userId = object.getInt("userId");
            moment.content = object.getString("content");
            moment.duty = object.getString("duty");
            moment.createTime = object.getString("createTime");
            moment.headImageUrl = object.getString("headImageUrl");
            moment.videoUrl = object.getString("videoUrl");
            moment.homeworkId = object.getInt("homeworkId");
            moment.studentId = object.getInt("studentId");
            moment.studentName = object.getString("studentName");
            moment.courseName = object.getString("courseName");
            moment.workType = object.getInt("workType");
            moment.clickNum = object.getInt("clickNum");
            moment.commentNum = object.getInt("commentNum");
            moment.isClick = object.getInt("isClick");
            // One array variable is reused for all three lists, read in the order imgKeys,
            // likePersons, comments; if "imgKeys" is missing, the two later lists stay empty too.
            JSONArray array = object.getJSONArray("imgKeys");
            for (int i = 0; i < array.length(); i++) {
                moment.imgKeys.add(array.getString(i));
            }
            array = object.getJSONArray("likePersons");
            for (int i = 0; i < array.length(); i++) {
                moment.likePersons.add(array.getString(i));
            }
            array = object.getJSONArray("comments");
            for (int i = 0; i < array.length(); i++) {
                // Each element must be a JSON object; any other element throws and ends parsing,
                // keeping the comments added before it.
                moment.comments.add(Evaluate.ToProject(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            // Reached after the fields read so far have been set; the post is returned with the
            // rest at 0, null or empty.
            e.printStackTrace();
        }
        return moment;
    }

    public int getMomentId() {
        return momentId;
    }

    public int getUserId() {
        return userId;
    }

    public int getHomeworkId() {
        return homeworkId;
    }

    public int getStudentId() {
        return studentId;
    }

    public int getWorkType() {
        return workType;
    }

    public int getClickNum() {
        return clickNum;
    }

    public void setClickNum(int clickNum) {
        this.clickNum = clickNum;
    }

    public int getCommentNum() {
        return commentNum;
    }

    public void setCommentNum(int commentNum) {
        this.commentNum = commentNum;
    }

    public int getIsClick() {
        return isClick;
    }

    public void setIsClick(int isClick) {
        this.isClick = isClick;
    }

    public String getContent() {
        return content;
    }

    public String getDuty() {
        return duty;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getHeadImageUrl() {
        return headImageUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getStudentName() {
        return studentName;
    }

    public String getCourseName() {
        return courseName;
    }

    /**
     * This getter and the two after it return the internal lists, so caller changes alter this
     * post.
     */
    public List<String> getImgKeys() {
        return imgKeys;
    }

    public List<String> getLikePersons() {
        return likePersons;
    }

    public List<Evaluate> getComments() {
        return comments;
    }
}
