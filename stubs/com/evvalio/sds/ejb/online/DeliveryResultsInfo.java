// Stand-in for the maker's SDS online delivery types (not available): the result code (and text) of a delivery to a card.
package com.evvalio.sds.ejb.online;

import java.io.Serializable;

public class DeliveryResultsInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int resultCode;
	private final String description;

	public DeliveryResultsInfo(int resultCode) {
		this(resultCode, null);
	}

	public DeliveryResultsInfo(int resultCode, String description) {
		this.resultCode = resultCode;
		this.description = description;
	}

	public int getResultCode() {
		return resultCode;
	}

	/** @return the description, or null */
	public String getDescription() {
		return description;
	}

	public String toString() {
		return "DeliveryResultsInfo[" + resultCode + (description == null ? "" : ", " + description) + "]";
	}
}
