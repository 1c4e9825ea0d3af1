package com.gartebex.parent.jtjy_app_parent.model;

/**
 * An image folder: its path (url), first image (label) and image count (fileType).
 */
public class FileAttachment {
    private String url, label;
    private int fileType;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    /** The folder's name: the url after its last "/". */
    public String getFileName() {
        return url.substring(url.lastIndexOf('/') + 1);
    }
}
