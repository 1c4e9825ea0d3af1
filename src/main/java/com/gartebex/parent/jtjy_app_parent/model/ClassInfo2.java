/*
 * fromJson reads the class id, the name and the "receives" array, turning each entry into a
 * School. checked is not parsed; it only tracks selection. Equality and hashing use classId alone,
 * so contains and remove on shared lists match by id.
 */
package com.gartebex.parent.jtjy_app_parent.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class (or teacher group) of notice receivers; checked means the whole group is chosen.
 * Equal when the class ids are equal.
 */
public class ClassInfo2 {
    private int classId;
    private String className;
    private boolean checked;
    /**
     * The list starts empty, so a class with no parsed receivers is still safe to iterate.
     */
    private List<School> receives = new ArrayList<School>();

    public static ClassInfo2 fromJson(JSONObject object) {
        ClassInfo2 info = new ClassInfo2();
        try {
            info.classId = object.getInt("classId");
            info.className = object.getString("className");
            // If the array is missing, the exception leaves the id and name set and receives
            // empty. If entry k fails, entries before k are kept and the rest are dropped.
            JSONArray array = object.getJSONArray("receives");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                School school = new School();
                school.setId(item.getInt("id"));
                school.setName(item.getString("name"));
                // optString gives an empty string when gradeName is absent, so that key alone is
                // optional.
                school.setGradeName(item.optString("gradeName"));
                info.receives.add(school);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }

    public int getClassId() {
        return classId;
    }

    public String getClassName() {
        return className;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<School> getReceives() {
        return receives;
    }

    public void setReceives(List<School> receives) {
        this.receives = receives;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ClassInfo2 && ((ClassInfo2) o).classId == classId;
    }

    @Override
    public int hashCode() {
        return classId;
    }
}
