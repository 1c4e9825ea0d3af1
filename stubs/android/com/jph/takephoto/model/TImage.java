// Stands in for TakePhoto's TImage (not served): one picked or taken picture, as a file path.
package com.jph.takephoto.model;

public class TImage {
    private final String path;

    public TImage(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
