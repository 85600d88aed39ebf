/*
 * Holds one server's configuration and runtime figures, filled through setters and read through
 * getters. Its datasources and queues are set only as whole lists and leave the object only as
 * text: a count, then each item's own toString, with nothing added between items. The items end in
 * a comma themselves, so the pieces stay separated, and a null list comes out as a count of 0.
 */
package com.bradarex.khan.monitoring.model;

import java.util.List;

/**
 * One server as the collectors see it: its configuration from CLICollector and its figures from
 * MBeanCollector, in the order Printer prints them.
 */
public class Server {
	private String name;
	private String hostName;
	private String serverIp;
	private String group;
	private String socketBindings;
	private int portOffset;
	private boolean autoStart;
	private boolean started;
	private String status;
	/**
	 * The boxed CPU loads stay null until set, unlike primitive figures such as
	 * physicalMemUsedPercent, which read 0 when never set.
	 */
	private Double systemCpuLoad;
	private Double processCpuLoad;
	/**
	 * Also boxed, so a count that was never set shows as null rather than 0.
	 */
	private Long openFDCount;
	private double physicalMemUsedPercent;
	/**
	 * The ports stay null until set, while portOffset, a primitive, starts at 0.
	 */
	private Integer httpPort;
	private Integer ajpPort;
	private double heapUsedPercent;
	private int activeThreadCount;
	/**
	 * Boxed, unlike the thread counts around it, so an unset queue length stays null.
	 */
	private Integer queueLength;
	private int stuckThreadCount;
	private int hoggingThreadCount;
	private List<DataSource> dataSources;
	private List<Messaging> messages;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getSocketBindings() {
		return socketBindings;
	}

	public void setSocketBindings(String socketBindings) {
		this.socketBindings = socketBindings;
	}

	public int getPortOffset() {
		return portOffset;
	}

	public void setPortOffset(int portOffset) {
		this.portOffset = portOffset;
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public boolean isStarted() {
		return started;
	}

	public void setStarted(boolean started) {
		this.started = started;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Double getSystemCpuLoad() {
		return systemCpuLoad;
	}

	public void setSystemCpuLoad(Double systemCpuLoad) {
		this.systemCpuLoad = systemCpuLoad;
	}

	public Double getProcessCpuLoad() {
		return processCpuLoad;
	}

	public void setProcessCpuLoad(Double processCpuLoad) {
		this.processCpuLoad = processCpuLoad;
	}

	public Long getOpenFDCount() {
		return openFDCount;
	}

	public void setOpenFDCount(Long openFDCount) {
		this.openFDCount = openFDCount;
	}

	public double getPhysicalMemUsedPercent() {
		return physicalMemUsedPercent;
	}

	public void setPhysicalMemUsedPercent(double physicalMemUsedPercent) {
		this.physicalMemUsedPercent = physicalMemUsedPercent;
	}

	public Integer getHttpPort() {
		return httpPort;
	}

	public void setHttpPort(Integer httpPort) {
		this.httpPort = httpPort;
	}

	public Integer getAjpPort() {
		return ajpPort;
	}

	public void setAjpPort(Integer ajpPort) {
		this.ajpPort = ajpPort;
	}

	public double getHeapUsedPercent() {
		return heapUsedPercent;
	}

	public void setHeapUsedPercent(double heapUsedPercent) {
		this.heapUsedPercent = heapUsedPercent;
	}

	public int getActiveThreadCount() {
		return activeThreadCount;
	}

	public void setActiveThreadCount(int activeThreadCount) {
		this.activeThreadCount = activeThreadCount;
	}

	public Integer getQueueLength() {
		return queueLength;
	}

	public void setQueueLength(Integer queueLength) {
		this.queueLength = queueLength;
	}

	public int getStuckThreadCount() {
		return stuckThreadCount;
	}

	public void setStuckThreadCount(int stuckThreadCount) {
		this.stuckThreadCount = stuckThreadCount;
	}

	public int getHoggingThreadCount() {
		return hoggingThreadCount;
	}

	public void setHoggingThreadCount(int hoggingThreadCount) {
		this.hoggingThreadCount = hoggingThreadCount;
	}

	public void setDataSources(List<DataSource> dataSources) {
		this.dataSources = dataSources;
	}

	public void setMessages(List<Messaging> messages) {
		this.messages = messages;
	}

	/** Datasource #, then Name, Current, Available, Capacity for each. */
	public String getDataSourcesAsString() {
		return asString(dataSources);
	}

	/** Queue #, then Name, High Count, Current Count for each. */
	public String getMessagesAsString() {
		return asString(messages);
	}

	/**
	 * Takes List<?> so that datasource and queue lists share one formatter, with each item printed
	 * by its own toString.
	 */
	private static String asString(List<?> items) {
		StringBuffer sb = new StringBuffer();
		// For two datasources the text starts "2," and goes on as "ds1,3,7,10,ds2,0,10,10,"; an
		// empty list gives just "0,".
		sb.append((items == null ? 0 : items.size()) + ",");
		// Skipping the loop on null keeps a missing list from throwing; the count above has
		// already printed 0.
		if (items != null) {
			for (Object item : items) {
				// StringBuffer.append(Object) uses String.valueOf, so a null element adds the text
				// null.
				sb.append(item);
			}
		}
		return sb.toString();
	}
}
