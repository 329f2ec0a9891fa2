// Stand-in for the maker's SDS online delivery types (not available): the card's response APDUs to the last card script.
package com.evvalio.sds.ejb.online;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CardScriptResult implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<byte[]> responses = new ArrayList<byte[]>();

	public CardScriptResult() {
	}

	/** Adds the card's response to the next command of the script, in order. */
	public void addResponse(byte[] response) {
		responses.add(response);
	}

	public List<byte[]> getResponses() {
		return responses;
	}
}
