package com.evvalio.stdsds.ejb.destinationsubmit;

import com.evvalio.stdsds.ejb.common.PackageId;
import com.evvalio.stdsds.ejb.exception.SdsException;

import java.io.Serializable;

/**
 * Reply to a delete request.
 */
public class DeleteDeliveryPackageReturn implements Serializable {
	/**
	 * Callers must check possibleException; the reply is returned, not thrown, even when the
	 * delete fails.
	 */
	private static final long serialVersionUID = 1L;

	/** The package to delete. */
	public PackageId deletedPackageId;

	/** The failure, or null when the package was deleted. */
	public SdsException possibleException;

	/** The tracking number of the delete request. */
	public String deleteRequestTrackingNo;
}
