/*
 * Command-line monitoring agent. JCommander fills the annotated fields from -name=value arguments.
 * A CLI connection is then opened just long enough to read the standalone socket-binding group.
 * After that, an MBeanCollector polls the server every interval seconds and prints one row per
 * cycle. Any failure during setup or polling ends the process with exit code -1.
 */
package com.bradarex.khan.monitoring;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.bradarex.khan.monitoring.model.Server;

/**
 * KHAN Standalone Mode Monitoring Agent
 */

@Parameters(separators = "=")
public class StandaloneMonitoring {

	/**
	 * These defaults apply when an option is omitted; the = separator means arguments take the
	 * form -port=9999.
	 */
	@Parameter(names = "-host", description = "Standalone Instance's IP Address")
	private String hostIp = "127.0.0.1";

	@Parameter(names = "-port", description = "Standalone's Management Port")
	private int port = 9999;

	@Parameter(names = "-username", description = "Username")
	private String username = "";

	@Parameter(names = "-password", description = "Password")
	private String password = "";

	@Parameter(names = "-interval", description = "check interval(second)")
	private int interval = 1;
	
	/**
	 * Created and connected in connect(); close() and getSocketBindingGroup() only work after
	 * that.
	 */
	private CLICollector cliCollector;
	
	public void connect() {
		cliCollector = new CLICollector(hostIp, port, username, password);
		cliCollector.connect();
	}
	
	public void close() {
		cliCollector.close();
	}
	
	public String getSocketBindingGroup() {
		return cliCollector.getStandaloneSocketBindingGroup();
	}
	
	public static void main(String[] args) throws Exception {
		Server server = new Server();
		StandaloneMonitoring standaloneMonitoring = new StandaloneMonitoring();
		
		// The constructor parses args into this object's annotated fields as a side effect.
		new JCommander(standaloneMonitoring, args);
		
		MBeanCollector mbeanCollector = null;
		String socketBindingGroup = null;
		
		try {
			// get cli connection
			standaloneMonitoring.connect();
			// get CLI Collection information
			socketBindingGroup = standaloneMonitoring.getSocketBindingGroup();
			// The CLI connection is closed before the JMX connection opens.
			standaloneMonitoring.close();
			
			// get management connection
			mbeanCollector = new MBeanCollector();
			mbeanCollector.connect(standaloneMonitoring.hostIp, standaloneMonitoring.port, standaloneMonitoring.username, standaloneMonitoring.password);
		} catch (Exception ex) {
			// Every setup failure, including bad credentials, is reported with this one message.
			System.out.println("Server is not running");
			System.exit(-1);
		}

		// MBean Monitoring loop
		while (true) {
			try {
				// The same Server object is refilled each cycle.
				mbeanCollector.getMBeanData(true, server, socketBindingGroup);
				Printer.printServerData(server);

				// Seconds are converted to milliseconds: interval 5 sleeps 5000 ms, and 0 polls
				// without pausing. The sleep comes after printing, so the first row appears
				// immediately.
				Thread.sleep(standaloneMonitoring.interval * 1000);
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(-1);
			}
		}
	}

}
