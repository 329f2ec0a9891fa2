package com.evvalio.stdsds.ejb.destinationsubmit;

/**
 * An image made of other images, in order.
 */
public class CompositeBuildableImage extends BuildableImage {
	/**
	 * Serialization follows the images array recursively, so deep nesting deepens the stack.
	 */
	private static final long serialVersionUID = 1L;

	/** The images this one is made of. */
	public BuildableImage[] images;
}
