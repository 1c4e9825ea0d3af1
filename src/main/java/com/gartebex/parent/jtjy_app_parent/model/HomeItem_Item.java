/*
 * Parses one homework task from JSON via ToProject and exposes it through getters. type and
 * isfinish have no setters, so they come only from the JSON; time is not read by ToProject and is
 * filled only through setTime.
 */
package com.gartebex.parent.jtjy_app_parent.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One homework task: its text (home_body), id, kind (type), finished flag and minutes used.
 */
public class HomeItem_Item implements Serializable {
    private int id, type, isfinish;
    private String home_body, time, usetime;

    /**
     * Reads id, subject, type, isfinish and usetime in that order; the first missing or mistyped
     * key stops parsing, leaving that field and the later ones at 0 or null, e.g. no "type" leaves
     * type, isfinish at 0 and usetime null.
     */
    public static HomeItem_Item ToProject(JSONObject object) {
        HomeItem_Item item = new HomeItem_Item();
        try {
            item.id = object.getInt("id");
            item.home_body = object.getString("subject");
            item.type = object.getInt("type");
            item.isfinish = object.getInt("isfinish");
            item.usetime = object.getString("usetime");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public int getIsfinish() {
        return isfinish;
    }

    public String getHome_body() {
        return home_body;
    }

    public void setHome_body(String home_body) {
        this.home_body = home_body;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getUsetime() {
        return usetime;
    }

    public void setUsetime(String usetime) {
        this.usetime = usetime;
    }
}
