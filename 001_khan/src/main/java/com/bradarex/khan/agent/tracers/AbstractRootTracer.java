/*
 * Holds the per-transaction state of the outermost tracer: request data such as URL, method, host
 * and pattern, the transaction name, id and group, end and active flags, a depth, a connection
 * counter and a list of integer values. Timing, CPU time, errors and parent links are inherited
 * from DefaultTracer. A second clock, rootStartTime, is read right after the parent constructor
 * returns. Once quit has set duration, calculateLatency compares that clock with duration to get
 * the time spent outside the traced call. Subclasses supply only the tracer type.
 */
package com.bradarex.khan.agent.tracers;

import com.bradarex.khan.agent.util.StringUtils;
import com.bradarex.khan.agent.transaction.TransactionStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractRootTracer extends DefaultTracer implements RootTracer {
  protected boolean active = true;
  protected String urlPattern;
  protected String url;
  protected String method;
  protected String host;
  protected String transactionName;
  protected String transactionId;
  protected String transactionGroup;
  protected int depth = 0;
  protected long endTime = 0;
  /**
   * Set in the constructor after super has already set startTime, so it is never earlier than
   * startTime.
   */
  protected long rootStartTime = 0;
  protected List values = new ArrayList();
  /**
   * Counts the connections attributed to the transaction; increments and decrements are atomic, so
   * several threads may update it.
   */
  protected AtomicInteger connectionCounter = new AtomicInteger(0);
  protected boolean ended = false;

  protected boolean excluded = false;

  protected int latency;

  public AbstractRootTracer(TransactionStore transactionStore, String className, String methodName, Object target, Object[] params) {
    super(transactionStore, className, methodName, target, params);

    this.rootStartTime = System.currentTimeMillis();
  }

  public long getEndTime() {
    return endTime;
  }

  public void setEndTime(long endTime) {
    this.endTime = endTime;
  }

  public boolean isEnded() {
    return ended;
  }

  public void setEnded(boolean ended) {
    this.ended = ended;
  }

  public boolean isActive() {
    return active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public String getUrlPattern() {
    return urlPattern;
  }

  public void setUrlPattern(String urlPattern) {
    // Only the first non-empty pattern is kept: once urlPattern holds a value per
    // StringUtils.isEmptyString, later calls are ignored, while an empty or null argument leaves
    // the slot open.
    if (StringUtils.isEmptyString(this.urlPattern)) {
      this.urlPattern = urlPattern;
    }
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getMethod() {
    return method;
  }

  public void setMethod(String method) {
    this.method = method;
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public String getTransactionName() {
    return transactionName;
  }

  public void setTransactionName(String transactionName) {
    this.transactionName = transactionName;
  }
  
  public abstract String getTracerType();

  public void calculateLatency() {
    // Wall time since rootStartTime minus the traced duration, cast to int before the subtraction;
    // rootStartTime 1000, now 1350 and duration 300 give 50. Call it after quit, otherwise
    // duration is still 0 and the whole elapsed time counts as latency.
    this.latency = (int) (System.currentTimeMillis() - rootStartTime) - duration;
    // A duration longer than the root's elapsed time, or a clock step, would give a negative
    // value, so it is floored at 0.
    if (this.latency < 0) {
      this.latency = 0;
    }
  }

  public int getLatency() {
    return latency;
  }

  public String getThreadName() {
    // Thread name and id come from the TransactionStore passed at construction, not from the
    // calling thread.
    return transactionStore.thread_name;
  }

  public long getThreadId() {
    return transactionStore.thread_id;
  }

  public String getTransactionId() {
    return transactionId;
  }

  public void setTransactionId(String transactionId) {
    this.transactionId = transactionId;
  }

  public String getTransactionGroup() {
    return transactionGroup;
  }

  public void setTransactionGroup(String transactionGroup) {
    this.transactionGroup = transactionGroup;
  }

  public int getDepth() {
    return depth;
  }

  public void setDepth(int depth) {
    this.depth = depth;
  }

  public int getConnectionCount() {
    return connectionCounter.get();
  }

  public void incrementConnectionCount() {
    connectionCounter.getAndIncrement();
  }

  public void decrementConnectionCount() {
    connectionCounter.getAndDecrement();
  }

  public void resetConnectionCount() {
    // Installs a new counter at zero instead of setting the existing one.
    connectionCounter = new AtomicInteger(0);
  }

  public boolean isExcluded() {
    return excluded;
  }

  public void setExcluded(boolean excluded) {
    this.excluded = excluded;
  }

  public void addValue(Integer value) {
    values.add(value);
  }

  public List getValues() {
    return values;
  }
  
  public String toString() {
    return "AbstractRootTracer [transactionName=" + transactionName + ", transactionId=" + transactionId + ", latency=" + latency + "]";
  }
}
