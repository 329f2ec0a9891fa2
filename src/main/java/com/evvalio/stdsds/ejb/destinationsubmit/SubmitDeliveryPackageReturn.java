package com.evvalio.stdsds.ejb.destinationsubmit;

import com.evvalio.stdsds.ejb.common.PackageId;
import com.evvalio.stdsds.ejb.exception.SdsException;

import java.io.Serializable;

/**
 * Reply to a submit request.
 */
public class SubmitDeliveryPackageReturn implements Serializable {
	/**
	 * Failures come back in possibleException rather than being thrown to the caller.
	 */
	private static final long serialVersionUID = 1L;

	/** The submitted package. */
	public PackageId packageId;

	/** The failure, or null. */
	public SdsException possibleException;
}
