package com.gartebex.parent.jtjy_app_parent.model;

/**
 * Plain holder for a ranked entry with id, label, link, rank and caption.
 */
public class RankedItem {

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    private int id;

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    private String link;

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    private String label;
    private int rank;

    private String caption;


    /**
     * Delegates to Object's identity hash and equals is not overridden. Two items with equal
     * fields therefore count as different keys in hash collections.
     */
    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
