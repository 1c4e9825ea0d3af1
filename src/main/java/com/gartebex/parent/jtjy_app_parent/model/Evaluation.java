/*
 * Carries one evaluation record from the server, with homework, class, grade, course and teacher
 * details. fromJson copies fields from a JSON object, cuts the time string down to its clock part
 * and derives type from typeName. DayEvaluations builds its list with it.
 */
package com.gartebex.parent.jtjy_app_parent.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Evaluation {
    /**
     * type is not read from JSON; fromJson sets it to 1 or 2 from typeName.
     */
    private int evaluationId, type;
    private int homeworkType, homeworkId;
    private String className,gradeName,courseName;

    public String getCourseName() {
        return courseName;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getGradeName() {
        return gradeName;
    }

    public void setGradeName(String gradeName) {
        this.gradeName = gradeName;
    }

    public int getHomeworkId() {
        return homeworkId;
    }

    public void setHomeworkId(int homeworkId) {
        this.homeworkId = homeworkId;
    }

    public String getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(String finishTime) {
        this.finishTime = finishTime;
    }

    public int getHomeworkType() {
        return homeworkType;
    }

    public void setHomeworkType(int homeworkType) {
        this.homeworkType = homeworkType;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    private String finishTime;

    private String typeName;

    public int getEvaluationId() {
        return evaluationId;
    }

    public void setEvaluationId(int evaluationId) {
        this.evaluationId = evaluationId;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    private String note;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    private String content, time, teacherName, score;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Returns the clock part produced by fromJson, not the full time the server sent.
     */
    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTeacherName() {
        return teacherName;
    }

    public void setTeacherName(String teacherName) {
        this.teacherName = teacherName;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    /**
     * Keys are read in the order written. The first missing or mistyped key ends parsing and the
     * exception is printed, and every later field, type included, keeps its default of null or 0
     * in the returned object.
     */
    public static Evaluation fromJson(JSONObject object) {
        Evaluation evaluation = new Evaluation();
        try {
            evaluation.setEvaluationId(object.getInt("evaluationId"));
            evaluation.setContent(object.getString("content"));
            String timeStr = object.getString("time");
            String time;
            // Strings longer than 10 characters are cut to characters 11 through 15, so a
            // 19-character "YYYY-MM-DD hh:mm:ss" value keeps "hh:mm". Values of 10 characters or
            // fewer, such as a bare date, are stored whole.
            if (timeStr.length() > 10) {
                time = timeStr.substring(11, 16);
            } else {
                time = timeStr;
            }

            evaluation.setTime(time);

            evaluation.setTypeName(object.getString("typeName"));
            evaluation.setTeacherName(object.getString("teacherName"));
            // finishTime is stored as received, without the cutting applied to time.
            evaluation.setFinishTime(object.getString("finishTime"));
            evaluation.setHomeworkType(object.getInt("homeworkType"));
            evaluation.setHomeworkId(object.getInt("homeworkId"));
            evaluation.setScore(object.getString("score"));
            evaluation.setClassName(object.getString("className"));
            evaluation.setGradeName(object.getString("gradeName"));
            evaluation.setCourseName(object.getString("courseName"));
            // type depends only on whether typeName contains this substring: 1 when it does, and 2
            // for every other value, an empty typeName included.
            if (evaluation.getTypeName().contains("作业")) {
                evaluation.setType(1);
            } else {
                evaluation.setType(2);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return evaluation;
    }


}
