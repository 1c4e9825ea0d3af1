/*
 * Parses one school notice from JSON with fromJson into a holder with no setters, so all values
 * come from parsing. imgKeys starts as an empty list and receives the JSON strings in array order.
 */
package com.gartebex.parent.jtjy_app_parent.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A school notice. attachment is "" when there is none; imgKeys holds full image URLs.
 */
public class MessageInfo {
    private int userId, contentId;
    private String content, sendTime, messageSummary, publisher, attachment;
    private List<String> imgKeys = new ArrayList<String>();

    /**
     * contentId is read before userId; a JSONException at any key ends parsing with that field and
     * all later ones unset, e.g. a missing "publisher" leaves publisher and attachment null and
     * imgKeys empty. The object is returned regardless.
     */
    public static MessageInfo fromJson(JSONObject object) {
        MessageInfo info = new MessageInfo();
        try {
            info.contentId = object.getInt("contentId");
            info.userId = object.getInt("userId");
            info.content = object.getString("content");
            info.sendTime = object.getString("sendTime");
            info.messageSummary = object.getString("messageSummary");
            info.publisher = object.getString("publisher");
            info.attachment = object.getString("attachment");
            JSONArray keys = object.getJSONArray("imgKeys");
            for (int i = 0; i < keys.length(); i++) {
                info.imgKeys.add(keys.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }

    public int getUserId() {
        return userId;
    }

    public int getContentId() {
        return contentId;
    }

    public String getContent() {
        return content;
    }

    public String getSendTime() {
        return sendTime;
    }

    public String getMessageSummary() {
        return messageSummary;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getAttachment() {
        return attachment;
    }

    /**
     * Hands out the internal list itself, not a copy.
     */
    public List<String> getImgKeys() {
        return imgKeys;
    }
}
