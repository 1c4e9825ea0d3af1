/*
 * Groups a teacher's homework list under one class id and one course id, with two label strings.
 * The whole object is passed to the homework screen as a serialized intent extra.
 */
package com.gartebex.parent.jtjy_app_parent.model;

import java.io.Serializable;
import java.util.List;

/**
 * A teacher's homework of one class and course: weak holds the class label, time the course.
 */
public class WeakHome implements Serializable {
    private int classId, courseId;
    private String weak, time;
    /**
     * This list is serialized along with the object, so the list and its HomeWork items must
     * themselves be serializable when the object is put into an intent.
     */
    private List<HomeWork> homeWorks;

    public int getClassId() {
        return classId;
    }

    public void setClassId(int classId) {
        this.classId = classId;
    }

    public int getCourseId() {
        return courseId;
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }

    public String getWeak() {
        return weak;
    }

    public void setWeak(String weak) {
        this.weak = weak;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public List<HomeWork> getHomeWorks() {
        return homeWorks;
    }

    public void setHomeWorks(List<HomeWork> homeWorks) {
        this.homeWorks = homeWorks;
    }
}
