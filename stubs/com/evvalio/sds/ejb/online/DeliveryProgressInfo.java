// Stand-in for the maker's SDS online delivery types (not available): the progress of the delivery to one card.
package com.evvalio.sds.ejb.online;

import java.io.Serializable;
import java.util.Date;

public class DeliveryProgressInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String cardId;
	private final Date started;
	private int messageNumber;
	private int totalMessages;
	private long timeRemaining;

	public DeliveryProgressInfo(String cardId, Date started) {
		this.cardId = cardId;
		this.started = started;
	}

	public String getCardId() {
		return cardId;
	}

	public Date getStarted() {
		return started;
	}

	public int getMessageNumber() {
		return messageNumber;
	}

	public void setMessageNumber(int messageNumber) {
		this.messageNumber = messageNumber;
	}

	public int getTotalMessages() {
		return totalMessages;
	}

	public void setTotalMessages(int totalMessages) {
		this.totalMessages = totalMessages;
	}

	public long getTimeRemaining() {
		return timeRemaining;
	}

	public void setTimeRemaining(long timeRemaining) {
		this.timeRemaining = timeRemaining;
	}

	public String toString() {
		return "DeliveryProgressInfo[card " + cardId + ", " + messageNumber + " of " + totalMessages
				+ ", " + timeRemaining + " remaining]";
	}
}
