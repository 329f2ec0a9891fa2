package com.evvalio.stdsds.ejb.common;

import java.io.Serializable;
import java.util.Date;

/**
 * A package staged at a destination and waiting for delivery, as returned by the
 * destination query.
 */
public class StagedPackage implements Serializable {
	/**
	 * Kept at 1L; changing it stops staged packages serialized by the other side from being read.
	 */
	private static final long serialVersionUID = 1L;

	/** The package id (scope and id). */
	public PackageId packageId;

	/** When the package was produced. */
	public Date dateProduced;

	/** When the package expires. */
	public Date dateExpired;

	/** True if the delivery of the package is forced. */
	public boolean forced;

	/** When the package is to be installed. */
	public Date timeToInstall;

	/** True if the package has been partially delivered. */
	public boolean state;

	/** The URL the package is delivered from. */
	public String deliveryUrl;
}
