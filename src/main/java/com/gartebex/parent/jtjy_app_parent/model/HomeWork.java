package com.gartebex.parent.jtjy_app_parent.model;

import java.io.Serializable;
import java.util.List;

/**
 * One day's homework of a course: course name (homeType), date text (hometime) and its tasks.
 */
public class HomeWork implements Serializable {
    private String homeType, hometime;
    private List<HomeItem_Item> homeList;

    public String getHomeType() {
        return homeType;
    }

    public void setHomeType(String homeType) {
        this.homeType = homeType;
    }

    public String getHometime() {
        return hometime;
    }

    public void setHometime(String hometime) {
        this.hometime = hometime;
    }

    public List<HomeItem_Item> getHomeList() {
        return homeList;
    }

    public void setHomeList(List<HomeItem_Item> homeList) {
        this.homeList = homeList;
    }
}
