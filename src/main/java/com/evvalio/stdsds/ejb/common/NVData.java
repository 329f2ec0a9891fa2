package com.evvalio.stdsds.ejb.common;

import java.io.Serializable;

/**
 * A name/value pair. The value is usually a String; fulfilment data may also carry a
 * {@link SecureString}.
 */
public class NVData implements Serializable {
	/**
	 * HostSubmit may store Integer, Boolean, byte[] or SecureString here as well as String.
	 */
	private static final long serialVersionUID = 1L;

	/** The name of the data item. */
	public String name;

	/** The value of the data item; it must be Serializable to be sent. */
	public Object value;
}
