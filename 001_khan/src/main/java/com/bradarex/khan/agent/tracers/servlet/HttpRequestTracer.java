/*
 * Traces one HTTP request as the root tracer for a call into an instrumented server method. The
 * constructor copies user counters, headers, cookies or session data and parameters onto the
 * current root tracer once, unless the call is an exchange setStatusCode or a CoyoteAdapter
 * method. getTracerType then reads URI, host, query string, client IP, method, user agent and a
 * cross-transaction id through a request wrapper, registers the active transaction and builds the
 * name "transaction/http/<url>". It also sets metricHolded, which lets generateMetric record
 * apdex, latency and response-status metrics. The quit variants set the context path, end the
 * tracer, unregister top-level transactions and mark configured error pages as status 500.
 */
package com.bradarex.khan.agent.tracers.servlet;

import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.com.esotericsoftware.reflectasm.MethodAccess;
import com.bradarex.khan.agent.util.StackTraceUtils;
import com.bradarex.khan.agent.util.StringUtils;
import com.bradarex.khan.agent.stats.MetricType;
import com.bradarex.khan.agent.stats.Metric;
import com.bradarex.khan.agent.stats.store.MetricStore;
import com.bradarex.khan.agent.stats.store.MetricStoreController;
import com.bradarex.khan.agent.tracers.RootTracer;
import com.bradarex.khan.agent.tracers.AbstractRootTracer;
import com.bradarex.khan.agent.tracers.servlet.coyote.CoyoteRequest;
import com.bradarex.khan.agent.tracers.servlet.reflect.RequestAccessor;
import com.bradarex.khan.agent.tracers.servlet.reflect.ReflectiveRequest;
import com.bradarex.khan.agent.tracers.servlet.reflect.ExchangeRequest;
import com.bradarex.khan.agent.transaction.ActiveTransactions;
import com.bradarex.khan.agent.transaction.TransactionStore;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpRequestTracer extends AbstractRootTracer {
	
	/**
	 * Arguments of the instrumented call; getTracerType and quit() set this to null, so anything
	 * reading it must run before them.
	 */
	protected Object[] args;
	
	/**
	 * Class names use slash-separated form, as in "org/apache/catalina/connector/CoyoteAdapter",
	 * and the comparisons below depend on that form.
	 */
	private String className = "";
	private String methodName = "";
	private Object invocationTarget;
	
	/**
	 * Becomes true only at the end of getTracerType, and gates generateMetric.
	 */
	private boolean metricHolded;		
	
	/**
	 * Wrapper chosen in getTracerType for requests that are not "org.apache.coyote.Request".
	 */
	private RequestAccessor requestAccessor;
		
	
	/**
	 * HTTP Request Tracer
	 * @param transactionStore
	 * @param className
	 * @param methodName
	 * @param invocationTarget
	 * @param args
	 */
	public HttpRequestTracer(TransactionStore transactionStore, String className, String methodName, Object invocationTarget, Object[] args) {
		// The base class also receives args; this class keeps its own reference so it can set it
		// to null later.
		super(transactionStore, className, methodName, invocationTarget, args);
		
		this.args = args;
		this.className = className;
		this.methodName = methodName;
		this.invocationTarget = invocationTarget;
		
		try{			
			if("io/undertow/server/HttpServerExchange".equals(className) && "setStatusCode".equals(methodName)) { 
				// pass
			}
			else if ("org/apache/catalina/connector/CoyoteAdapter".equals(className)) {
				// pass
			}
			else {		
				// The root tracer comes from TransactionStore.TRANSACTION_BOOK, not from this
				// instance.
				RootTracer rootTracer = TransactionStore.TRANSACTION_BOOK.get().rootTracer;

				// setEnded(true) stops later tracers from copying counters, headers and parameters
				// again. These steps need args[0] and args[1]; with fewer arguments the indexing
				// throws, and the catch below logs the error.
				if (rootTracer != null && !rootTracer.isEnded()) {														
					ServletWraper.counter(args[0], args[1], transactionStore);						
					ServletWraper.addHeaderOrCookieOrSession(args[0], rootTracer);					
					ServletWraper.addParamToUrl(args[0], rootTracer);					
					rootTracer.setEnded(true);
				}			
			}
		} catch (Throwable e) {
			if (LOG.isErrorEnabled()) LOG.error("can't set user counter", e);
		}		
	}
	
	public void sendRedirect(String redirected) {
		try{
			// Calls the static sendResponse on ServletWraper with the request, the response and
			// the target. This only works before args is set to null; after that the indexing
			// throws and the error is logged.
			MethodAccess methodAccess = MethodAccess.get(ServletWraper.class);
			methodAccess.invoke(null, "sendResponse", new Object[]{args[0], args[1], redirected});
		} catch (Exception e) {
			if (LOG.isErrorEnabled()) LOG.error("can't redirect", e);
		}
	}
	
	/**
	 * Assigns the transaction name from the request and returns it
	 * @return
	 */
	@Override
	public String getTracerType() {
		String host = "";
		String url = "unknown";						
		
		try{
			
			KhanAgent.agentConfig.isTransactionTraceEnabled();
			KhanAgent.agentConfig.isTraceUnderDetailEnabled();
			
			if(LOG.isDebugEnabled()) LOG.debug("[HttpRequestTracer] assignTransactionName/className=" + className + ",methodName=" + methodName);
			if(LOG.isDebugEnabled()) LOG.debug("[HttpRequestTracer] assignTransactionName/args[0]/getClass/getName=" + args[0].getClass().getName());
			// This length check protects only the debug line; later branches index args[1] and
			// args[2] without checks.
			if(args.length >= 2) {
				if(LOG.isDebugEnabled()) LOG.debug("[HttpRequestTracer] assignTransactionName/args[1]/getClass/getName=" + args[1].getClass().getName());
			}
			
			
			
			String requestURI = "";
			RootTracer rootTracer = TransactionStore.TRANSACTION_BOOK.get().rootTracer;
			
			// Coyote requests go through CoyoteRequest, and this branch never sets a context path.
			if (args[0].getClass().getName().equals("org.apache.coyote.Request")) {
				CoyoteRequest request = new CoyoteRequest(args[0]);
				requestURI = request.getRequestURI();
				if(LOG.isDebugEnabled()) LOG.debug("[CoyoteRequest] requestURI=" + requestURI);

				host = request.getHeader("Host");
								
				String queryString = request.getQueryString();
				if(LOG.isDebugEnabled()) LOG.debug("[HttpRequestTracer] queryString=" + queryString);
								
				// This assumes a root tracer exists; if it is null the call throws, and the catch
				// sets url to "unknown".
				rootTracer.setQueryString(queryString);			
				
										
				// Each source is tried in order while the value is null, empty or "unknown" in any
				// case. For example, X-Forwarded-For set to "UNKNOWN" and Proxy-Client-IP missing
				// moves on to WL-Proxy-Client-IP, and the remote address is the last fallback.
				String ipAddress = request.getHeader("X-Forwarded-For");
				if (ipAddress == null || ipAddress.length() == 0 || "unknown".equalsIgnoreCase(ipAddress)) {
					ipAddress = request.getHeader("Proxy-Client-IP");
				}
				if (ipAddress == null || ipAddress.length() == 0 || "unknown".equalsIgnoreCase(ipAddress)) {
					ipAddress = request.getHeader("WL-Proxy-Client-IP");
				}
				if (ipAddress == null || ipAddress.length() == 0 || "unknown".equalsIgnoreCase(ipAddress)) {
					ipAddress = request.getHeader("HTTP_CLIENT_IP");
				}
				if (ipAddress == null || ipAddress.length() == 0 || "unknown".equalsIgnoreCase(ipAddress)) {
					ipAddress = request.getHeader("HTTP_X_FORWARDED_FOR");
				}
				if (ipAddress == null || ipAddress.length() == 0 || "unknown".equalsIgnoreCase(ipAddress)) {
					ipAddress = request.getRemoteAddr();
				}		
				
				if(LOG.isDebugEnabled()) LOG.debug("[HttpRequestTracer] clientIp=" + ipAddress);
								
								
				rootTracer.setClientIp(ipAddress);
				rootTracer.setMethod(request.getMethod());
				
				rootTracer.setUserAgent(request.getHeader("User-Agent"));
				
				// A non-empty "khan.tid" header becomes the transaction group, and generateMetric
				// then uses it as the metric key.
				String cross_tid = request.getHeader("khan.tid");
				if (!StringUtils.isEmptyString(cross_tid)) {
					rootTracer.setTransactionGroup(cross_tid);
				}
			}
			else{
				if(
						("io/undertow/server/HttpServerExchange".equals(className) && "setStatusCode".equals(methodName)) 						
				  ) 
				{ 							
					// For setStatusCode the exchange is the invocation target and args[0] is the
					// boxed status code, unboxed to int here.
					requestAccessor = new ExchangeRequest(invocationTarget);	

					rootTracer.setStatus((int) args[0]);

				}
				else{												
	
					// When args[1] is "org.eclipse.jetty.server.Request", the request is read from
					// args[2]; otherwise it is read from args[0].
					if (args[1].getClass().getName().equals("org.eclipse.jetty.server.Request")) {
						requestAccessor = new ReflectiveRequest(args[2]);

					}
					else {
						requestAccessor = new ReflectiveRequest(args[0]);
					}

				}
				
				requestURI = requestAccessor.getRequestURI();
				if(LOG.isDebugEnabled()) LOG.debug("[HttpRequest] requestURI=" + requestURI);

				host = requestAccessor.getHeader("Host");

				String contextPath = requestAccessor.getContextPath();
				if(LOG.isDebugEnabled()) LOG.debug("[HttpRequestTracer] contextPath=" + contextPath);
				
				setContextPath(contextPath);

				String queryString = requestAccessor.getQueryString();
				if(LOG.isDebugEnabled()) LOG.debug("[HttpRequestTracer] queryString=" + queryString);
								
				rootTracer.setQueryString(queryString);			
					
										
				String ipAddress = requestAccessor.getHeader("X-Forwarded-For");
				if (ipAddress == null || ipAddress.length() == 0 || "unknown".equalsIgnoreCase(ipAddress)) {
					ipAddress = requestAccessor.getHeader("Proxy-Client-IP");
				}
				if (ipAddress == null || ipAddress.length() == 0 || "unknown".equalsIgnoreCase(ipAddress)) {
					ipAddress = requestAccessor.getHeader("WL-Proxy-Client-IP");
				}
				if (ipAddress == null || ipAddress.length() == 0 || "unknown".equalsIgnoreCase(ipAddress)) {
					ipAddress = requestAccessor.getHeader("HTTP_CLIENT_IP");
				}
				if (ipAddress == null || ipAddress.length() == 0 || "unknown".equalsIgnoreCase(ipAddress)) {
					ipAddress = requestAccessor.getHeader("HTTP_X_FORWARDED_FOR");
				}
				if (ipAddress == null || ipAddress.length() == 0 || "unknown".equalsIgnoreCase(ipAddress)) {
					ipAddress = requestAccessor.getRemoteAddr();
				}		
				
				if(LOG.isDebugEnabled()) LOG.debug("[HttpRequestTracer] clientIp=" + ipAddress);
								
								
				rootTracer.setClientIp(ipAddress);
				rootTracer.setMethod(requestAccessor.getMethod());
				
				rootTracer.setUserAgent(requestAccessor.getHeader("User-Agent"));
				
				String cross_tid = requestAccessor.getHeader("khan.tid");
				if (!StringUtils.isEmptyString(cross_tid)) {
					rootTracer.setTransactionGroup(cross_tid);
				}
			}
			
			
			// The URI is cut at its first ';', so "/app/login;jsessionid=ABC" becomes
			// "/app/login". A null URI stays null, which gives the name "transaction/http/null".
			if(requestURI != null && requestURI.indexOf(";") != -1) {
				url = requestURI.substring(0, requestURI.indexOf(";"));
			}
			else{
				url = requestURI; 
			}		
			
			ActiveTransactions.addTransactionWithUrl(getThreadId(), getThreadName(), url, this.startTime, invocationTarget);
						
		} catch (Exception e) {
			// Any failure gives the name "transaction/http/unknown"; host keeps whatever value was
			// read before the failure.
			url = "unknown";
			if (LOG.isWarnEnabled()) LOG.warn("[HttpRequestTracer] Exception normalizing the url ", e);
		}
				
		
				
		this.url = url;
		this.host = host;
		
		transactionName = "transaction/http/" + url;
		
		// This flag is set even when the read failed, so generateMetric records once this method
		// has run.
		metricHolded = true;						
		
		args = null;
		
		return transactionName;
	}
	

	/**
	 * Is Metric Holded
	 */
	@Override
	public boolean isMetricHolded() {
		return metricHolded;
	}
	
	/**
	 * Generate Metric
	 */
	@Override
	public boolean generateMetric(String transaction, String transactionGroup) {

		// Without a prior getTracerType call nothing is recorded and the method returns false.
		if(metricHolded) {
			
			// A non-empty group replaces the transaction name as the apdex key, so requests in one
			// group share one metric.
			if (!StringUtils.isEmptyString(transactionGroup)) {
				transaction = transactionGroup;
			}
					
			MetricStore store = MetricStoreController.getActiveStore();
			
			// apdex
			Metric apdexMetric = store.getMetric(transaction, MetricType.APDEX.getDisplayName(), MetricType.APDEX);
			apdexMetric.recordApdex(getDuration(), getStatus());
			
			// latency
			apdexMetric.addLatency(latency);
			
			if(LOG.isDebugEnabled()) LOG.debug("[HttpRequestTracer] className/methodName=" + className + "," + methodName);
			
			if(LOG.isDebugEnabled()) LOG.debug("[HttpRequestTracer] generateMetric contextPath=" + getContextPath());
			
			
			// response status
			Metric statusMetric = store.getMetric(getContextPath(), MetricType.RESPONSE_STATUS.getDisplayName(), MetricType.RESPONSE_STATUS);
			statusMetric.recordResponseStatus(getStatus());
	
		}
		
		
		return metricHolded;
	}

	
	/**
	 * Sets the context path from the first request argument, except for CoyoteAdapter
	 */
	public void updateContextPath(){
		try{
			
			if(LOG.isDebugEnabled()) LOG.debug("[HttpRequestTracer] className/methodName=" + className + "," + methodName);
			
			
			// CoyoteAdapter calls are skipped. Once getTracerType has set args to null this does
			// nothing, so the context path set there stays in place.
			if(!className.equals("org/apache/catalina/connector/CoyoteAdapter") && args != null) {				
				ReflectiveRequest request = new ReflectiveRequest(args[0]);
				
				String contextPath = request.getContextPath();
				
				if(LOG.isDebugEnabled()) LOG.debug("[HttpRequestTracer] contextPath=" + contextPath);
								
				setContextPath(contextPath);
			}

		} catch (Exception e) {
			// The guard checks debug level but logs at error level, so this error shows only when
			// debug is enabled.
			if(LOG.isDebugEnabled()) LOG.error("[HttpRequestTracer] Exception setContextPath ", e);
		}
	}
	
	/**
	 * Quit Tracer
	 */
	@Override
	public void quit(int opcode, Object returnValue) {		
		// The return value and opcode are ignored, and the common quit path runs.
		quit();
	}
	
	/**
	 * Quit Tracer
	 */
	@Override
	public void quit(Throwable t) {
		try {
			if (t != null) {
				if(LOG.isDebugEnabled()) {
					LOG.debug("[HTTPErrorTracer] ********************* message" + t.getMessage());					
				}
				
				RootTracer rootTracer = TransactionStore.TRANSACTION_BOOK.get().rootTracer;

				if(rootTracer != null) {
					// A null message leaves any earlier error message in place; the stack always
					// comes from the root cause.
					if (t.getMessage() != null) {
						rootTracer.setErrorMessage(t.getMessage());
					}
					
					
					rootTracer.setErrorStack(StackTraceUtils.getRootCause(t).getStackTrace());
					
					
					
					// The status is raised to 500 only when it is below 500, so an existing 503
					// stays. The two JSP servlet classes keep their status.
					if(!className.equals("weblogic/servlet/JSPClassServlet") && !className.equals("weblogic/servlet/JSPServlet")) { 
						if (rootTracer.getStatus() < 500){
							rootTracer.setStatus(500);
						}
					}
					
					
				}

			}
			
			// Any Throwable, including one thrown by quit() itself, is caught and logged at debug
			// level only.
			quit();
		}
		catch(Throwable tt) {
			if(LOG.isDebugEnabled()) LOG.debug("HTTPErrorTracer  : Unable to capture throwable", tt);
		}
	}
	
	/**
	 * Quit Tracer
	 */
	@Override
	protected void quit() {
		// The context path is set before the base quit runs.
		updateContextPath();
		
		super.quit();
		
		// Only a tracer with no parent removes the thread's entry from the active transactions.
		if (this.getParentTracer() == null) {
			ActiveTransactions.removeTransaction(transactionStore.thread_id);
		}
		
		RootTracer rootTracer = TransactionStore.TRANSACTION_BOOK.get().rootTracer;
		
		// A URL matching a configured error-page pattern counts as a failure even when the server
		// returned success.
		if (isUserErrorPage(rootTracer.getUrl())) {
			rootTracer.setErrorMessage("User Defined Error Page");
			rootTracer.setStatus(500);
		}

		args = null;
	}
	
	/**
	 * Check Error Page
	 * @param url
	 * @return
	 */
	private boolean isUserErrorPage(String url) {
		List<Pattern> patterns = KhanAgent.agentConfig.getErrorPagePatterns();
		
		for(int i = 0; i < patterns.size(); i++) {
			Pattern pattern = patterns.get(i);
			
			Matcher matcher = pattern.matcher(url);
			// find() accepts a match anywhere in the URL, so the pattern "error" matches
			// "/app/error.jsp".
			if (matcher.find()) {
				return true;
			}
			
		}
		
		return false;
	}
	
	
	/**
	 * Get Component Name
	 */
	@Override
	public String getComponentName() {
		return "WEB";		
	}		


	/**
	 * Set Trace Tag
	 * @param message
	 */
	@Override
	public void setTraceTag(String message) {
		// A linear contains check keeps each tag message once.
		if (!messages.contains(message)) {
			messages.add(message);
		}
	}
	
}
