/*
 * Holds one micro lesson. ToProject fills the list and detail fields using opt lookups, so it does
 * not throw on a missing key. isLike, iscollect, noteType, coruseName, evaluates and likeperson
 * are set only through setters. Both lists start empty rather than null, but their setters replace
 * them with whatever list is passed.
 */
package com.gartebex.parent.jtjy_app_parent.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A micro lesson. group holds the publisher or the comma-separated class ids, as each screen
 * sets it; time is "yyyy-MM-dd HH:mm:ss".
 */
public class SmallClass {
    private int id, clickCount, commentCount, playCount, isLike, iscollect, noteType;
    /**
     * image keeps the raw imgKey as sent, without ServerUrls.h5BaseUrl before it; body holds the
     * title.
     */
    private String address, body, time, image, group, duration, description, coruseName;
    private List<Evaluate> evaluates = new ArrayList<Evaluate>();
    private ArrayList<String> likeperson = new ArrayList<String>();

    /**
     * Reads the keys shared by the lesson lists and the detail; missing keys leave "" or 0.
     */
    public static SmallClass ToProject(JSONObject object) {
        SmallClass smallClass = new SmallClass();
        // optInt also gives 0 when the value cannot be read as a number, so an id of 0 means
        // either missing or unreadable.
        smallClass.id = object.optInt("id");
        smallClass.body = object.optString("title");
        smallClass.time = object.optString("createTime");
        smallClass.image = object.optString("imgKey");
        smallClass.address = object.optString("address");
        smallClass.duration = object.optString("duration");
        smallClass.description = object.optString("description");
        // userName lands in group rather than in a field of its own; a screen that needs class ids
        // there must call setGroup afterwards.
        smallClass.group = object.optString("userName");
        // The three counts default to 0 when absent, which cannot be told apart from a real count
        // of 0.
        smallClass.commentCount = object.optInt("commentCount");
        smallClass.playCount = object.optInt("playCount");
        smallClass.clickCount = object.optInt("clickCount");
        return smallClass;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getClickCount() {
        return clickCount;
    }

    public void setClickCount(int clickCount) {
        this.clickCount = clickCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public int getPlayCount() {
        return playCount;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public int getIsLike() {
        return isLike;
    }

    public void setIsLike(int isLike) {
        this.isLike = isLike;
    }

    public int getIscollect() {
        return iscollect;
    }

    public void setIscollect(int iscollect) {
        this.iscollect = iscollect;
    }

    public int getNoteType() {
        return noteType;
    }

    public void setNoteTYpe(int noteType) {
        this.noteType = noteType;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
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

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCoruseName() {
        return coruseName;
    }

    public void setCoruseName(String coruseName) {
        this.coruseName = coruseName;
    }

    public List<Evaluate> getEvaluates() {
        return evaluates;
    }

    /**
     * Stores the given list itself, replacing the empty one created at construction; passing null
     * makes getEvaluates return null.
     */
    public void setEvaluates(List<Evaluate> evaluates) {
        this.evaluates = evaluates;
    }

    /**
     * Typed as ArrayList rather than List, matching its setter.
     */
    public ArrayList<String> getLikeperson() {
        return likeperson;
    }

    public void setLikeperson(ArrayList<String> likeperson) {
        this.likeperson = likeperson;
    }
}
