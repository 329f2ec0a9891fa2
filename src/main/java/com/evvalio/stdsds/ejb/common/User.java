package com.evvalio.stdsds.ejb.common;

import java.io.Serializable;

/**
 * The user on whose behalf a request is made to SDS (delivery, query, submit).
 */
public class User implements Serializable {
	/**
	 * HostSubmit sets only the name; roles stay null.
	 */
	private static final long serialVersionUID = 1L;

	/** The user name, used in trace and log messages. */
	public String name;

	/** The roles held by the user. */
	public Role[] roles;
}
