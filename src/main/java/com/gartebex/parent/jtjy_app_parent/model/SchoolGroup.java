/*
 * Pairs an index letter with its entries; the constructor stores the given list itself.
 */
package com.gartebex.parent.jtjy_app_parent.model;

import java.util.List;

/**
 * Entries under one index letter.
 */
public class SchoolGroup {
    public String name;
    public List<School> schools;

    public SchoolGroup(String name, List<School> schools) {
        this.name = name;
        this.schools = schools;
    }
}
