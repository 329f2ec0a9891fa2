package com.evvalio.stdsds.ejb.destinationsubmit;

import java.io.Serializable;

/**
 * The process type of a created package.
 */
public class ProcessType implements Serializable {
	/**
	 * Plain bytes, not enums: nothing here rejects values outside the documented codes.
	 */
	private static final long serialVersionUID = 1L;

	/** 0 = Test, 1 = Production. */
	public byte category;

	/** 0 = CreateRequest, 1 = RenewRequest, 2 = ReplaceRequest. */
	public byte requestType;
}
