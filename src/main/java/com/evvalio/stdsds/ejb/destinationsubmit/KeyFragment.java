package com.evvalio.stdsds.ejb.destinationsubmit;

import java.io.Serializable;

/**
 * An encrypted key (or part of one) to place into an image.
 */
public class KeyFragment implements Serializable {
	/**
	 * Plain holder: nothing here checks that imageOffset plus the fragment length fits the image.
	 */
	private static final long serialVersionUID = 1L;

	/** Offset in the image. */
	public int imageOffset;

	/** The (encrypted) key fragment to place at imageOffset. */
	public byte[] keyFragment;
}
