/*
 * ToProject reads the comment's scalar fields and then its "evaluateItems" array, building one
 * EvaluateItem per reply. Any missing or mistyped key throws JSONException, which is printed, and
 * the partly built evaluate is returned. Fields after the failing key stay 0 or null, and replies
 * after a failing one are missing.
 */
package com.gartebex.parent.jtjy_app_parent.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A comment with its replies; time is "yyyy-MM-dd HH:mm:ss".
 */
public class Evaluate {
    private int id, userId;
    private String person, duty, body, time, image;
    /**
     * Starts as an empty list, so a comment whose replies did not parse can still be iterated.
     */
    private List<EvaluateItem> evaluateItems = new ArrayList<EvaluateItem>();

    public static Evaluate ToProject(JSONObject object) {
        Evaluate evaluate = new Evaluate();
        try {
            evaluate.id = object.getInt("id");
            evaluate.userId = object.getInt("userId");
            evaluate.person = object.getString("person");
            evaluate.duty = object.getString("duty");
            evaluate.body = object.getString("body");
            evaluate.time = object.getString("time");
            evaluate.image = object.getString("image");
            // If this array is missing, all the scalar fields are already set and the reply list
            // stays empty.
            JSONArray array = object.getJSONArray("evaluateItems");
            for (int i = 0; i < array.length(); i++) {
                // Each reply needs all five keys. If reply k fails, that half-built item is not
                // added, and replies 0 to k-1 are kept.
                JSONObject reply = array.getJSONObject(i);
                EvaluateItem item = new EvaluateItem();
                item.setId(reply.getInt("id"));
                item.setReplyerId(reply.getInt("replyerId"));
                item.setReplyer(reply.getString("replyer"));
                item.setByReplyer(reply.getString("byReplyer"));
                item.setBody(reply.getString("body"));
                evaluate.evaluateItems.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return evaluate;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getPerson() {
        return person;
    }

    public void setPerson(String person) {
        this.person = person;
    }

    public String getDuty() {
        return duty;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /**
     * Returns the live list, not a copy; setEvaluateItems replaces it outright.
     */
    public List<EvaluateItem> getEvaluateItems() {
        return evaluateItems;
    }

    public void setEvaluateItems(List<EvaluateItem> evaluateItems) {
        this.evaluateItems = evaluateItems;
    }
}
