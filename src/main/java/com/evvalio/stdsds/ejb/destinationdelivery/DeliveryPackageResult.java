package com.evvalio.stdsds.ejb.destinationdelivery;

import com.evvalio.stdsds.ejb.common.NVData;
import com.evvalio.stdsds.ejb.common.PackageId;

import java.io.Serializable;
import java.util.Date;

/*******************************************************************************
 * The result of the delivery of one package, sent to the requesting system.
 * 
 */
public class DeliveryPackageResult implements Serializable
{
	/**
	 * Unlike requests, which use DestinationId, the destination here is a plain String. HostSubmit
	 * prints results by listing these public fields.
	 */
	private static final long serialVersionUID = 1L;

	/** True if the result came from a bureau. */
	public boolean bureauresult;

	/** The id of the client that submitted the package. */
	public int client;

	/** The package id (scope and id). */
	public PackageId packageId;

	/** The destination the package was delivered to. */
	public String destinationId;

	/** When the package was applied. */
	public Date dateApplied;

	/** True if the package was delivered successfully. */
	public boolean successful;

	/** The result code. */
	public int resultCode;

	/** The result message. */
	public String resultMessage;

	/** The results of the package's operations. */
	public OperationResult[] operationResults;

	/** The result data returned for the package (String values). */
	public NVData[] resultData;
}
