package com.bradarex.khan.monitoring.model;

/**
 * Message counts of one JMS queue.
 */
public class Messaging {
	private String name;
	private int messagesHighCount;
	private int messagesCurrentCount;

	public void setName(String name) {
		this.name = name;
	}

	public void setMessagesHighCount(int messagesHighCount) {
		this.messagesHighCount = messagesHighCount;
	}

	public void setMessagesCurrentCount(int messagesCurrentCount) {
		this.messagesCurrentCount = messagesCurrentCount;
	}

	/** Columns of Printer's header: Name, High Count, Current Count */
	public String toString() {
		return name + "," + messagesHighCount + "," + messagesCurrentCount + ",";
	}
}
