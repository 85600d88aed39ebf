/*
 * Common contract for every tracer node: start time, duration and CPU time, a parent and children
 * forming a call tree, quit on normal or exceptional exit, a component name and signature, status
 * and context path, and metric hooks.
 */
package com.bradarex.khan.agent.tracers;

import java.util.ArrayList;
import java.util.Map;

public interface Tracer {
	public long getStartTime();

	public int getDuration();

	public Tracer getParentTracer();

	public void setParentTracer(Tracer tracer);

	public ArrayList<Tracer> getChildTracers();

	public void setChildTracer(Tracer tracer);

	/**
	 * Ends timing on normal exit; DefaultTracer ignores both arguments.
	 */
	public void quit(int status, Object returnValue);

	public void quit(Throwable e);

	public String getComponentName();

	public void setComponentName(String componentName);

	public String getTracerSignature();

	public String getMethodName();

	public Map getMoreData();

	public boolean generateMetric(String metricType, String metricName);

	public boolean isMetricHolded();

	public int getStatus();

	public void setStatus(int status);

	public String getContextPath();

	public void setContextPath(String contextPath);

	public long getCpuTime();
}
