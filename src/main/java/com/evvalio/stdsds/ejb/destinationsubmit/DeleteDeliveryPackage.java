package com.evvalio.stdsds.ejb.destinationsubmit;

import com.evvalio.stdsds.ejb.common.DestinationId;
import com.evvalio.stdsds.ejb.common.PackageId;
import com.evvalio.stdsds.ejb.common.User;

import java.io.Serializable;

/**
 * Request to delete a delivery package; the package is looked up by its id in the scope of
 * the destination id.
 */
public class DeleteDeliveryPackage implements Serializable {
	/**
	 * Same fields as CancelDeliveryPackage; the request kind is carried only by the class, so the
	 * two stay separate types.
	 */
	private static final long serialVersionUID = 1L;

	/** The requesting user. */
	public User user;

	/** The id of the requesting client. */
	public int client;

	/** The destination of the package. */
	public DestinationId destinationId;

	/** The package to delete. */
	public PackageId packageId;

	/** The tracking number of the delete request. */
	public String deleteRequestTrackingNo;
}
