package com.evvalio.stdsds.ejb.destinationsubmit;

import com.evvalio.stdsds.ejb.common.NVData;
import com.evvalio.stdsds.ejb.common.PackageId;

import java.io.Serializable;
import java.util.Date;

/**
 * A delivery package as submitted by a requesting system. Submitted as such it updates a package;
 * see {@link CreateDeliveryPackage} for a new package.
 */
public class DeliveryPackage implements Serializable {
	/**
	 * Not abstract: a plain instance means update, a CreateDeliveryPackage means create. Fields
	 * added here are inherited by creates too; change the UID only if old serialized packages may
	 * be dropped.
	 */
	private static final long serialVersionUID = 1L;

	/** The package id (scope and tracking reference). */
	public PackageId packageId;

	/** The card the package is for. */
	public String cardId;

	/** The card platform. */
	public int platform;

	/** The id given by the originator, used as correlation id of notifications. */
	public String originatorId;

	/** When the package is to be installed. */
	public Date timeToInstall;

	/** When the package expires. */
	public Date dateExpired;

	/** True if the delivery of the package is forced. */
	public boolean forced;

	/** Destination-specific name/value data. */
	public NVData[] destSpecData;

	/** The card operations of the package. */
	public Operation[] operations;

	/** The plastic number of the card, for the online delivery notification. */
	public String plasticNumber;

	/** The cardholder's e-mail address, for the online delivery notification. */
	public String email;
}
