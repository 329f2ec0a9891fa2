// Stand-in for the maker's SDS core card operations (not available): an encrypted key placed in an image.
package com.evvalio.sds.cardoperation;

import java.io.Serializable;

public class KeyFragment implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int imageOffset;
    private final byte[] keyFragment;

    public KeyFragment(int imageOffset, byte[] keyFragment) {
        this.imageOffset = imageOffset;
        this.keyFragment = keyFragment;
    }

    public int getImageOffset() {
        return imageOffset;
    }

    public byte[] getKeyFragment() {
        return keyFragment;
    }
}
