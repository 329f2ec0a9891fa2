/*
 * Serializable holder that pairs a list of command APDUs with a package identifier; both are set
 * by the constructor and can be replaced through setters.
 */
package com.evvalio.stdsds.ejb.online;

import com.evvalio.sds.translator.apdu.CommandAPDU;

import java.io.Serializable;
import java.util.List;

public class OnlineUpdateAPDUs implements Serializable {
	private List<CommandAPDU> apdus = null;
	private String packageID = null;
	
	public OnlineUpdateAPDUs(List<CommandAPDU> apdus, String packageID) {
		// The caller's list is kept by reference, not copied, so later changes to it show through
		// getApdus.
		this.apdus = apdus;
		this.packageID = packageID;
	}

	public List<CommandAPDU> getApdus() {
		return apdus;
	}

	public void setApdus(List<CommandAPDU> apdus) {
		this.apdus = apdus;
	}

	public String getPackageID() {
		return packageID;
	}

	public void setPackageID(String packageID) {
		this.packageID = packageID;
	}
	

}
