// Stand-in for the maker's SDS core card operations (not available): encrypted data (or a PIN) placed in an image.
package com.evvalio.sds.cardoperation;

import java.io.Serializable;

public class DataFragment implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int offset;
    private final byte[] data;
    private final byte[] clearData;
    private final int start;
    private final int length;

    public DataFragment(int offset, byte[] data, byte[] clearData, int start, int length, boolean isPin) {
        this.offset = offset;
        this.data = data;
        this.clearData = clearData;
        this.start = start;
        this.length = length;
    }

    public int getOffset() {
        return offset;
    }

    public byte[] getData() {
        return data;
    }

    public byte[] getClearData() {
        return clearData;
    }

    public int getStart() {
        return start;
    }

    public int getLength() {
        return length;
    }
}
