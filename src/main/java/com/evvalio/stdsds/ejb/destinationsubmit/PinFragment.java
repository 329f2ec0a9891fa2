package com.evvalio.stdsds.ejb.destinationsubmit;

import java.io.Serializable;

/**
 * PIN data to put into an image, encrypted under the fragment set's key.
 */
public class PinFragment implements Serializable {
	/**
	 * Mirrors DataFragment field for field; start and length refer to pinData, not clearData.
	 */
	private static final long serialVersionUID = 1L;

	/** Offset in the image. */
	public int pinOffset;

	/** The PIN data. */
	public byte[] pinData;

	/** The PIN data in clear, or null when pinData is given encrypted. */
	public byte[] clearData;

	/** Start of the part of pinData to use. */
	public int start;

	/** Length of the part of pinData to use. */
	public int length;
}
