package com.evvalio.stdsds.ejb.destinationsubmit;

import com.evvalio.stdsds.ejb.common.NVData;

/**
 * A delivery package submitted to be created.
 */
public class CreateDeliveryPackage extends DeliveryPackage {
	/**
	 * A create is told from an update only by this subclass, so the type must survive
	 * serialization unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/** The group the package belongs to. */
	public String groupId;

	/** The process type (test or production; create, renew or replace). */
	public ProcessType processType;

	/** The fulfilment data; values are Strings or SecureStrings. */
	public NVData[] fulfilmentData;
}
