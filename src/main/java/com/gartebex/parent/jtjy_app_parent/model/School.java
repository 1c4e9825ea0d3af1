/*
 * Serializable bean for a class, student or person that can be ticked, filled through setters.
 * equals and hashCode use id alone, so a School stays the same set element or map key while its
 * check flag or name changes.
 */
package com.gartebex.parent.jtjy_app_parent.model;

import java.io.Serializable;

/**
 * A class, student or person to choose (check). Equal when the ids are equal.
 */
public class School implements Serializable {
    private int id, gradeId;
    private String name, gradeName, image;
    private boolean check;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getGradeId() {
        return gradeId;
    }

    public void setGradeId(int gradeId) {
        this.gradeId = gradeId;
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

    public void setImage(String image) {
        this.image = image;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    @Override
    public boolean equals(Object o) {
        // Name, grade and check state are ignored, e.g. two Schools with id 12 but different names
        // are equal.
        return o instanceof School && ((School) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
