package com.bradarex.khan.monitoring.model;

/**
 * How many datasources and queues the collectors last found; Printer's header has as many column
 * groups.
 */
public class NumberStore {
	private static int dataSourceNumber;
	private static int messageQueueNumber;

	public static int getDataSourceNumber() {
		return dataSourceNumber;
	}

	public static void setDataSourceNumber(int dataSourceNumber) {
		NumberStore.dataSourceNumber = dataSourceNumber;
	}

	public static int getMessageQueueNumber() {
		return messageQueueNumber;
	}

	public static void setMessageQueueNumber(int messageQueueNumber) {
		NumberStore.messageQueueNumber = messageQueueNumber;
	}
}
