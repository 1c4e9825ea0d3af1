/*
 * Serializable holder for a class entry, filled through setters, whose identity is its grade.
 * equals and hashCode use gradId alone, so in a set or as a map key every class of one grade
 * collapses into a single entry.
 */
package com.gartebex.parent.jtjy_app_parent.model;

import java.io.Serializable;
import java.util.List;

/**
 * A class with its grade, its students (users) and, for a grade's first class, the grade's
 * classes (gradeClass). Equal when the grade ids are equal.
 */
public class EvaluateProject implements Serializable {
    private int id, gradId;
    private String name, gradeName;
    /**
     * Both lists hold School objects and stay null until their setters run, since nothing here
     * creates them.
     */
    private List<School> gradeClass, users;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getGradId() {
        return gradId;
    }

    public void setGradId(int gradId) {
        this.gradId = gradId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGradeName() {
        return gradeName;
    }

    public void setGradeName(String gradeName) {
        this.gradeName = gradeName;
    }

    public List<School> getGradeClass() {
        return gradeClass;
    }

    public void setGradeClass(List<School> gradeClass) {
        this.gradeClass = gradeClass;
    }

    public List<School> getUsers() {
        return users;
    }

    public void setUsers(List<School> users) {
        this.users = users;
    }

    @Override
    public boolean equals(Object o) {
        // Different classes in the same grade compare equal, e.g. ids 3 and 4 both with gradId 7;
        // id and names play no part.
        return o instanceof EvaluateProject && ((EvaluateProject) o).gradId == gradId;
    }

    @Override
    public int hashCode() {
        // Returns gradId so that equal objects always hash alike.
        return gradId;
    }
}
