/*
 * Plain holder for one reply, filled only through its setters; it has no JSON parsing and does not
 * override equals, so two replies compare by identity.
 */
package com.gartebex.parent.jtjy_app_parent.model;

/**
 * A reply to a comment: from replyer to byReplyer.
 */
public class EvaluateItem {
    /**
     * replyerId belongs to the replyer name; byReplyer is kept by name only, with no id beside it.
     */
    private int id, replyerId;
    private String replyer, byReplyer, body;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getReplyerId() {
        return replyerId;
    }

    public void setReplyerId(int replyerId) {
        this.replyerId = replyerId;
    }

    public String getReplyer() {
        return replyer;
    }

    public void setReplyer(String replyer) {
        this.replyer = replyer;
    }

    public String getByReplyer() {
        return byReplyer;
    }

    public void setByReplyer(String byReplyer) {
        this.byReplyer = byReplyer;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
