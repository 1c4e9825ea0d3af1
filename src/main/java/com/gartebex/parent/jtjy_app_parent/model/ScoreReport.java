/*
 * Parses one exam report from JSON with fromJson; each element of the scores array becomes a
 * CourseScore built from its courseName and score strings, in array order. There are no setters,
 * so values come only from parsing.
 */
package com.gartebex.parent.jtjy_app_parent.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One exam report: its course scores and the class and grade ranks.
 */
public class ScoreReport {
    private int classesRand, gradeRand;
    private String title, sendTime;
    /**
     * Created with the object, so getScores is never null even when parsing fails.
     */
    private List<CourseScore> scores = new ArrayList<CourseScore>();

    public static ScoreReport fromJson(JSONObject object) {
        ScoreReport report = new ScoreReport();
        try {
            report.title = object.getString("title");
            report.sendTime = object.getString("sendTime");
            report.classesRand = object.getInt("classesRand");
            report.gradeRand = object.getInt("gradeRand");
            JSONArray array = object.getJSONArray("scores");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                // Both keys are read as strings; an element missing either one throws and ends the
                // loop, keeping the scores added before it.
                report.scores.add(new CourseScore(item.getString("courseName"), item.getString("score")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return report;
    }

    public int getClassesRand() {
        return classesRand;
    }

    public int getGradeRand() {
        return gradeRand;
    }

    public String getTitle() {
        return title;
    }

    public String getSendTime() {
        return sendTime;
    }

    public List<CourseScore> getScores() {
        return scores;
    }
}
