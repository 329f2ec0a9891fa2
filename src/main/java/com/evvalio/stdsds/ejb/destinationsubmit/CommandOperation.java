package com.evvalio.stdsds.ejb.destinationsubmit;

import com.evvalio.stdsds.ejb.common.NVData;

/**
 * A single card command (APDU) whose data is built from an image.
 */
public class CommandOperation extends Operation {
	/**
	 * Travels inside the Operation array of a DeliveryPackage; this UID, like those of Operation
	 * and BuildableImage, must match on both sides.
	 */
	private static final long serialVersionUID = 1L;

	/** The command type. */
	public int commandType;

	/** The command id. */
	public int commandId;

	/** APDU class byte. */
	public byte cla;

	/** APDU instruction byte. */
	public byte instruction;

	/** APDU parameter 1. */
	public byte param1;

	/** APDU parameter 2. */
	public byte param2;

	/** Expected length of the response data (Le). */
	public int lengthExpected;

	/** Length of the command data (Lc). */
	public int dataLength;

	/** The tag name of the command data. */
	public String tagname;

	/** The image the command data is built from. */
	public BuildableImage image;

	/** Platform-specific name/value data. */
	public NVData[] platformSpecData;
}
