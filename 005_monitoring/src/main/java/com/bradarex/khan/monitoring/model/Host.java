package com.bradarex.khan.monitoring.model;

import java.util.List;

/**
 * A host of the domain and the servers configured on it.
 */
public class Host {
	private String name;
	private List<Server> serverList;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Server> getServerList() {
		return serverList;
	}

	public void setServerList(List<Server> serverList) {
		this.serverList = serverList;
	}
}
