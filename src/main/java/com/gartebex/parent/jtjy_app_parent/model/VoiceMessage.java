/*
 * Holds one class notice parsed from a server JSON object by fromJson. Only the title has a
 * setter, so the rest is read-only after parsing.
 */
package com.gartebex.parent.jtjy_app_parent.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class notice, as text or as a voice URL (voice is "" when there is none).
 */
public class VoiceMessage {
    private int id;
    private String userName, title, createTime, content, voice;

    /**
     * A missing or mistyped key stops parsing and the trace is printed. The message is returned
     * anyway, with that field and every later one left at 0 or null; voice is read last, so it can
     * end up null.
     */
    public static VoiceMessage fromJson(JSONObject object) {
        VoiceMessage message = new VoiceMessage();
        try {
            message.id = object.getInt("id");
            message.userName = object.getString("userName");
            message.title = object.getString("title");
            message.createTime = object.getString("createTime");
            message.content = object.getString("content");
            message.voice = object.getString("voice");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message;
    }

    public int getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getContent() {
        return content;
    }

    public String getVoice() {
        return voice;
    }
}
