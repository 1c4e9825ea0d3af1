/*
 * Holds one discovery item, built by ToProject from a JSON object; fields not read there are left
 * for callers to set.
 */
package com.gartebex.parent.jtjy_app_parent.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A discovery special or article; also reused by the evaluation history rows.
 */
public class Found {
    public int id, isClick, isCollect;
    public String title, body, image, url, time, content;

    public static Found ToProject(JSONObject object) {
        Found found = new Found();
        try {
            found.id = object.getInt("id");
            found.title = object.getString("title");
            found.body = object.getString("summary");
            found.image = ServerUrls.h5BaseUrl + object.getString("imgKey");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return found;
    }
}
