package com.evvalio.stdsds.ejb.destinationsubmit;

import com.evvalio.stdsds.ejb.common.PackageId;
import com.evvalio.stdsds.ejb.exception.SdsException;

import java.io.Serializable;

/**
 * Reply to a cancel request.
 */
public class CancelDeliveryPackageReturn implements Serializable {
	/**
	 * Failures come back in possibleException, not thrown; SdsException is serializable as an
	 * Exception subclass.
	 */
	private static final long serialVersionUID = 1L;

	/** The package to cancel. */
	public PackageId cancelledPackageId;

	/** The failure, or null when the package was cancelled. */
	public SdsException possibleException;

	/** The tracking number of the cancel request. */
	public String cancelRequestTrackingNo;
}
