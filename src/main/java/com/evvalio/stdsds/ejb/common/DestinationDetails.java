package com.evvalio.stdsds.ejb.common;

import com.evvalio.standardinfrastructure.multiissuer.Area;

import java.io.Serializable;

/**
 * Details of one destination, as returned by the destination query.
 */
public class DestinationDetails implements Serializable {
	/**
	 * Kept at 1L so instances serialized by the other side still deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/** The destination id. */
	public String destination;

	/** The destination type. */
	public String destType;

	/** The area the destination belongs to. */
	public Area area;
}
