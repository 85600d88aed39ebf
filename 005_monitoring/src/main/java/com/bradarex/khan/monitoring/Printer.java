/*
 * Builds comma-separated rows and writes them through the logger at info level: one header row,
 * and one data row for each Server passed in. The header sizes its repeated datasource and queue
 * column groups from NumberStore counts. Those counts are set by a collection cycle, so a header
 * printed before any cycle has run has no repeated groups.
 */
package com.bradarex.khan.monitoring;

import com.bradarex.khan.monitoring.model.NumberStore;
import com.bradarex.khan.monitoring.model.Server;
import com.bradarex.khan.monitoring.util.DateFormater;
import com.bradarex.khan.monitoring.util.NumberFormater;

import java.util.Date;

import org.jboss.logging.Logger;

public class Printer {
	
	private static Logger logger = Logger.getLogger(Printer.class);
	
	public static void printServerDataLabel() {
		StringBuffer sb = new StringBuffer();
		sb.append("Time,");
		sb.append("Hostname,");
		sb.append("System CPU Load,");
		sb.append("Process CPU Load,");
		sb.append("Open FD#,");
		sb.append("Physical Memory Used%,");
		sb.append("Server Name,");
		sb.append("HTTP Port,");
		sb.append("AJP Port,");
		sb.append("Status,");
		sb.append("Heap Used%,");
		sb.append("Active Thread Count,");
		sb.append("Queue Length,");
		sb.append("Stuck Thread Count,");
		sb.append("Hogging Thread Count,");
		sb.append("Datasource #,");
		// One four-column group per datasource; for example, a count of 2 appends the group twice.
		for(int i=0; i<NumberStore.getDataSourceNumber(); i++) {
			sb.append("Name, Current, Available, Capacity, ");
		}
		sb.append("Queue #,");
		for(int i=0; i<NumberStore.getMessageQueueNumber(); i++) {
			sb.append("Name, High Count, Current Count,");
		}
		
		logger.info(sb.toString());
	}
	
	public static void printServerData(Server server) {
		StringBuffer sb = new StringBuffer();
		// The timestamp is taken when the row is printed, not when the data was collected.
		sb.append( DateFormater.format(new Date()) + ",");
		sb.append(server.getHostName() + ",");
		// The double readings go through NumberFormater. Other values are joined by string
		// concatenation, so a null prints as "null".
		sb.append( NumberFormater.format(server.getSystemCpuLoad()) + ",");
		sb.append( NumberFormater.format(server.getProcessCpuLoad()) + ",");
		sb.append(server.getOpenFDCount() + ",");
		sb.append( NumberFormater.format(server.getPhysicalMemUsedPercent()) + ",");
		sb.append(server.getName() + ",");
		sb.append(server.getHttpPort() + ",");
		sb.append(server.getAjpPort() + ",");
		sb.append(server.getStatus() + ",");
		sb.append( NumberFormater.format(server.getHeapUsedPercent()) + ",");
		sb.append(server.getActiveThreadCount() + ",");
		sb.append(server.getQueueLength() + ",");
		sb.append(server.getStuckThreadCount() + ",");
		sb.append(server.getHoggingThreadCount() + ",");
		// The datasource and queue sections come from Server's own string methods and are appended
		// here without an added separator.
		sb.append(server.getDataSourcesAsString());
		sb.append(server.getMessagesAsString());
		
		logger.info(sb.toString());
	}

	
}
