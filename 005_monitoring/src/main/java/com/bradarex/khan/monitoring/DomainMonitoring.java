/*
 * Command-line entry point that polls every started server in a managed domain. main fills the
 * connection fields and interval from arguments, connects a CLICollector, reads the domain
 * configuration once and closes it. It then loops forever calling getServerMBeans, which works out
 * each started server's remoting port, asks the collector for its public address, reads MBean data
 * through MBeanCollector and prints it. Host, server and started state come from that single read
 * and are not refreshed. An exception escaping a pass ends the process with status -1.
 */
package com.bradarex.khan.monitoring;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.bradarex.khan.monitoring.model.Host;
import com.bradarex.khan.monitoring.model.Server;
import com.bradarex.khan.monitoring.model.ServerGroup;

import java.io.IOException;
import java.util.List;

import org.jboss.logging.Logger;

/**
 * Arguments are written with an equals sign, e.g. -interval=60.
 */
@Parameters(separators = "=")
public class DomainMonitoring {
	private Logger logger = Logger.getLogger(getClass());
	/**
	 * Created by connect and kept after close, since the collector reopens its client on demand.
	 */
	private CLICollector cliCollector;
	// Connection Information
	@Parameter(names = "-host", description = "Domain Controller's IP Address")
	private String hostIp = "127.0.0.1";
	@Parameter(names = "-port", description = "Domain Controller's Management Port")
	private int port = 9999;
	@Parameter(names = "-username", description = "Username")
	private String username = "";
	@Parameter(names = "-password", description = "Password")
	private String password = "";
	@Parameter(names = "-interval", description = "check interval(second)")
	private int interval = 30;
	
	public DomainMonitoring () {
		
	}
	
	public void connect() {
		cliCollector = new CLICollector(hostIp, port, username, password);
		cliCollector.connect();
	}
	
	public void close() {
		cliCollector.close();
	}
	
	public void getServerConfiguration() {
		cliCollector.getServerConfiguration();
	}
	
	/**
	 * main passes the management credentials here, so the same pair is used for each server's
	 * MBean connection.
	 */
	public void getServerMBeans(String username, String password) {
		List<Host> hosts = cliCollector.getHosts();
		
		for (Host host : hosts) {
			List<Server> servers = host.getServerList();
			for (Server server : servers) {
				String socketBindings = server.getSocketBindings();
				int portOffset = server.getPortOffset();
				ServerGroup serverGroup = cliCollector.getServerGroups().get(server.getGroup());
				// A server with no binding group of its own uses its server group's binding group.
				if (socketBindings.equals("undefined")) socketBindings = serverGroup.getSocketBindingGroup(); 
				
				// The group's remoting port plus this server's offset, e.g. 4447 + 150 = 4597.
				int remotingPort = cliCollector.getPort(socketBindings, "remoting") + portOffset;
				// Get Host's IP
				String serverIp = cliCollector.getHostIp(host.getName(), server.getName());
				server.setServerIp(serverIp);
				
				// Get MBean Information
				MBeanCollector mbeanCollector = new MBeanCollector();
				// The started flag is the one read at startup, not refreshed per pass.
				if (server.isStarted()) {
					try {
						mbeanCollector.connect(serverIp, remotingPort, username, password);
						mbeanCollector.getMBeanData(false, server, socketBindings);
						Printer.printServerData(server);
					} catch (Exception e) {
						// Failures for one server are printed and the loop moves on to the next
						// server.
						e.printStackTrace();
					} finally {
						try {
							mbeanCollector.close();
						} catch (Exception e) {
						}
					}
				}
			}
		}
	}
	
	/**
	 * serverIp is only set once getServerMBeans has processed the server.
	 */
	public void dumpServerList(List<Host> hosts) {
		for (Host host : hosts) {
			List<Server> servers = host.getServerList();
			for (Server server : servers) {
				System.out.println("==== DUMP SERVER LIST ==========================================");
				System.out.println("host="+host.getName());
				System.out.println("server="+server.getName());
				System.out.println("serverGroup="+server.getGroup());
				System.out.println("socketBindings="+server.getSocketBindings());
				System.out.println("serverIp="+server.getServerIp());
				System.out.println("isRunning="+server.isStarted());
				System.out.println("----------------------------------------------");
				System.out.println("server="+server);
				System.out.println("-----------------------------");
			}
		}
	}
	
	public void printServerInfo(List<Host> hosts) {
		for (Host host : hosts) {
			List<Server> servers = host.getServerList();
			for (Server server : servers) {
				Printer.printServerData(server);
			}
		}
	}
	
	/**
	 * Reads the domain configuration once, then polls the running servers
	 * every interval seconds.
	 * @param args
	 * @throws Exception 
	 */
	public static void main(String[] args) throws Exception {
		DomainMonitoring domainMonitoring = new DomainMonitoring();
		// Parsing writes the annotated option values into domainMonitoring's fields.
		new JCommander(domainMonitoring, args);
		domainMonitoring.connect();
		//	Get Server Configuration
		domainMonitoring.getServerConfiguration();
		// Closing is allowed here because later collector queries create a new client.
		domainMonitoring.close();
	
		while (true) {
			try {
				domainMonitoring.getServerMBeans(domainMonitoring.username, domainMonitoring.password);
				// Seconds to milliseconds, e.g. 30 becomes 30000; the wait starts after the pass,
				// so passes are spaced by pass time plus interval.
				Thread.sleep(domainMonitoring.interval * 1000);
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(-1);
			}
		}
	}
}
