package com.gartebex.parent.jtjy_app_parent.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of a message list. typeIndex picks the section it opens; count is the unread number.
 */
public class MessageSummary {
    public int id, count, typeIndex;
    public String title, sender, time, messageType, sourceUrl;

    public static MessageSummary fromJson(JSONObject object) {
        MessageSummary summary = new MessageSummary();
        try {
            summary.typeIndex = object.getInt("typeIndex");
            summary.messageType = object.getString("messageType");
            summary.title = object.getString("title");
            summary.sender = object.getString("sender");
            summary.time = object.getString("time");
            summary.count = object.getInt("count");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return summary;
    }
}
