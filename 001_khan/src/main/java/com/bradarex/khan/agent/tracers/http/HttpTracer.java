/*
 * Traces an outgoing HTTP client call and fills in status, method, URL detail and query for the
 * client kind named by clientType, reaching response objects through reflection. clientType and
 * any setter fields must be set before a quit method runs. Each quit path reads the response or
 * the intercepted connection, fills the fields, and on an error status or exception sets a tag and
 * an error code on the current transaction's root tracer. getMoreData then reports every field.
 */
package com.bradarex.khan.agent.tracers.http;

import com.bradarex.khan.agent.util.StringUtils;
import com.bradarex.khan.agent.org.joor.Reflect;
import com.bradarex.khan.agent.tracers.DefaultTracer;
import com.bradarex.khan.agent.transaction.TransactionStore;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HttpTracer extends DefaultTracer {
	/**
	 * -1 means no value was obtained, and getMoreData reports it as -1 in that case.
	 */
	private int statusCode = -1;
	private long startTime = -1;
	private String clientType;
	private String detail;
	private String query;
	private String method;
	private String target;

	/**
	 * Kept so the httpclient3 paths can read the status from args[1] after the call.
	 */
	private Object[] args;

	/**
	 * These are loaded lazily and reused by later quits of this tracer instance.
	 */
	private Class responseClass = null;
	private Class statusLineClass = null;

	public HttpTracer(TransactionStore store, String className, String methodName, Object object, Object[] args) {
		super(store, className, methodName, object, args);
		this.args = args;
	}

	@Override
	public Map getMoreData() {
		// The capacity is only a starting size, since six keys are stored.
		Map map = new HashMap(1);
		// http {URI}
		map.put("detail", detail);
		// query
		map.put("q", query);
		// http method. ex) get, post
		map.put("m", method);
		// status code
		map.put("c", statusCode);
		map.put("t", target);
		map.put("ts", startTime);

		return map;
	}

	public String getClientType() {
		return clientType;
	}

	public void setClientType(String clientType) {
		this.clientType = clientType;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	@Override
	public void quit(int opcode, Object returnValue) {
		super.quit(opcode, returnValue);

		// For httpclient3 the status comes from a getStatusCode method on the second argument.
		if (clientType.equals("httpclient3")) {
			Class clz = args[1].getClass();
			try {
				if (clz != null) {
					statusCode = (Integer) clz.getMethod("getStatusCode").invoke(args[1]);
				}
			} catch (Exception e) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("getStatusCode Error", e);
				}
			}
		} else if (clientType.equals("httpclient4")) {
			Object statusLineObj = null;
			try {
				// The types are loaded through the response object's own class loader. With a null
				// return value nothing is loaded and the status stays as it was.
				if (responseClass == null && returnValue != null) {
					responseClass = returnValue.getClass().getClassLoader().loadClass("org.apache.http.HttpResponse");
				}
				if (statusLineClass == null && returnValue != null) {
					statusLineClass = returnValue.getClass().getClassLoader().loadClass("org.apache.http.StatusLine");
				}
			} catch (ClassNotFoundException e) {
				LOG.error(clientType + ", Can't load class" + " returnValue: " + returnValue, e);
			}
			try {
				if (responseClass != null) {
					if (returnValue != null) {
						statusLineObj = responseClass.getMethod("getStatusLine").invoke(returnValue);
						statusCode = (Integer) statusLineClass.getMethod("getStatusCode").invoke(statusLineObj);
					}
				}
			} catch (Exception e) {
				LOG.error(clientType + ", Can't get status code" + " returnValue: " + returnValue + ", returnValueClass: " + (returnValue == null ? "" : returnValue.getClass()), e);
			}
		} else if (clientType.equals("okhttp3")) {
			// Only a return value whose text contains Response is read as a response.
			if (returnValue.toString().contains("Response")) {
				try {
					if (responseClass == null) {
						responseClass = returnValue.getClass().getClassLoader().loadClass("okhttp3.Response");
					}
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					LOG.error("Can't load class", e);
				}

				Object statusLineRet = null;
				try {
					if (responseClass != null) {
						statusLineRet = responseClass.getMethod("code").invoke(returnValue);
						statusCode = (Integer) statusLineRet;
					}
				} catch (Exception e) {
					LOG.error("Can't get status statusLineRet: " + statusLineRet);
					LOG.error("Can't get status code", e);
				}
			}
		} else if (clientType.equals("httpurlconn")) {
			try {
				// This branch acts only when the return value's text is false. The status then
				// comes from the responseCode field, and the method and URL come from getter
				// calls.
				if (returnValue != null && returnValue.toString().equals("false")) {
					// get status code, request method and url from URLConnection object
					statusCode = (int) Reflect.on(interceptedObject).get("responseCode");
					method = Reflect.on(interceptedObject).call("getRequestMethod").get();
					URL url = Reflect.on(interceptedObject).call("getURL").get();
					String protocol = "";
					// A URL that cannot be converted to a URI leaves the protocol empty, and
					// buildUrl then omits the scheme.
					try {
						protocol = url.toURI().getScheme();
					} catch (Exception ex) {
					}
					setDetail(buildUrl(protocol, url.getHost(), url.getPort(), url.getPath()));
					setQuery(url.getQuery());
				}

			} catch (Exception ex) {
				LOG.error("Can't get status code", ex);
			}
		}

		try {
			// Example: a 404 for GET with detail /a and query x=1 sets the tag HTTP Response Code
			// Error - 404 : GET /a x=1 and adds 404 as an error code. A missing root tracer is
			// only logged.
			if (statusCode >= 400) {
				TransactionStore.TRANSACTION_BOOK.get().rootTracer.setTraceTag("HTTP Response Code Error - " + statusCode + " : " + method + " " + detail + (StringUtils.isEmptyString(query) ? "" : (" " + query)));
				TransactionStore.TRANSACTION_BOOK.get().rootTracer.addErrorCode(statusCode);
			}
		} catch (Exception e) {
			if (LOG.isWarnEnabled()) {
				LOG.warn("quit(opcode, returnValue): ", e);
			}
		}
	}

	@Override
	public void quit(Throwable e) {
		// Ends the timing as quit(int, Object) does; the exception goes into detail and the tag.
		quit();
		if (clientType.equals("httpclient3")) {
			try {
				Class clz = null;
				// Any failure while reading the status resets statusCode to -1.
				if (args != null && args.length >= 2) {
					clz = args[1].getClass();
				}
				if (clz != null)
					statusCode = (Integer) clz.getMethod("getStatusCode").invoke(args[1]);
			} catch (Exception e1) {
				statusCode = -1;
				if (LOG.isDebugEnabled()) {
					LOG.debug("getStatusCode Error", e1);
				}
			}
			try {
				if (e != null) {
					String detailVal = getDetail();
					if (detailVal != null) {
						setDetail(detailVal + " : " + e.toString());
					}
				}
			} catch (Exception e1) {
				statusCode = -1;
				if (LOG.isDebugEnabled()) {
					LOG.debug("http error info Error", e1);
				}
			}
		} else if (clientType.equals("httpclient4")) {
			if (e != null) {
				String detailVal = getDetail();
				if (detailVal != null) {
					setDetail(detailVal + " : " + e.toString());
				}
			}
		} else if (clientType.equals("restTemplate")) {
			// The status is the first space-separated word of the message, so a message starting
			// with 500 gives 500, and non-numeric text gives -1.
			if (e != null && e.getClass() != null && (e.getClass().toString().contains("HttpServerErrorException") || e.getClass().toString().contains("HttpClientErrorException"))) {
				try {
					statusCode = Integer.parseInt(e.getMessage().split(" ")[0]);
				} catch (NumberFormatException e1) {
					statusCode = -1;
				}
			}
		} else if (clientType.equals("okhttp3")) {
			if (e != null) {
				String detailVal = getDetail();
				if (detailVal != null) {
					setDetail(detailVal + " : " + e.toString());
				}
			}
		} else if (clientType.equals("httpurlconn")) {

			// In this path the status, method and URL are read from fields, and the exception text
			// is appended to the path so it appears in detail.
			statusCode = (int) Reflect.on(interceptedObject).get("responseCode");
			method = Reflect.on(interceptedObject).get("method");
			URL url = Reflect.on(interceptedObject).get("url");

			String protocol = "";
			try {
				protocol = url.toURI().getScheme();
			} catch (Exception ex) {
			}

			String path = url.getPath();
			if (e != null) {
				path = path + " : " + e.toString();
			}

			setDetail(buildUrl(protocol, url.getHost(), url.getPort(), path));
			setQuery(url.getQuery());
		}

		// startTime is set only here, to the time of this failing quit, and only when a method is
		// known.
		if (!StringUtils.isEmptyString(method)) {
			startTime = System.currentTimeMillis();
		}

		try {
			// The tag is set only when there is an exception and detail is non-empty, and the
			// exception message is appended when it has one.
			if (e != null && !StringUtils.isEmptyString(detail)) {
				TransactionStore.TRANSACTION_BOOK.get().rootTracer.setTraceTag("HTTP Exception - " + statusCode + " : " + method + " " + detail + (StringUtils.isEmptyString(query) ? "" : (" " + query)) + ((e != null && !StringUtils.isEmptyString(e.getMessage())) ? (" " + e.getMessage()) : ""));
				TransactionStore.TRANSACTION_BOOK.get().rootTracer.addErrorCode(statusCode);
			}

		} catch (Exception e1) {
			if (LOG.isWarnEnabled()) {
				LOG.warn("quit(Throwable) e: ", e1);
			}
		}

	}

	/**
	 * @return component name
	 */
	@Override
	public String getComponentName() {
		return "HTTP";
	}

	private String buildUrl(String protocol, String hostname, Integer port, String path) {

		StringBuffer url = new StringBuffer();
		if (!StringUtils.isEmptyString(protocol)) {
			url.append(protocol + "://");
		}

		if (!StringUtils.isEmptyString(hostname)) {
			url.append(hostname);
		}

		if (port != -1) {
			url.append(":" + port);
		}

		if (StringUtils.isEmptyString(path)) {
			url.append("/");
		} else if (!path.startsWith("/")) {
			url.append("/" + path);
		} else {
			url.append(path);
		}

		return url.toString();
	}

}
