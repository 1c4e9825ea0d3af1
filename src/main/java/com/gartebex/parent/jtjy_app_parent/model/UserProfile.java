/*
 * Holds the logged-in person's account data parsed from a server JSON object. fromJson fills the
 * current instance in place and returns it, so it can be chained straight after the constructor.
 * The setters let screens change id, sex, head image, name, relation and class id after parsing.
 * The other fields change only through fromJson.
 */
package com.gartebex.parent.jtjy_app_parent.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One identity of the logged-in person. A new profile has id 0, which marks an empty slot.
 */
public class UserProfile {
    /**
     * The flags such as isFirstLogin and isAdministrator are kept as the raw ints the server
     * sends. id stays 0 until fromJson or setId gives it a value.
     */
    private int id, userType, sex, isEditUser, isFirstLogin, isHouse, isEvaluation, isAdministrator;
    private String headImg, name, schoolName, mobile, token, relation, userName, classId, className;

    /**
     * Overwrites fields one key at a time. If a key is missing or mistyped, parsing stops there
     * and the trace is printed. Earlier fields then hold the new values, and later ones keep
     * whatever this instance held before. isAdministrator and isEvaluation are read last, so a
     * missing key anywhere above them leaves both unchanged.
     */
    public UserProfile fromJson(JSONObject object) {
        try {
            id = object.getInt("id");
            userType = object.getInt("userType");
            sex = object.getInt("sex");
            isEditUser = object.getInt("isEditUser");
            isFirstLogin = object.getInt("isFirstLogin");
            isHouse = object.getInt("isHouse");
            headImg = object.getString("headImg");
            name = object.getString("name");
            schoolName = object.getString("schoolName");
            mobile = object.getString("mobile");
            token = object.getString("token");
            relation = object.getString("relation");
            userName = object.getString("userName");
            classId = object.getString("classId");
            className = object.getString("className");
            isAdministrator = object.getInt("isAdministrator");
            isEvaluation = object.getInt("isEvaluation");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUserType() {
        return userType;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public int getIsEditUser() {
        return isEditUser;
    }

    public int getIsFirstLogin() {
        return isFirstLogin;
    }

    public int getIsHouse() {
        return isHouse;
    }

    public int getIsEvaluation() {
        return isEvaluation;
    }

    public int getIsAdministrator() {
        return isAdministrator;
    }

    public String getHeadImg() {
        return headImg;
    }

    public void setHeadImg(String headImg) {
        this.headImg = headImg;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public String getMobile() {
        return mobile;
    }

    public String getToken() {
        return token;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public String getUserName() {
        return userName;
    }

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public String getClassName() {
        return className;
    }
}
