package com.evvalio.stdsds.ejb.destinationsubmit;

import java.io.Serializable;

/**
 * Base class of the card operations of a delivery package.
 */
public abstract class Operation implements Serializable {
	/**
	 * Abstract: every package operation is a subclass such as CommandOperation or DeleteOperation.
	 */
	private static final long serialVersionUID = 1L;

	/** The operation id. */
	public String operationId;
}
