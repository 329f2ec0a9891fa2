// Stand-in for the maker's SDS core card operations (not available): a named image of bytes, built from parts.
package com.evvalio.sds.cardoperation;

import java.io.Serializable;

public abstract class BuildableImage implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;

    protected BuildableImage(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract byte[] getImageData();

    public int getImageDataLength() {
        return getImageData().length;
    }

    /** This image or the part of it with that name, or null. */
    public BuildableImage getBuildableImage(String name) {
        return name.equals(this.name) ? this : null;
    }
}
