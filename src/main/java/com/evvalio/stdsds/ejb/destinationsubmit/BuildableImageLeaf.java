package com.evvalio.stdsds.ejb.destinationsubmit;

/**
 * An image given as bytes, with the fragment sets to insert into it.
 */
public class BuildableImageLeaf extends BuildableImage {
	/**
	 * Kept at 1 so the sender and receiver of this class stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/** The image bytes. */
	public byte[] image;

	/** The fragment sets, or null. */
	public FragmentSet[] fragmentSets;
}
