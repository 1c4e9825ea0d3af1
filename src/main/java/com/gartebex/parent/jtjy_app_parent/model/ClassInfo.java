/*
 * fromJson sets only classId and displayName; count, label and selected are filled later through
 * setters. If "classId" is missing, the printed exception leaves classId at 0 and displayName
 * null. Equality and hashing use classId alone, so list lookups and hash sets treat two objects
 * with the same id as one, whatever their names or selection.
 */
package com.gartebex.parent.jtjy_app_parent.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class or course of the teacher: id, shown name, and for course tabs the class label and the
 * grade's class id (count). Equal when the class ids are equal.
 */
public class ClassInfo {
    private int classId, count;
    private String displayName, label;
    private boolean selected;

    public static ClassInfo fromJson(JSONObject object) {
        ClassInfo info = new ClassInfo();
        try {
            info.classId = object.getInt("classId");
            // The JSON key is "className" but the value is stored as displayName.
            info.displayName = object.getString("className");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }

    public int getClassId() {
        return classId;
    }

    public void setClassId(int classId) {
        this.classId = classId;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ClassInfo && ((ClassInfo) o).classId == classId;
    }

    @Override
    public int hashCode() {
        // Returning classId keeps the hash consistent with equals.
        return classId;
    }
}
