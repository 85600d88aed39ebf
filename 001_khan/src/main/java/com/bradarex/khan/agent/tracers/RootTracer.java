/*
 * Contract for the outermost tracer of a transaction. Beyond Tracer, it exposes request data,
 * transaction identity and grouping, end and active flags, error details, latency, a connection
 * count, depth, exclusion, and collected headers, cookies, sessions and parameters.
 * AbstractRootTracer implements everything except getTracerType and setTraceTag, which its
 * subclasses must provide.
 */
package com.bradarex.khan.agent.tracers;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface RootTracer extends Tracer{
  public long getEndTime();

  public void setEndTime(long endTime);

  public boolean isEnded();

  public void setEnded(boolean ended);

  public boolean isActive();

  public void setActive(boolean active);

  public String getUrl();

  public void setUrl(String url);

  public String getUrlPattern();

  /**
   * In AbstractRootTracer only the first non-empty pattern is kept.
   */
  public void setUrlPattern(String urlPattern);

  public String getMethod();

  public void setMethod(String method);

  public String getHost();

  public void setHost(String host);

  public String getTransactionName();

  public String getTransactionId();

  public void setTransactionId(String transactionId);

  public void setTransactionName(String transactionName);

  public String getTracerType();

  public String getThreadName();

  public long getThreadId();

  public StackTraceElement[] getErrorStack();

  public void setErrorStack(StackTraceElement[] errorStack);

  public String getErrorMessage();

  public void setErrorMessage(String errorMessage);

  public List getMessages();

  public void setMessages(List messages);

  public void addMessage(String msg);

  public void setTraceTag(String traceTag);

  public String getQueryString();

  public void setQueryString(String query);

  public void setClientIp(String clientIp);

  public String getClientIp();

  public void setUserAgent(String userAgent);

  public String getUserAgent();

  /**
   * Meant to run after the tracer has quit; latency is the elapsed root time minus duration,
   * floored at 0.
   */
  public void calculateLatency();

  public int getLatency();

  /**
   * The count can be raised and lowered from several threads; reset returns it to zero.
   */
  public int getConnectionCount();

  public void incrementConnectionCount();

  public void decrementConnectionCount();

  public void resetConnectionCount();

  public void setTransactionGroup(String transactionGroup);

  public String getTransactionGroup();

  public int getDepth();

  public void setDepth(int depth);

  public boolean isExcluded();

  public void setExcluded(boolean excluded);

  public void addValue(Integer value);

  public List getValues();

  public void addException(String exception);

  public Set getExceptions();

  public void addErrorCode(int errorCode);

  public Set getErrorCodes();

  public void addHeader(String key, String value);

  public Map getHeaders();

  public void addCookie(String key, String value);

  public Map getCookies();

  public void setSessions(Map sessions);

  public Map getSessions();

  public void addMethodParameter(Object parameter);

  public void addMethodParameters(List parameters);

  public List getMethodParameters();
}
