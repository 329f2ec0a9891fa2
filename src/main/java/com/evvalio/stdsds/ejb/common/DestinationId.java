package com.evvalio.stdsds.ejb.common;

import java.io.Serializable;

/**
 * Identifies a destination by its scope and its id within that scope.
 */
public class DestinationId implements Serializable {
	/**
	 * HostSubmit builds scope and id from one "scope|id" value.
	 */
	private static final long serialVersionUID = 1L;

	/** The scope name the destination belongs to. */
	public String scope;

	/** The destination id within the scope. */
	public String id;
}
