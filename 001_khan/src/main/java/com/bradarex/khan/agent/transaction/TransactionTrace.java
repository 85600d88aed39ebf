/*
 * Turns a RootTracer into a JSON-ready trace. The constructor copies the root's request fields
 * into a flat map and builds a TraceNode tree from the tracer tree. It then walks that tree once
 * with processChildren, which merges duplicate query and URL details, folds HttpURLConnection
 * response data, fixes RestTemplate status codes, adds named method parameters and lowers the
 * connection count. Only after that walk may checkConnectionLeak run, because it reads the lowered
 * count. emitTraceEntries is a separate walk that feeds SQL and HTTP entries to a
 * TraceDataCollector, and writeJSONString writes the map and the tree as a two-element array.
 */
package com.bradarex.khan.agent.transaction;

import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.protocol.AlertSender;
import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.logging.trace.HttpTraceEntry;
import com.bradarex.khan.agent.logging.trace.SqlTraceEntry;
import com.bradarex.khan.agent.logging.trace.TraceDataCollector;
import com.bradarex.khan.agent.stats.StackTraceReport;
import com.bradarex.khan.agent.tracers.db.BoundedStringList;
import com.bradarex.khan.agent.util.NumberUtils;
import com.bradarex.khan.agent.util.StringUtils;
import com.bradarex.khan.agent.org.json.simple.JSONArray;
import com.bradarex.khan.agent.org.json.simple.JSONStreamAware;
import com.bradarex.khan.agent.tracers.Tracer;
import com.bradarex.khan.agent.tracers.RootTracer;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <pre>
 * 1개의 Transaction에 대한 Trace Data 정보를 가지고 있는 객체
 * Transaction 종료후 하나의 Tx에 대한 TraceData JSON 전송 포인트
 * </pre>
 */
public class TransactionTrace implements JSONStreamAware {
	private Logger2 LOG = LoggerFactory2.getLogger();

	/**
	 * Root fields under short keys such as s_time and t_id; populateTraceData fills it and it
	 * becomes the first element of the JSON array.
	 */
	private final Map traceData = new HashMap(5);

	private final RootTracer rootTracer;
	/**
	 * Root of the copied tree; it stays null when the constructor gets a null tracer.
	 */
	private TraceNode rootNode;

	/**
	 * checkConnectionLeak sets this to the count it finds; it is not written to JSON.
	 */
	private int connectionLeakCount = 0;

	/**
	 * Scratch value that processChildren and markRestTemplateStatus share while one RestTemplate
	 * node is handled; it starts as Integer 0.
	 */
	private Object restTemplateStatus = 0;

	public TransactionTrace(RootTracer rootTracer, boolean leakCheck) {
		this.rootTracer = rootTracer;
		// With no root tracer nothing is populated: traceData stays empty and rootNode null, so
		// the JSON is an empty map followed by null.
		if (this.rootTracer == null) {
			return;
		}

		// Must run before checkConnectionLeak, because processChildren inside it lowers the root's
		// connection count for JDBC calls under getConnection nodes.
		populateTraceData();
		if (leakCheck) {
			if (KhanAgent.agentConfig.isConnLeakWarning()) {
				checkConnectionLeak();
			}
		}
	}

	public TraceNode getRootNode() {
		return rootNode;
	}

	public void checkConnectionLeak() {
		// A positive count left after processChildren is treated as a leak: an alert carries the
		// url, type and transaction id, the count is kept, and the root gets a trace tag.
		if (rootTracer.getConnectionCount() > 0) {
			Map data = new HashMap();
			data.put("url", rootTracer.getUrl());
			data.put("type", "DB Connection Leak");
			data.put("tid", rootTracer.getTransactionId());

			AlertSender.sendAlert(110, data);

			connectionLeakCount = rootTracer.getConnectionCount();
			rootTracer.setTraceTag("Database Connection Leak Detected.");
		}

		// The reset runs whether or not an alert was sent.
		rootTracer.resetConnectionCount();
	}

	public boolean isFinished() {
		// Returns exactly what rootTracer.isActive() reports;
		// TransactionTraceStore.drainFinishedTraces keeps only traces for which this is true.
		return rootTracer.isActive();
	}

	public void populateTraceData() {
		// Each getter is called once here, so scalar values such as r_time are fixed as they stand
		// at construction.
		traceData.put("s_time", rootTracer.getStartTime());
		traceData.put("t_id", rootTracer.getTransactionId());
		traceData.put("p_id", rootTracer.getTransactionGroup());
		traceData.put("c_sq", rootTracer.getDepth());
		traceData.put("t_name", rootTracer.getUrl());
		traceData.put("t_pattern", rootTracer.getUrlPattern());
		traceData.put("r_time", rootTracer.getDuration());
		traceData.put("latency", rootTracer.getLatency());
		traceData.put("th_name", rootTracer.getThreadName());
		traceData.put("th_id", rootTracer.getThreadId());
		traceData.put("context", rootTracer.getContextPath());
		traceData.put("query", rootTracer.getQueryString());
		traceData.put("clientIp", rootTracer.getClientIp());
		traceData.put("userAgent", rootTracer.getUserAgent());
		traceData.put("host", rootTracer.getHost());
		traceData.put("method", rootTracer.getMethod());
		traceData.put("status", rootTracer.getStatus());
		traceData.put("errmsg", rootTracer.getErrorMessage());
		traceData.put("error", new StackTraceReport(rootTracer.getErrorStack()));
		traceData.put("warn", rootTracer.getMessages());
		traceData.put("headers", rootTracer.getHeaders());
		traceData.put("cookies", rootTracer.getCookies());
		traceData.put("sessions", rootTracer.getSessions());
		traceData.put("methodParameters", rootTracer.getMethodParameters());

		// trace node tree structure data
		rootNode = createTraceNode(rootTracer);
		// The root has no parent, so the checks in processChildren that look at the grandparent
		// are false on the first level.
		processChildren(null, rootNode);
	}

	/**
	 * 해당 drain data object 의 데이터를 json 형태로 출력한다.
	 */
	public void logJsonData() {
		StringWriter sw = new StringWriter();

		try {
			// JSON String
			this.writeJSONString(sw);
		} catch (IOException e) {
			if (LOG.isErrorEnabled()) {
				LOG.error("printJSONData", e);
			}
		}

		// The JSON is built even when debug logging is off, because only the output is gated;
		// after an IOException, whatever was already written is still logged.
		if (LOG.isDebugEnabled()) {
			LOG.debug("[TransactionTrace] JSONData===>\n" + sw.toString());
		}

	}

	public int getDuration() {
		return rootTracer.getDuration();
	}

	/**
	 * Transaction 의 rootTracer 부터 TraceNode를 생성한다.
	 * 
	 * @param tracer
	 * @return
	 */
	public TraceNode createTraceNode(Tracer tracer) {
		Map data = tracer.getMoreData();
		TraceNode node = new TraceNode(tracer.getStartTime(), tracer.getTracerSignature(), tracer.getComponentName(), tracer.getDuration(),
				tracer.getCpuTime(), data);

		// childDuration sums only the children kept on the node, so skipped next-close() entries
		// count toward this node's exclusive time.
		int childDuration = 0;
		if (tracer.getChildTracers() != null) {
			// A tracer with no child list leaves children null, and its exclusive time then equals
			// its duration.
			node.children = new ArrayList(tracer.getChildTracers().size());

			TraceNode before = null;
			for (Tracer childTracer : tracer.getChildTracers()) {
				TraceNode childNode = createTraceNode(childTracer);

				// Only the first of a run of consecutive next-close() children is kept, and before
				// moves only on kept nodes, so a run of three keeps one. Example: a parent of 100
				// with children 30, next-close 5 and next-close 5 keeps 30 and 5, so childDuration
				// is 35 and exclusive time is 65.
				if (childNode.itemName.endsWith("next-close()") && before != null && before.itemName.endsWith("next-close()")) {
					// next() 를 반복적으로 호출할 경우 next-close() 가 연달아 나오는데 이를 건너뛰어준다.
				} else {
					node.children.add(childNode);
					childDuration += childTracer.getDuration();
					before = childNode;
				}
			}
		}
		node.setExclusiveTime(tracer.getDuration() - childDuration);
		return node;
	}

	/**
	 * Depth-first walk that hands tdc a SqlTraceEntry for each JDBC node carrying query, or else
	 * mquery, and an HttpTraceEntry for each HTTP node; the parent argument is not read.
	 */
	public void emitTraceEntries(TraceDataCollector tdc, TraceNode parent, TraceNode child) {
		// Exceptions are caught per call, so a failure at one node stops only that node's own
		// subtree and the caller's loop goes on to the next sibling.
		try {
			List children = child.children;

			if (child.component.equals("JDBC")) {
				if (child.details != null) {
					if (child.details.get("query") != null) {
						SqlTraceEntry sqlTrace = new SqlTraceEntry();
						sqlTrace.setStartTime(Long.valueOf(child.startTime));
						// The null check above makes this the query text; query takes precedence
						// over mquery when both are set.
						sqlTrace.setQuery(child.details.get("query") + "");

						BoundedStringList params = (BoundedStringList) child.details.get("params");
						if (params != null) {
							sqlTrace.setParams(params);
						}

						tdc.addSqlTrace(sqlTrace);
					} else if (child.details.get("mquery") != null) {
						SqlTraceEntry mTrace = new SqlTraceEntry();
						mTrace.setStartTime(Long.valueOf(child.startTime));
						mTrace.setQuery(child.details.get("mquery") + "");

						// extract insert, saveAll params
						BoundedStringList params = (BoundedStringList) child.details.get("params");
						if (params != null) {
							mTrace.setParams(params);
						}
						tdc.addSqlTrace(mTrace);
					}
				}
			} else if (child.component.equals("HTTP")) {
				HttpTraceEntry httpTrace = new HttpTraceEntry();
				httpTrace.setStartTime(child.startTime);
				// String concatenation turns a missing detail, m or q into the text "null"; a
				// missing details map throws and lands in the catch.
				httpTrace.setUrl(child.details.get("detail") + "");
				httpTrace.setMethod(child.details.get("m") + "");
				httpTrace.setStatusCode(NumberUtils.toLong(child.details.get("c")));
				httpTrace.setQuery(child.details.get("q") + "");
				tdc.addHttpTrace(httpTrace);
			}

			if (children != null && children.size() > 0) {
				for (int i = 0; i < children.size(); i++) {
					TraceNode sub = (TraceNode) children.get(i);
					emitTraceEntries(tdc, child, sub);
				}
			}
		} catch (Exception e) {
			LOG.error("Can't print transaction trace data", e);
		}
	}

	/**
	 * Pre-order walk from the root. For each child sub of child, it applies the component rules
	 * below, comparing sub with both child and parent (sub's grandparent), then recurses with
	 * child as the new parent. It changes both the tree and rootTracer, and populateTraceData
	 * calls it once, after createTraceNode.
	 */
	public void processChildren(TraceNode parent, TraceNode child) {
		List children = child.children;
		if (children == null || children.size() <= 0) {
			return;
		}

		for (int i = 0; i < children.size(); i++) {
			TraceNode sub = (TraceNode) children.get(i);

			if (sub.component.equals("JDBC")) {
				// A JDBC node directly under, or two levels under, a node whose name contains
				// .getConnection() lowers the count once per match, so one node can lower it
				// twice.
				if (itemNameContains(".getConnection()", child, sub)) {
					rootTracer.decrementConnectionCount();
				}

				if (itemNameContains(".getConnection()", parent, sub)) {
					rootTracer.decrementConnectionCount();
				}

				// A query repeated on the node above, or on the one above that, is dropped by
				// clearing that node's whole details map, which leaves the query on the deepest
				// node.
				if (detailsEqual("query", child, sub)) {
					child.details.clear();
				}

				if (detailsEqual("query", parent, sub)) {
					parent.details.clear();
				}
			} else if (sub.component.equals("HTTP")) {
				// The HttpURLConnection.getResponseCode() node takes detail, c and m from its
				// children, adds their duration and drops them. Clearing the same list this loop
				// is indexing ends the loop after this sub, though the recursion below still
				// visits sub.
				if ("java/net/HttpURLConnection.getResponseCode()".equals(child.itemName)) {
					Map detailAggregates = aggregateDetails(children);
					if (detailAggregates != null) {
						Map parentDetails = (Map) detailAggregates.get("details");
						int duration = (Integer) detailAggregates.get("duration");

						child.details.put("detail", parentDetails.get("detail"));
						child.details.put("c", parentDetails.get("c"));
						child.details.put("m", parentDetails.get("m"));
						child.duration = child.duration + duration;

						// clear children
						child.children.clear();
					}
				}

				// For a RestTemplate.execute() node, a child HTTP status c below 200 is replaced
				// by the last c found on a RestTemplate HTTP node without detail in the subtree.
				// Example: sub c of -1 with a descendant c of 404 gives 404; with no such
				// descendant, the original value is written back.
				if ("org/springframework/web/client/RestTemplate.execute()".equals(child.itemName)) { // restTemplate
					if (sub.details != null && sub.details.get("detail") != null) {
						if (((Integer) sub.details.get("c")) < 200) {
							restTemplateStatus = sub.details.get("c");

							markRestTemplateStatus(child);
							sub.details.put("c", restTemplateStatus);
						}
					}
				}

				// For HTTP nodes, detailsEqual compares item name plus detail, so the parent's
				// details are cleared only when both the name and the URL match.
				if (detailsEqual("detail", child, sub)) {
					child.details.clear();
				}

				Map details = sub.details;
				if (details != null) {
					// A ts at or above zero stretches the duration out to that time. Example:
					// startTime 1000, ts 1250 and duration 10 give 260.
					Long futureFinishTime = (Long) details.get("ts");
					if ((futureFinishTime != null) && (futureFinishTime > -1)) {
						sub.duration = sub.duration + (int) (futureFinishTime - sub.startTime);
					}
				}

			} else if (sub.component.equals("POJO")) { // Add method parameter internal log
				if (sub.details != null) {
					List newMethodParameters = new ArrayList();

					List methodParameters = (List) sub.details.get("methodParameters");
					if ((methodParameters != null) && (methodParameters.size() > 0)) {

						// The keys are Patterns matched anywhere in the item name with find();
						// each value lists parameter names by position.
						Map methodParameterNames = KhanAgent.agentConfig.getPatternValues();
						if ((methodParameterNames != null) && (sub.itemName != null)) {
							String methodName = sub.itemName;
							if (methodName.contains("()")) { // method invocation,(not attribute)
								methodName = methodName.substring(0, methodName.lastIndexOf("()")); // remove append
																									// parenthesis
							}

							Iterator it = methodParameterNames.keySet().iterator();
							while (it.hasNext()) {
								Pattern pattern = (Pattern) it.next();
								Matcher matcher = pattern.matcher(sub.itemName);

								// Every pattern that matches adds its own entries, so two matching
								// patterns can add the same parameter twice.
								if (matcher.find()) { // located classes matched config classes
									List methodAndParams = (List) methodParameterNames.get(pattern);

									int methodAndParamsSize = methodAndParams.size();
									int methodParametersSize = methodParameters.size();
									// Only positions that have both a value and a non-empty name
									// are added, as name=value on rootTracer. Example: names [id,
									// "", mode] with values [7, x] add only id=7.
									for (int j = 0; j < methodParametersSize; j++) { // parameter iterate
										if ((j + 1) <= methodAndParamsSize) {
											String parameterName = (String) methodAndParams.get(j);
											if (!StringUtils.isEmptyString(parameterName)) {
												rootTracer.addMethodParameter(parameterName + "=" + methodParameters.get(j));
											}
										}
									}
								}
							}
						}
					}
				}

			}
			processChildren(child, sub);
		}
	}

	/**
	 * Returns null when no child has all of detail, c and m. Otherwise details is the map of the
	 * last such child, not a copy, and duration sums every child that has a details map. Example:
	 * A with all three and duration 20, B with an empty map and 5, and C with no map and 7 give
	 * A's map and 25.
	 */
	private Map aggregateDetails(List children) {
		Map aggregated = null;
		int detailedChildDuration = 0;
		for (Object aChildren : children) {
			TraceNode cNode = (TraceNode) aChildren;
			Map cdetails = cNode.details;

			if (cdetails != null) {
				Object detail = cdetails.get("detail");
				Object code = cdetails.get("c");
				Object method = cdetails.get("m");

				if (detail != null && code != null && method != null) {
					aggregated = new HashMap();
					aggregated.put("details", cdetails);
				}

				detailedChildDuration += cNode.duration;
			}
		}

		if (aggregated != null) {
			aggregated.put("duration", detailedChildDuration);
		}
		return aggregated;
	}

	/**
	 * Depth-first search of the subtree: each HTTP node that has c but no detail and has
	 * RestTemplate in its name overwrites restTemplateStatus, so the last one in walk order wins.
	 */
	public void markRestTemplateStatus(TraceNode child) {
		List children = child.children;
		if (children == null || children.size() <= 0) {
			return;
		}
		for (int i = 0; i < children.size(); i++) {
			TraceNode sub = (TraceNode) children.get(i);

			if (sub.component.equals("HTTP") && sub.details != null && sub.details.get("detail") == null && sub.details.get("c") != null) {
				if (sub.itemName.contains("RestTemplate")) {
					restTemplateStatus = sub.details.get("c");
				}
			}

			markRestTemplateStatus(sub);
		}
	}

	/**
	 * Only child's name is searched for compareTarget; sub merely has to have a non-null name.
	 */
	private boolean itemNameContains(String compareTarget, TraceNode child, TraceNode sub) {
		if (child == null || sub == null) {
			return false;
		}

		String childItemName = child.itemName;
		String subItemName = sub.itemName;

		if (childItemName != null && subItemName != null) {
			if (childItemName.contains(compareTarget)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * For HTTP nodes the item names are prefixed to both values, and concatenation turns a missing
	 * value into "null", so two same-named HTTP nodes that both lack the key count as equal. For
	 * other components, a missing value on either side gives false.
	 */
	private boolean detailsEqual(String key, TraceNode child, TraceNode sub) {
		if (child == null || sub == null) {
			return false;
		}

		Map childDetails = child.details;
		Map subDetails = sub.details;

		if (childDetails != null && subDetails != null) {
			String childDetailValue = (String) childDetails.get(key);
			String subDetailValue = (String) subDetails.get(key);

			if ("HTTP".equals(sub.component)) {
				childDetailValue = child.itemName + childDetailValue;
				subDetailValue = sub.itemName + subDetailValue;
			}

			if (childDetailValue != null && subDetailValue != null) {
				if (childDetailValue.equals(subDetailValue)) {
					return true;
				}
			}

		}

		return false;
	}

	@Override
	public void writeJSONString(Writer out) throws IOException {
		// A two-element array: the flat map, then the tree, with each TraceNode writing itself and
		// its children nested inside.
		JSONArray.writeJSONString(Arrays.asList(traceData, rootNode), out);
	}

	@Override
	public String toString() {
		return rootNode.toString();
	}

	/**
	 * Drops the whole tree below the root; the root is still written, with null children.
	 */
	public void clearChildren() {
		if (rootNode != null) {
			rootNode.children = null;
		}
	}

	/**
	 * Node of the transaction trace tree, written as a JSON array
	 */
	static class TraceNode implements JSONStreamAware {
		private final long startTime;
		private final String itemName;
		private final String component;
		/**
		 * Not final, because processChildren adds folded HTTP child time and future finish time to
		 * it.
		 */
		private int duration;
		private final float cpuTime;
		private final Map details; // for various details ex)query,url,method-parameter
		/**
		 * Duration minus the durations of the kept children, set by createTraceNode.
		 */
		private int exclusiveTime;
		/**
		 * Null when the tracer had no child list; the JSON then holds null in that position.
		 */
		private List children;

		public TraceNode(long startTime, String itemName, String component, int duration, long cpuTime, Map details) {
			this.startTime = startTime;
			this.itemName = itemName;
			this.component = component;
			this.duration = duration;

			// Divides cpuTime by one million and rounds half-up to two decimals: 1234567 gives
			// 1.23.
			this.cpuTime = new BigDecimal(cpuTime / 1E06F).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
			this.details = details;
		}

		public void setExclusiveTime(int exclusiveTime) {
			this.exclusiveTime = exclusiveTime;
		}

		@Override
		public void writeJSONString(Writer out) throws IOException {
			// The output carries no names, so this fixed order of eight values is the only thing
			// that identifies each field.
			JSONArray.writeJSONString(Arrays.asList(startTime, itemName, component, duration, exclusiveTime, cpuTime, details, children), out);
		}

		public void setChildren(List children) {
			this.children = children;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("\n[startTime=").append(this.startTime);
			sb.append(",itemName=").append(this.itemName);
			sb.append(",component=").append(this.component);
			sb.append(",duration=").append(this.duration);
			sb.append(",exclusive=").append(this.exclusiveTime);
			sb.append(",cpuTime=").append(this.cpuTime);
			sb.append(",details=").append(this.details);
			sb.append(",\n\tchildren=\n").append(this.children);
			sb.append("]\n");
			return sb.toString();
		}
	}
}
