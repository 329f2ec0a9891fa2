package com.evvalio.stdsds.ejb.common;

import java.io.Serializable;

/**
 * Identifies a delivery package by its scope and its id (tracking reference) within that scope.
 */
public class PackageId implements Serializable {
	/**
	 * HostSubmit sets the scope to the destination's scope.
	 */
	private static final long serialVersionUID = 1L;

	/** The scope name the package belongs to. */
	public String scope;

	/** The package id within the scope. */
	public String id;
}
