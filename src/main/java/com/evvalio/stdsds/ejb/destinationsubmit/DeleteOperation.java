package com.evvalio.stdsds.ejb.destinationsubmit;

import com.evvalio.stdsds.ejb.common.NVData;

/**
 * Deletes an application from the card.
 */
public class DeleteOperation extends Operation {
	/**
	 * verify and undo are themselves Operations, so operations can nest and serialization walks
	 * them recursively.
	 */
	private static final long serialVersionUID = 1L;

	/** The application AID. */
	public String aid;

	/** Operation that verifies this one, or null. */
	public Operation verify;

	/** Operation that undoes this one, or null. */
	public Operation undo;

	/** Platform-specific name/value data. */
	public NVData[] platformSpecData;
}
