// Stands in for TakePhoto's CropOptions (not served); withOwnCrop=false means the system crop intent,
// the only crop this stand-in has.
package com.jph.takephoto.model;

public class CropOptions {
    public final boolean withOwnCrop;

    private CropOptions(boolean withOwnCrop) {
        this.withOwnCrop = withOwnCrop;
    }

    public static class Builder {
        private boolean withOwnCrop;

        public Builder setWithOwnCrop(boolean withOwnCrop) {
            this.withOwnCrop = withOwnCrop;
            return this;
        }

        public CropOptions create() {
            return new CropOptions(withOwnCrop);
        }
    }
}
