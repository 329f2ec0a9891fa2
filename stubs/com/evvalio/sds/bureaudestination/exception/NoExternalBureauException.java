// Stand-in for the maker's SDS core bureau destinations (not available): there is no external bureau to notify.
package com.evvalio.sds.bureaudestination.exception;

public class NoExternalBureauException extends Exception {
	private static final long serialVersionUID = 1L;
}
