package com.evvalio.stdsds.ejb.destinationsubmit;

import com.evvalio.stdsds.ejb.common.NVData;

/**
 * Loads and installs an application on the card, then personalises it.
 */
public class AddOperation extends Operation {
	/**
	 * HostSubmit fills aid, image, platformSpecData and persoOperations; verify and undo stay
	 * null.
	 */
	private static final long serialVersionUID = 1L;

	/** The application AID. */
	public String aid;

	/** The application image. */
	public BuildableImage image;

	/** The personalisation commands ({@link CommandOperation}s). */
	public Operation[] persoOperations;

	/** Operation that verifies this one, or null. */
	public Operation verify;

	/** Operation that undoes this one, or null. */
	public Operation undo;

	/** Platform-specific name/value data. */
	public NVData[] platformSpecData;
}
