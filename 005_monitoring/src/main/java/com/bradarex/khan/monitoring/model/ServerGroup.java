package com.bradarex.khan.monitoring.model;

/**
 * A server group of the domain: its profile and the socket binding group its servers inherit.
 */
public class ServerGroup {
	private String name;
	private String profile;
	private String socketBindingGroup;

	public void setName(String name) {
		this.name = name;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

	public String getSocketBindingGroup() {
		return socketBindingGroup;
	}

	public void setSocketBindingGroup(String socketBindingGroup) {
		this.socketBindingGroup = socketBindingGroup;
	}
}
