// Stand-in for the maker's SDS core card operations (not available): an image made of other images, in order.
package com.evvalio.sds.cardoperation;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import com.evvalio.sds.exception.InvalidArgumentException;

public class CompositeBuildableImage extends BuildableImage {
    private static final long serialVersionUID = 1L;

    private final List<BuildableImage> images = new ArrayList<BuildableImage>();

    public CompositeBuildableImage(BuildableImage first, String name) throws InvalidArgumentException {
        super(name);
        if (first == null)
            throw new InvalidArgumentException("Composite image " + name + " needs a first image");
        images.add(first);
    }

    public void addBuildableImage(BuildableImage image) {
        images.add(image);
    }

    public byte[] getImageData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (BuildableImage image : images)
            out.writeBytes(image.getImageData());
        return out.toByteArray();
    }

    public BuildableImage getBuildableImage(String name) {
        if (name.equals(getName()))
            return this;
        for (BuildableImage image : images) {
            BuildableImage found = image.getBuildableImage(name);
            if (found != null)
                return found;
        }
        return null;
    }
}
