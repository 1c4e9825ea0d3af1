/*
 * Parses one finished homework from JSON via ToProject into a Serializable holder. Most values are
 * fixed after parsing; only isConllect and studentName have setters, and studentName is never read
 * from the JSON. imageList exists from construction, and ToProject appends the JSON image strings
 * to it in array order.
 */
package com.gartebex.parent.jtjy_app_parent.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One student's finished homework: course (name), task (body), parent's comment (evaluate),
 * teacher's comment, score, voice URL and image URLs. finishTime is the minutes taken.
 */
public class HomeShow implements Serializable {
    private int id, isConllect, isShare;
    private String name, body, createTime, finishTime, evaluate, voiceData, teaComment, score, studentName;
    /**
     * Initialised here so a parse that fails before "imageList" still leaves an empty list rather
     * than null.
     */
    private List<String> imageList = new ArrayList<String>();

    /**
     * Keys are read in order, and a JSONException at any one stops the rest: a missing "score"
     * leaves score null, isConllect and isShare 0 and imageList empty. The partly filled object is
     * returned either way.
     */
    public static HomeShow ToProject(JSONObject object) {
        HomeShow show = new HomeShow();
        try {
            show.id = object.getInt("id");
            show.name = object.getString("name");
            show.body = object.getString("body");
            show.createTime = object.getString("createTime");
            show.finishTime = object.getString("finishTime");
            show.evaluate = object.getString("evaluate");
            show.voiceData = object.getString("voiceData");
            show.teaComment = object.getString("teaComment");
            show.score = object.getString("score");
            show.isConllect = object.getInt("isConllect");
            show.isShare = object.getInt("isShare");
            JSONArray array = object.getJSONArray("imageList");
            for (int i = 0; i < array.length(); i++) {
                show.imageList.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return show;
    }

    public int getId() {
        return id;
    }

    public int getIsConllect() {
        return isConllect;
    }

    public void setIsConllect(int isConllect) {
        this.isConllect = isConllect;
    }

    public int getIsShare() {
        return isShare;
    }

    public String getName() {
        return name;
    }

    public String getBody() {
        return body;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getFinishTime() {
        return finishTime;
    }

    public String getEvaluate() {
        return evaluate;
    }

    public String getVoiceData() {
        return voiceData;
    }

    public String getTeaComment() {
        return teaComment;
    }

    public String getScore() {
        return score;
    }

    public String getStudentName() {
        return studentName;
    }

    public void setStudentName(String studentName) {
        this.studentName = studentName;
    }

    /**
     * Returns the internal list itself, so changes made by a caller show up in this object.
     */
    public List<String> getImageList() {
        return imageList;
    }
}
