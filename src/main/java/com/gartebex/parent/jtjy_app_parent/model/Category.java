/*
 * Holds one category's id, name, update time and an enabled flag. fromJson fills only the first
 * three from a JSON object, so enabled stays false until setEnabled is called.
 */
package com.gartebex.parent.jtjy_app_parent.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Category {

    private int id;
    private String name, updateTime;

    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }


    /**
     * Reads id, name and updateTime in that order. The first missing or mistyped key ends the
     * reads and the exception is printed, but the partly filled category is still returned, never
     * null.
     */
    public static Category fromJson(JSONObject object) {
        Category category = new Category();
        try {
            category.setId(object.getInt("id"));
            category.setName(object.getString("name"));
            category.setUpdateTime(object.getString("updateTime"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return category;
    }
}
