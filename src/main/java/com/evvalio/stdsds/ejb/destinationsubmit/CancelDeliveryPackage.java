package com.evvalio.stdsds.ejb.destinationsubmit;

import com.evvalio.stdsds.ejb.common.DestinationId;
import com.evvalio.stdsds.ejb.common.PackageId;
import com.evvalio.stdsds.ejb.common.User;

import java.io.Serializable;

/**
 * Request to cancel a delivery package. A destination id of "Unknown" means the package is
 * looked up by its id in the scope of the destination id.
 */
public class CancelDeliveryPackage implements Serializable {
	/**
	 * Kept at 1; a changed value makes deserialization of requests from clients built with the old
	 * value throw InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	/** The requesting user. */
	public User user;

	/** The id of the requesting client. */
	public int client;

	/** The destination of the package. */
	public DestinationId destinationId;

	/** The package to cancel. */
	public PackageId packageId;

	/** The tracking number of the cancel request. */
	public String cancelRequestTrackingNo;
}
