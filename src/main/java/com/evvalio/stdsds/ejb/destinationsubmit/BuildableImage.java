package com.evvalio.stdsds.ejb.destinationsubmit;

import java.io.Serializable;

/**
 * Base class of the images from which card data is built.
 */
public abstract class BuildableImage implements Serializable {
	/**
	 * Fixed at 1; changing it makes streams written with 1 fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/** The image name. */
	public String name;
}
