// Stand-in for the maker's SDS core card operations (not available): the fragments of an image that are encrypted under one key.
package com.evvalio.sds.cardoperation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.evvalio.standardinfrastructure.security.EncryptedKey;

public class FragmentSet implements Serializable {
    private static final long serialVersionUID = 1L;

    private final EncryptedKey key;
    private final List<KeyFragment> keyFragments = new ArrayList<KeyFragment>();
    private final List<DataFragment> dataFragments = new ArrayList<DataFragment>();

    public FragmentSet(EncryptedKey key) {
        this.key = key;
    }

    public void addKeyFragment(KeyFragment fragment) {
        keyFragments.add(fragment);
    }

    public void addDataFragment(DataFragment fragment) {
        dataFragments.add(fragment);
    }

    public EncryptedKey getKey() {
        return key;
    }

    public List<KeyFragment> getKeyFragments() {
        return keyFragments;
    }

    public List<DataFragment> getDataFragments() {
        return dataFragments;
    }
}
