/*
 * Runs the jmap tool against the process id that ProcessIdentifier reports and turns its class
 * histogram text into a HeapHistoData. runJmapHisto picks the jmap executable, launches it through
 * commons-exec and returns the captured text only when jmap exits with 0. collectHistogram splits
 * that text into lines, parses each one with HistoEntry.parseLine, and totals classes, instances
 * and bytes over every parsed row. While doing so it keeps at most 10000 rows whose byte count
 * exceeds the threshold. An empty histogram is reported as an exception.
 */
package com.bradarex.khan.agent.heap;

import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.util.StringUtils;
import com.bradarex.khan.agent.util.shell.ProcessIdentifier;
import com.bradarex.khan.agent.org.apache.commons.exec.CommandLine;
import com.bradarex.khan.agent.org.apache.commons.exec.DefaultExecutor;
import com.bradarex.khan.agent.org.apache.commons.exec.PumpStreamHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HeapHistoCollector {
	private Logger2 LOG = LoggerFactory2.getLogger();

	public String runJmapHisto(String processId, String javaHome) throws IOException {
		String jmapCommand = "jmap";
		// The java home's bin/jmap, or ../bin/jmap where the java home is a Java 8
		// JDK's jre folder, is run where it exists; otherwise jmap is looked up on the PATH.
		for (String bin : new String[] { "bin", ".." + File.separator + "bin" }) {
			File jmap = new File(new File(javaHome, bin), "jmap");
			if (jmap.isFile()) {
				jmapCommand = jmap.getPath();
				break;
			}
		}

		// Stays empty unless jmap exits with 0, and collectHistogram turns an empty result into an
		// exception.
		String result = "";

		// The pid handed to jmap is the one ProcessIdentifier reports here.
		String pid = ProcessIdentifier.getProcessId("");

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			// A version that is not a plain decimal throws NumberFormatException, which is logged
			// and rethrown by the catch below; "1.8" parses to 1.8 and "11" to 11.0.
			Double javaSpecVersion = Double.parseDouble(System.getProperty("java.specification.version"));
			String javaVendor = System.getProperty("java.vendor");
			if (javaVendor.startsWith("IBM")) {
				return "";
			}

			CommandLine commandline = new CommandLine(jmapCommand);
			// Only a specification version of exactly 1.5 gets plain -histo; every other version
			// asks for -histo:live, which counts only live objects.
			if (javaSpecVersion == 1.5) {
				commandline.addArgument("-histo");
			} else {
				commandline.addArgument("-histo:live");
			}
			commandline.addArgument(pid);
			DefaultExecutor exec = new DefaultExecutor();
			// PumpStreamHandler built with a single stream sends both stdout and stderr of jmap
			// into the same buffer.
			exec.setStreamHandler(new PumpStreamHandler(outputStream));
			int exitValue = exec.execute(commandline);
			if (exitValue == 0) {
				result = outputStream.toString();
			}
		} catch (Exception e) {
			if (LOG.isErrorEnabled()) LOG.error("Can't get jvm heap histogram", e);

			// Because e is never reassigned, this rethrow carries only the IOException types the
			// try block can throw, which matches the throws clause.
			throw e;
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Exception ex) {
				}
			}
		}

		return result;
	}

	/** 힙 히스토그램 정보를 수집한다. */
	public HeapHistoData collectHistogram(String javaHome, long accumulatedTh) throws Exception {
		HeapHistoData histoData = new HeapHistoData();

		long totalClasses = 0;
		long totalInstances = 0;
		long totalBytes = 0;

		List list = new ArrayList();

		String processId = ProcessIdentifier.getProcessId("");
		String histogram = runJmapHisto(processId, javaHome);

		// An empty string covers the IBM vendor case and a non-zero exit code alike.
		if (StringUtils.isEmptyString(histogram)) {
			throw new Exception("Can't get heap histogram");
		}

		// Splitting on LF or CRLF means Windows output leaves no '\r' on the class-name token.
		String[] lineArr = histogram.split("\\r?\\n");

		int size = 0;

		for (int i = 0; i < lineArr.length; i++) {
			HistoEntry histo = HistoEntry.parseLine(lineArr[i]);
			if (histo != null) {
				// The 10000 cap and the threshold only limit the list; the totals below still
				// count every parsed row. With a threshold of 1000000, a 500000-byte row is left
				// out of the list but still added to totalBytes.
				if (size < 10000 && histo.getBytes() > accumulatedTh) {
					list.add(histo);
					size++;
				}
			} else {
				continue;
			}

			// One per parsed row; jmap prints one row per class.
			totalClasses = totalClasses + 1;
			totalInstances = totalInstances + histo.getInstances();
			totalBytes = totalBytes + histo.getBytes();
		}

		histoData.setClasses(totalClasses);
		histoData.setInstances(totalInstances);
		histoData.setBytesTotal(totalBytes);
		histoData.setHistoList(list);

		return histoData;
	}
}
