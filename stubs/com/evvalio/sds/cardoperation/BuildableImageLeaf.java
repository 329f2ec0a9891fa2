// Stand-in for the maker's SDS core card operations (not available): an image of plain bytes with its encrypted fragments.
package com.evvalio.sds.cardoperation;

import java.util.ArrayList;
import java.util.List;

import com.evvalio.sds.exception.InvalidArgumentException;

public class BuildableImageLeaf extends BuildableImage {
    private static final long serialVersionUID = 1L;

    private final byte[] image;
    private final List<FragmentSet> fragmentSets = new ArrayList<FragmentSet>();

    public BuildableImageLeaf(byte[] image, String name) throws InvalidArgumentException {
        super(name);
        if (image == null)
            throw new InvalidArgumentException("Image " + name + " has no data");
        this.image = image;
    }

    public void addImageFragmentSet(FragmentSet set) {
        fragmentSets.add(set);
    }

    public List<FragmentSet> getFragmentSets() {
        return fragmentSets;
    }

    public byte[] getImageData() {
        return image.clone();
    }
}
