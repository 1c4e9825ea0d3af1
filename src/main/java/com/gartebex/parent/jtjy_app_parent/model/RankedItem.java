/*
 * Holds a labelled entry with an id, rank, link and caption, exposed through plain getters and
 * setters. Two entries count as equal when their id, label and rank match.
 */
package com.gartebex.parent.jtjy_app_parent.model;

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
     * Items with the same id, label and rank are equal, so the homework list drops repeats.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RankedItem)) return false;
        RankedItem other = (RankedItem) o;
        // link and caption are ignored, so items that differ only in those are equal. label is
        // compared null-safely.
        return id == other.id && rank == other.rank && java.util.Objects.equals(label, other.label);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the three fields that equals compares, so equal items get equal hash
        // codes, as HashSet and HashMap require.
        return java.util.Objects.hash(id, label, rank);
    }
}
