// Stand-in for the maker's SDS core card operations (not available): turns the fragment sets of an image into the SCI's fragment
// sets: each key fragment (and data fragment) is decrypted under its set's key and placed at its image offset plus the given offset.
package com.evvalio.sds.cardoperation;

import java.util.Arrays;

import com.evvalio.sds.exception.InvalidArgumentException;
import com.evvalio.securecrypto.CipherMode;
import com.evvalio.securecrypto.EncDec;
import com.evvalio.securecrypto.generickeyvalue.SCIFragOffset;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentSet;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentSetArray;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentType;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.standardinfrastructure.security.EncryptedKey;
import com.evvalio.standardinfrastructure.security.MIEncryptedKey;
import com.evvalio.standardinfrastructure.utilities.AffinaSCILocator;

public class BuildableImageHelper {

    /**
     * The SCI fragment sets of the image, with offsets moved by offset (e.g. -3 when the first 3 bytes of the image are not
     * part of the enciphered data); null when the image has no fragments.
     */
    public static SCIFragmentSetArray createSciFragmentSetArray(BuildableImageLeaf image, int offset)
            throws InvalidArgumentException {
        if (image == null)
            throw new InvalidArgumentException("No image to take the fragments of");
        SCIFragmentSetArray result = new SCIFragmentSetArray();
        for (FragmentSet set : image.getFragmentSets()) {
            for (KeyFragment fragment : set.getKeyFragments())
                result.add(fragmentSet(decrypt(fragment.getKeyFragment(), set.getKey()), fragment.getImageOffset() + offset));
            for (DataFragment fragment : set.getDataFragments()) {
                byte[] secret = fragment.getClearData();
                if (secret == null) {
                    secret = decrypt(fragment.getData(), set.getKey());
                    if (fragment.getLength() > 0) {
                        if (fragment.getStart() < 0 || fragment.getStart() + fragment.getLength() > secret.length)
                            throw new InvalidArgumentException("Data fragment at " + fragment.getStart() + " ("
                                    + fragment.getLength() + " bytes) lies outside its " + secret.length + " decrypted bytes");
                        secret = Arrays.copyOfRange(secret, fragment.getStart(), fragment.getStart() + fragment.getLength());
                    }
                }
                result.add(fragmentSet(secret, fragment.getOffset() + offset));
            }
        }
        return result.getFragmentSets().isEmpty() ? null : result;
    }

    private static SCIFragmentSet fragmentSet(byte[] secret, int offset) throws InvalidArgumentException {
        if (offset < 0)
            throw new InvalidArgumentException("Fragment offset " + offset + " lies before the data");
        return new SCIFragmentSet(new SCIKey(secret), new SCIFragOffset(offset, SCIFragmentType.WHOLE));
    }

    private static byte[] decrypt(byte[] encrypted, EncryptedKey key) throws InvalidArgumentException {
        if (encrypted == null)
            throw new InvalidArgumentException("Fragment without a value");
        if (key == null || key.getKeyValue() == null)
            throw new InvalidArgumentException("Fragment set without a key");
        try {
            return AffinaSCILocator.locate().cipherImage(encrypted, EncDec.decrypt,
                    new MIEncryptedKey("fragment set key", null, key.getKeyValue()), CipherMode.ECB, null);
        } catch (Exception e) {
            throw new InvalidArgumentException("Cannot decrypt a fragment: " + e);
        }
    }
}
