/*
 * Reads a domain's layout and runtime state through its management API, using DMR operations
 * (read-children-names, read-children-resources, read-attribute) over one cached
 * ModelControllerClient. getServerConfiguration fills three fields in order: server groups, then
 * the port table for each socket binding group, then the hosts with their servers. The getters and
 * getPort only read these fields, so getServerConfiguration must run first. Each query gets the
 * client through getClientInstance, which creates it on first use, and close drops it so a later
 * query opens a new one. Exceptions are printed and swallowed, so callers get the default or
 * partly built value.
 */
package com.bradarex.khan.monitoring;

import com.bradarex.khan.monitoring.model.Host;
import com.bradarex.khan.monitoring.model.Server;
import com.bradarex.khan.monitoring.model.ServerGroup;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.RealmChoiceCallback;

import org.jboss.as.controller.client.ModelControllerClient;
import org.jboss.dmr.ModelNode;
import org.jboss.logging.Logger;

public class CLICollector {
	Logger logger = Logger.getLogger(getClass());
	
	private List<Host> hosts;
	private Hashtable<String, ServerGroup> serverGroups;
	/**
	 * Maps each socket binding group name to a table of binding name to port; bindings without a
	 * defined port have no entry.
	 */
	private Hashtable<String, Hashtable<String, Integer>> socketBindingGroups;
	
	/** Connection Information */
	private String hostIp = "127.0.0.1";
	private int port = 9999;
	private String username = "";
	private String password = "";
	
	/**
	 * Shared by every query method; set by getClientInstance and reset to null by close.
	 */
	private ModelControllerClient client = null;
	
	public CLICollector (String hostIp, int port, String username, String password) {
		this.hostIp = hostIp;
		this.port = port;
		this.username = username;
		this.password = password;
	}

	public Hashtable<String, ServerGroup> getServerGroups() {
		return serverGroups;
	}

	public Hashtable<String, Hashtable<String, Integer>> getSocketBindingGroups() {
		return socketBindingGroups;
	}

	public List<Host> getHosts() {
		return hosts;
	}

	/**
	 * Get Client Instance of EAP Domain Controller
	 * @return the cached client, created on first use
	 */
	public ModelControllerClient getClientInstance() {
		try {
			// If creation throws, the exception is printed and client stays null, so this returns
			// null and the caller's execute call throws inside the caller's own try block.
			if (client == null) {
				client = ModelControllerClient.Factory.create(InetAddress.getByName(hostIp), port, getCallbackHandler(username, password));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return client;
	}
	
	/**
	 * Get Callback Handler
	 * @param username
	 * @param password
	 * @return handler answering name, password and realm callbacks
	 */
	private static CallbackHandler getCallbackHandler(final String username, final String password) {
        // Authentication is answered from the captured credentials: name and password callbacks
        // get them, and a realm callback takes the default realm the server offers.
        return new CallbackHandler() {
            @Override
            public void handle(Callback[] callbacks) throws IOException,
                    UnsupportedCallbackException {
                for (Callback current : callbacks) {
                    if (current instanceof NameCallback) {
                        NameCallback ncb = (NameCallback) current;
                        ncb.setName(username);
                    } else if (current instanceof PasswordCallback) {
                        PasswordCallback pcb = (PasswordCallback) current;
                        // A new char array is built from the password for each callback.
                        pcb.setPassword(password.toCharArray());
                    } else if (current instanceof RealmCallback) {
                        RealmCallback rcb = (RealmCallback) current;
                        rcb.setText(rcb.getDefaultText());
                    } else if (current instanceof RealmChoiceCallback) {
                    	// accepted without a choice
                    } else {
                        // Any other callback type aborts authentication.
                        throw new UnsupportedCallbackException(current);
                    }
                }

            }
        };
    }
	
	/**
	 * Only creates the client; no request is sent until a query runs.
	 */
	public void connect() {
		getClientInstance();
	}
	
	public void close() {
		try {
			client.close();
			// Clearing the field lets the next query create a fresh client, which the polling loop
			// in DomainMonitoring relies on after the configuration read closes this one.
			client = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Each call replaces all three tables; with no group names returned, socketBindingGroups ends
	 * up empty.
	 */
	public void getServerConfiguration() {
		serverGroups = getServerGroup();
		List<String> socketBindingNames = getSocketBindingGroupNames();
		socketBindingGroups = new Hashtable<String, Hashtable<String, Integer>>();
		for (String name : socketBindingNames) {
			Hashtable<String, Integer> portList = getSocketBindingGroup(name);
			socketBindingGroups.put(name, portList);
		}
		
		getHostsInfo();
	}
	
	/**
	 * Get Hosts Info
	 */
	public void getHostsInfo () {
		try {
			ModelNode op = new ModelNode();
			// Set up the structure of the operation.
			op.get("operation").set("read-children-names");
			op.get("child-type").set("host");
			// An empty address targets the root of the domain model.
			op.get("address").setEmptyList();
			ModelNode response = this.getClientInstance().execute(op);
			List<ModelNode> hostList = response.get("result").asList();
			// Replaced before the loop, so if an exception occurs part way the list keeps the
			// hosts added so far.
			hosts = new LinkedList<Host>();
			for (int i=0; i<hostList.size(); i++) {
				Host host = new Host();
				host.setName(hostList.get(i).asString());
				List<Server> serverList = getServerConfig(hostList.get(i).asString());
				host.setServerList(serverList);
				hosts.add(host);
			}
			if (logger.isDebugEnabled()) logger.debug("hosts=" + hosts);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public List<Server> getServerConfig(String host) {
		List<Server> serverList = null;
		try {
		    ModelNode operation = new ModelNode();
		    operation.get("operation").set("read-children-resources");
		    operation.get("child-type").set("server-config");
            operation.get("address").setEmptyList();
            // Targets the server-config children of host=<host>.
            operation.get("address").add("host", host);
            // Runtime attributes are needed because status, read below, is one.
            operation.get("include-runtime").set(true);
            ModelNode response = this.getClientInstance().execute(operation);
            List<ModelNode> payload = response.get("result").asList();
            
            serverList = new LinkedList<Server>();
            
            for (ModelNode item : payload) {
            	// Each result entry is a property whose value holds the server-config attributes.
            	ModelNode model = item.asProperty().getValue();
            	Server server = new Server();
            	server.setName(model.get("name").asString());
            	// Only the exact string STARTED counts as started; any other status leaves it
            	// false.
            	server.setStarted(model.get("status").asString().equals("STARTED"));
            	server.setStatus(model.get("status").asString());
            	server.setGroup(model.get("group").asString());
            	// An undefined offset becomes 0 so callers can always add it to a base port, e.g.
            	// 4447 + 0 = 4447.
            	if (model.get("socket-binding-port-offset").isDefined()) {
            		server.setPortOffset(model.get("socket-binding-port-offset").asInt());
            	} else {
            		server.setPortOffset(0);
            	}
            	server.setAutoStart(model.get("auto-start").asBoolean());
            	// When no group is set here, asString yields "undefined", which DomainMonitoring
            	// replaces with the server group's binding group.
            	server.setSocketBindings(model.get("socket-binding-group").asString());
            	serverList.add(server);
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null if the request throws before the list is built; an empty list if the host has no
		// servers.
		return serverList;
	}
	
	/**
	 * ServerGroup Information.
	 * @return server groups by name
	 */
	public Hashtable<String, ServerGroup> getServerGroup() {
		// Stays null if the request fails, so getServerConfiguration may store null in
		// serverGroups.
		Hashtable<String, ServerGroup> records = null;
		try {
		    ModelNode operation = new ModelNode();
		    operation.get("operation").set("read-children-resources");
		    operation.get("child-type").set("server-group");
		    operation.get("address").setEmptyList();
		    
            ModelNode response = this.getClientInstance().execute(operation);
            List<ModelNode> payload = response.get("result").asList();
            
            records = new Hashtable<String, ServerGroup>();
            
            for (ModelNode item : payload) {
            	// Keyed by the property name, which is the server group name.
            	String name = item.asProperty().getName();
            	ModelNode model = item.asProperty().getValue();
            	ServerGroup serverGroup = new ServerGroup();
            	serverGroup.setName(name);
            	serverGroup.setProfile(model.get("profile").asString());
            	serverGroup.setSocketBindingGroup(model.get("socket-binding-group").asString());
            	
            	records.put(name, serverGroup);
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return records;
	}
	
	/**
	 * Socket Binding Group Names
	 * @return list of socket binding group names
	 */
	public List<String> getSocketBindingGroupNames() {
		// Created up front so a failed request returns an empty list and getServerConfiguration's
		// loop runs zero times.
		List<String> records = new ArrayList<String>();
		try {
		    ModelNode operation = new ModelNode();
		    operation.get("operation").set("read-children-names");
		    operation.get("child-type").set("socket-binding-group");
		    operation.get("address").setEmptyList();
		    
            ModelNode response = this.getClientInstance().execute(operation);
            List<ModelNode> payload = response.get("result").asList();
            
            for (ModelNode item : payload) {
            	records.add(item.asString());
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return records;
	}
	
	public Hashtable<String, Integer> getSocketBindingGroup(String socketBindingGroup) {
		Hashtable<String, Integer> propertyList = new Hashtable<String, Integer>();
		
		try {
		    ModelNode operation = new ModelNode();
		    operation.get("operation").set("read-children-resources");
		    operation.get("child-type").set("socket-binding");
		    operation.get("address").setEmptyList();
		    // Targets the socket-binding children of socket-binding-group=<name>.
		    operation.get("address").add("socket-binding-group", socketBindingGroup);
		    
            ModelNode response = this.getClientInstance().execute(operation);
            List<ModelNode> payload = response.get("result").asList();
            for (ModelNode item : payload) {
            	// Bindings with an undefined port are skipped, so getPort finds no entry for them.
            	if (item.asProperty().getValue().get("port").isDefined()) {
	            	// The binding's own name attribute becomes the key, e.g. remoting mapped to
	            	// its port number.
	            	propertyList.put(item.asProperty().getValue().get("name").asString(), 
	            			item.asProperty().getValue().get("port").asInt());
            	}
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return propertyList;
	}
	
	public String getHostIp(String host, String server) {
		String ip = "";
		try {
			ModelNode operation = new ModelNode();
			operation.get("operation").set("read-attribute");
			// Reads the resolved address of the interface named public on the given host's server.
			operation.get("name").set("resolved-address");
			operation.get("address").setEmptyList();
			operation.get("address").add("host", host);
			operation.get("address").add("server", server);
			operation.get("address").add("interface", "public");
			
			ModelNode response = this.getClientInstance().execute(operation);
			// resolve() evaluates any expressions in the response before the result is read; on
			// failure the empty string is returned.
			ip = response.resolve().get("result").asString();
			if (logger.isDebugEnabled()) logger.debug("ip=" + ip);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ip;
	}
	
	/**
	 * Looks up the table built by getServerConfiguration, e.g. a group whose remoting binding is
	 * 4447 gives getPort(group, "remoting") = 4447; the port offset is not applied here.
	 */
	public int getPort(String socketBindingGroup, String name) {
		Hashtable<String, Integer> ports = socketBindingGroups.get(socketBindingGroup);
		
		return ports.get(name);
	}
	
	/**
	 * Socket Binding Group in Standalone Server
	 */
	public String getStandaloneSocketBindingGroup() {
		String socketBindingGroup = "";
		try {
			ModelNode operation = new ModelNode();
			operation.get("operation").set("read-children-names");
			operation.get("child-type").set("socket-binding-group");
			operation.get("address").setEmptyList();
			
			ModelNode response = this.getClientInstance().execute(operation);
            List<ModelNode> payload = response.get("result").asList();
            
            // Takes the first name returned; an empty list makes get(0) throw, which is caught,
            // leaving the empty string.
            socketBindingGroup = payload.get(0).asString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return socketBindingGroup;
	}
}
