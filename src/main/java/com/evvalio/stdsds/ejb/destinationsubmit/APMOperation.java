package com.evvalio.stdsds.ejb.destinationsubmit;

import com.evvalio.stdsds.ejb.common.NVData;

/**
 * Loads an application through an application provider module (DLL), with recovery commands.
 */
public class APMOperation extends Operation {
	/**
	 * Unlike AddOperation, the follow-up commands sit in recoveryOperations and the module is
	 * named by dllName.
	 */
	private static final long serialVersionUID = 1L;

	/** The application AID. */
	public String aid;

	/** The application image. */
	public BuildableImage image;

	/** The recovery commands ({@link CommandOperation}s). */
	public Operation[] recoveryOperations;

	/** Operation that verifies this one, or null. */
	public Operation verify;

	/** Operation that undoes this one, or null. */
	public Operation undo;

	/** The name of the application provider module. */
	public String dllName;

	/** Platform-specific name/value data. */
	public NVData[] platformSpecData;
}
