/*
 * Bean for one family member bound to the account, filled only through setters; it has no JSON
 * parsing of its own.
 */
package com.gartebex.parent.jtjy_app_parent.model;

/**
 * A family member bound to the account. status is the server's isDefault flag.
 */
public class Relative {
    /**
     * status and id hold whatever ints a caller sets; no range is checked here.
     */
    private int id, status;
    private String relation, studentName, alias;

    public int getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public void setStudentName(String studentName) {
        this.studentName = studentName;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
