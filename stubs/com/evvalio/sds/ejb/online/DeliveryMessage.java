// Stand-in for the maker's SDS online delivery types (not available): a card script (command APDUs for the terminal to send) or the final results of a delivery.
package com.evvalio.sds.ejb.online;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DeliveryMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<byte[]> commands = new ArrayList<byte[]>();
	private final DeliveryResultsInfo resultsInfo;
	private DeliveryProgressInfo progressInfo;

	/** A card script; add its commands with addCommand. */
	public DeliveryMessage() {
		this.resultsInfo = null;
	}

	/** The final message of a delivery. */
	public DeliveryMessage(DeliveryResultsInfo resultsInfo) {
		this.resultsInfo = resultsInfo;
	}

	public void addCommand(byte[] command) {
		commands.add(command);
	}

	/** @return the command APDUs, in the order the terminal sends them */
	public List<byte[]> getCommands() {
		return commands;
	}

	/** @return the results of the delivery if this is the final message, else null */
	public DeliveryResultsInfo getResultsInfo() {
		return resultsInfo;
	}

	public boolean isFinal() {
		return resultsInfo != null;
	}

	public void setProgressInfo(DeliveryProgressInfo progressInfo) {
		this.progressInfo = progressInfo;
	}

	/** @return the progress of the delivery, if requested, else null */
	public DeliveryProgressInfo getProgressInfo() {
		return progressInfo;
	}

	public String toString() {
		return isFinal() ? "DeliveryMessage[final, " + resultsInfo + "]"
				: "DeliveryMessage[" + commands.size() + " commands]";
	}
}
