package com.gartebex.parent.jtjy_app_parent.model;

/**
 * One course's score in a report; score holds a whole number as text.
 */
public class CourseScore {
    private String courseName, score;

    public CourseScore(String courseName, String score) {
        this.courseName = courseName;
        this.score = score;
    }

    public String getCourseName() {
        return courseName;
    }

    public String getScore() {
        return score;
    }
}
