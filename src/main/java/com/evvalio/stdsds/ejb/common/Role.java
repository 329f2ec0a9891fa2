package com.evvalio.stdsds.ejb.common;

import java.io.Serializable;

/**
 * A role held by a {@link User}.
 */
public class Role implements Serializable {
	/**
	 * Kept at 1L so both ends read the same serialized form.
	 */
	private static final long serialVersionUID = 1L;

	/** The role name. */
	public String name;
}
