/*
 * Holds a datasource's name and three pool counts, each set separately, and prints them as
 * comma-separated text.
 */
package com.bradarex.khan.monitoring.model;

/**
 * Pool figures of one datasource.
 */
public class DataSource {
	private String name;
	private Integer activeConnectionsCurrentCount;
	private Integer numAvailable;
	private Integer currCapacity;

	public void setName(String name) {
		this.name = name;
	}

	public void setActiveConnectionsCurrentCount(Integer activeConnectionsCurrentCount) {
		this.activeConnectionsCurrentCount = activeConnectionsCurrentCount;
	}

	public void setNumAvailable(Integer numAvailable) {
		this.numAvailable = numAvailable;
	}

	public void setCurrCapacity(Integer currCapacity) {
		this.currCapacity = currCapacity;
	}

	/** Columns of Printer's header: Name, Current, Available, Capacity */
	public String toString() {
		// The trailing comma lets Server append datasources back to back with no separator; an
		// unset count prints as null.
		return name + "," + activeConnectionsCurrentCount + "," + numAvailable + "," + currCapacity + ",";
	}
}
