package com.evvalio.stdsds.ejb.destinationsubmit;

import java.io.Serializable;

/**
 * Fragments to insert into an image, with the encrypted key they belong to. One of
 * keyFragments, dataFragments and pinFragments is set.
 */
public class FragmentSet implements Serializable {
	/**
	 * Exactly one fragment array is expected to be set; this class itself does not check that.
	 */
	private static final long serialVersionUID = 1L;

	/** The encrypted key. */
	public byte[] key;

	/** Where to put the key into the image. */
	public KeyFragment[] keyFragments;

	/** Data to encrypt under the key and put into the image. */
	public DataFragment[] dataFragments;

	/** PIN data to encrypt under the key and put into the image. */
	public PinFragment[] pinFragments;
}
