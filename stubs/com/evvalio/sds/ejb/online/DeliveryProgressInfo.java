// Stand-in for the maker's SDS online delivery types (not available): the progress of the delivery to one card.
package com.evvalio.sds.ejb.online;

import java.io.Serializable;
import java.util.Date;

public class DeliveryProgressInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String cardId;
	private int messageNumber;
	private int totalMessages;
	private long timeRemaining;

	public DeliveryProgressInfo(String cardId, Date started) {
		this.cardId = cardId;
	}

	public void setMessageNumber(int messageNumber) {
		this.messageNumber = messageNumber;
	}

	public void setTotalMessages(int totalMessages) {
		this.totalMessages = totalMessages;
	}

	public void setTimeRemaining(long timeRemaining) {
		this.timeRemaining = timeRemaining;
	}

	public String toString() {
		return "DeliveryProgressInfo[card " + cardId + ", " + messageNumber + " of " + totalMessages
				+ ", " + timeRemaining + " remaining]";
	}
}
