package com.evvalio.stdsds.ejb.destinationsubmit;

import com.evvalio.stdsds.ejb.common.DestinationId;
import com.evvalio.stdsds.ejb.common.User;

import java.io.Serializable;

/**
 * Request to submit a delivery package to a destination: a {@link CreateDeliveryPackage} creates
 * a new package, a plain {@link DeliveryPackage} updates one.
 */
public class SubmitDeliveryPackage implements Serializable {
	/**
	 * This class does not enforce the positive client id; InvalidClientIdException is the failure
	 * defined for a non-positive one.
	 */
	private static final long serialVersionUID = 1L;

	/** The submitting user. */
	public User user;

	/** The id of the submitting client (a positive integer). */
	public int client;

	/** The destination the package is submitted to. */
	public DestinationId destinationId;

	/** The scope and area the package belongs to. */
	public DataContext dataContext;

	/** The package. */
	public DeliveryPackage deliveryPackage;
}
