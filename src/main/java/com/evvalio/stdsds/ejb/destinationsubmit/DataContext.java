package com.evvalio.stdsds.ejb.destinationsubmit;

import java.io.Serializable;

/**
 * The data context of a submitted package: the scope and the name of the area in that scope.
 */
public class DataContext implements Serializable {
	/**
	 * A stable serialVersionUID keeps serialized contexts readable across builds.
	 */
	private static final long serialVersionUID = 1L;

	/** The scope name. */
	public String scope;

	/** The area name. */
	public String name;
}
