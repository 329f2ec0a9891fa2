package com.evvalio.stdsds.ejb.destinationsubmit;

import java.io.Serializable;

/**
 * Data to put into an image, encrypted under the fragment set's key.
 */
public class DataFragment implements Serializable {
	/**
	 * Kept at 1 for compatibility; start and length refer to data, per their docs, not to
	 * clearData.
	 */
	private static final long serialVersionUID = 1L;

	/** Offset in the image. */
	public int dataOffset;

	/** The data. */
	public byte[] data;

	/** The data in clear, or null when data is given encrypted. */
	public byte[] clearData;

	/** Start of the part of data to use. */
	public int start;

	/** Length of the part of data to use. */
	public int length;
}
