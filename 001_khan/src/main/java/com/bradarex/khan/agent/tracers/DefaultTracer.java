/*
 * Base tracer for one intercepted method call. The constructor records the wall-clock start and
 * the thread's CPU time, when the JVM supports and enables it, and registers the thread with
 * ActiveTransactions. quit later fills in duration and CPU time and, for a tracer without a
 * parent, removes that registration. Tracers form a tree through parent and child links, and each
 * DefaultTracer forwards status and context path to its parent, so the top tracer ends up holding
 * them. Request details, messages, exceptions, error codes, headers, cookies and method parameters
 * are collected on the instance for later reporting.
 */
package com.bradarex.khan.agent.tracers;

import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.transaction.ActiveTransactions;
import com.bradarex.khan.agent.util.StackTraceUtils;
import com.bradarex.khan.agent.util.StringUtils;
import com.bradarex.khan.agent.transaction.TransactionStore;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefaultTracer implements Tracer {

  protected Logger2 LOG = LoggerFactory2.getLogger();
  protected Tracer rootTracer;
  protected Tracer parentTracer;
  protected ArrayList childTracers;

  protected String componentName = "POJO";
  protected long startTime;
  protected int duration;
  protected long cpuTime;
  protected int status = 200;
  protected String contextPath = "";

  protected String clientIp;
  protected String userAgent;

  protected String queryString;

  protected StackTraceElement[] errorStack;
  protected String errorMessage = "";

  protected List messages = new ArrayList();
  protected Set exceptions = new HashSet();
  protected Set errorCodes = new HashSet();

  protected String interceptedClassName;
  protected String interceptedMethodName;

  protected TransactionStore transactionStore;

  protected ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
  /**
   * Nanoseconds from ThreadMXBean; stays 0 when thread CPU timing is off.
   */
  protected long cpuStartTime;

  protected Object[] methodArguments;

  protected Map headers = null;
  protected Map cookies = null;
  protected Map sessions = null;
  protected List methodParameters = new ArrayList();
  
  protected Object interceptedObject;

  public DefaultTracer(TransactionStore transactionStore, String className, String methodName, Object target, Object[] params) {
    this.interceptedClassName = className;
    this.interceptedMethodName = methodName;
    this.methodArguments = params;
  
    this.startTime = System.currentTimeMillis();
    this.interceptedObject = target;
    this.transactionStore = transactionStore;

    if (isThreadCpuTimeEnabled()) {
      // CPU time is read for the current thread, so quit must run on the same thread for cpuTime
      // to cover this call.
      cpuStartTime = threadBean.getThreadCpuTime(Thread.currentThread().getId());
    }

    // With push-no-delay the registration also carries a dotted signature: class com/x/Svc and
    // method run give com.x.Svc.run. Otherwise only thread, start time and target are registered.
    if(KhanAgent.agentConfig.isPushTransactionNoDelay()) {
    	ActiveTransactions.addTransactionWithUrl(this.transactionStore.thread_id, this.transactionStore.thread_name,
    		className.replaceAll("/", ".") + "." + methodName, getStartTime(), target);
    } else {
    	ActiveTransactions.addTransaction(this.transactionStore.thread_id, this.transactionStore.thread_name,
    		getStartTime(), target);
    }
  }

  public String getMethodName() {
    return interceptedMethodName;
  }

  public TransactionStore getTransactionStore() {
    return transactionStore;
  }

  public long getStartTime() {
    return startTime;
  }

  public int getDuration() {
    return duration;
  }

  public long getCpuTime() {
    return cpuTime;
  }

  public boolean isThreadCpuTimeEnabled() {
    return (threadBean.isThreadCpuTimeSupported() && threadBean.isThreadCpuTimeEnabled());
  }

  public String getInterceptedClassName() {
    return interceptedClassName;
  }

  public String getInterceptedMethodName() {
    return interceptedMethodName;
  }

  public void quit(int opCode, Object returnValue) {
    // Both the operation code and the return value are ignored; only timing is finalized.
    quit();
  }

  public void quit(Throwable e) {
    // Error details are stored only on tracers that have a parent; a root tracer ends without
    // recording the message or stack. The stack is taken from StackTraceUtils.getRootCause rather
    // than from e itself.
    if (getParentTracer() != null) {
      setErrorMessage(e.getMessage());
      setErrorStack(StackTraceUtils.getRootCause(e).getStackTrace());
    }

    quit();
  }

  protected void quit() {
    duration = (int) (System.currentTimeMillis() - startTime);
    if (isThreadCpuTimeEnabled()) {
      // Math.abs keeps the difference non-negative; the result is the CPU nanoseconds spent on
      // this thread since construction.
      cpuTime = Math.abs(threadBean.getThreadCpuTime(Thread.currentThread().getId()) - cpuStartTime);
    }

    // Only the tracer without a parent unregisters the thread, so nested tracers that finish first
    // leave the transaction listed as active.
    if (getParentTracer() == null) {
      ActiveTransactions.removeTransaction(transactionStore.thread_id);
    }
  }

  public String getTracerSignature() {
    String args = "()";
    // Arguments are shown in two cases only. setAutoCommit with false renders as
    // ...setAutoCommit(false), and lookup on a class whose name contains InitialContext, with
    // argument jdbc/ds, renders as ...lookup('jdbc/ds'). Every other call gets ().
    if (interceptedMethodName.equals("setAutoCommit") && methodArguments != null && methodArguments.length >= 1) {
      args = "(" + methodArguments[0] + ")";
    }
    if (interceptedClassName.contains("InitialContext") && interceptedMethodName.equals("lookup") && methodArguments != null && methodArguments.length >= 1) {
      args = "('" + methodArguments[0] + "')";
    }

    return interceptedClassName + "." + interceptedMethodName + args;
  }

  public String getComponentName() {
    return componentName;
  }

  public void setComponentName(String componentName) {
    this.componentName = componentName;
  }

  public boolean generateMetric(String metricType, String name) {
    // Returns isMetricHolded, which is false here, so the metric type and name are ignored unless
    // a subclass overrides one of them.
    return isMetricHolded();
  }

  public boolean isMetricHolded() {
    return false;
  }

  public int getStatus() {
    return status;
  }

  /**
   * @param status the http response status code.
   */
  public void setStatus(int status) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("rootTracer=" + rootTracer);
    }
    this.status = status;
    // Forwarding moves one level per call; each DefaultTracer ancestor forwards again, so the
    // status climbs the whole chain.
    if (getParentTracer() != null) {
      // Set the http status code to root tracer.
      getParentTracer().setStatus(status);
    }
  }

  public String getContextPath() {
    // A tracer with a parent always answers with its parent's value, so its own contextPath field
    // is seen only at the top of the chain.
    if (getParentTracer() != null) {
      return getParentTracer().getContextPath();
    }
    return this.contextPath;
  }

  public void setContextPath(String contextPath) {
    // Empty or null paths are dropped, so they never overwrite a path already set.
    if (StringUtils.isEmptyString(contextPath)) {
      return;
    }

    this.contextPath = contextPath;

    if (getParentTracer() != null) {
      // Set the context path to root tracer.
      getParentTracer().setContextPath(contextPath);
    }
  }

  public Tracer getParentTracer() {
    if (parentTracer == null) {
      return null;
    } else {
      return parentTracer;
    }
  }

  public void setParentTracer(Tracer tracer) {
    this.parentTracer = tracer;
  }

  public void setChildTracer(Tracer tracer) {
    // The child list is created lazily, so getChildTracers returns null for a tracer that never
    // received a child.
    if (this.childTracers == null) {
      childTracers = new ArrayList(2);
    }
    childTracers.add(tracer);
  }

  public ArrayList<Tracer> getChildTracers() {
    return childTracers;
  }

  public Map getMoreData() {
    Map data = new HashMap();

    // Builds a new map on each call, with a methodParameters entry only when at least one
    // parameter was added.
    if (methodParameters != null && methodParameters.size() > 0) {
      data.put("methodParameters", methodParameters);
    }
    return data;
  }

  public StackTraceElement[] getErrorStack() {
    return errorStack;
  }

  public void setErrorStack(StackTraceElement[] errorStack) {
    this.errorStack = errorStack;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  public List getMessages() {
    return messages;
  }

  public void setMessages(List messages) {
    this.messages = messages;
  }

  public void addMessage(String msg) {
    messages.add(msg);
  }

  public void addException(String exceptionName) {
    exceptions.add(exceptionName);
  }

  public Set getExceptions() {
    return exceptions;
  }

  public void addErrorCode(int errorCode) {
    errorCodes.add(errorCode);
  }

  public Set getErrorCodes() {
    return errorCodes;
  }

  public String getQueryString() {
    return queryString;
  }

  public void setQueryString(String queryString) {
    this.queryString = queryString;
  }

  public String getClientIp() {
    if (StringUtils.isEmptyString(clientIp)) {
      clientIp = "0.0.0.0";
    }
    return clientIp;
  }

  public void setClientIp(String clientIp) {
    this.clientIp = clientIp;
  }

  public String getUserAgent() {
    return userAgent;
  }

  public void setUserAgent(String userAgent) {
    this.userAgent = userAgent;
  }

  public void addHeader(String key, String value) {
    // The map is created on the first add, so getHeaders returns null until then.
    if (headers == null) {
      headers = new HashMap();
    }
    headers.put(key, value);
  }

  public Map getHeaders() {
    return headers;
  }

  public void addCookie(String key, String value) {
    // Created on the first add, so getCookies returns null until then.
    if (cookies == null) {
      cookies = new HashMap();
    }
    cookies.put(key, value);
  }

  public Map getCookies() {
    return cookies;
  }

  /**
   * @param sessions the sessions to set
   */
  public void setSessions(Map sessions) {
    this.sessions = sessions;
  }

  /**
   * @return the sessions
   */
  public Map getSessions() {
    return sessions;
  }

  public void addMethodParameter(Object parameter) {
    methodParameters.add(parameter);
  }

  public void addMethodParameters(List parameters) {
    // The whole list is added as one element, so methodParameters can hold nested lists.
    methodParameters.add(parameters);
  }

  public List getMethodParameters() {
    return methodParameters;
  }

  public String toString() {
    return "DefaultTracer [startTime=" + startTime + ", duration=" + duration + ", interceptedClassName=" + interceptedClassName + 
    	", interceptedMethodName=" + interceptedMethodName + ", status=" + status + ", component=" + componentName + "]";
  }
}
