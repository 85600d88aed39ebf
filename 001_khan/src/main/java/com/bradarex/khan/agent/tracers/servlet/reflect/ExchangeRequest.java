/*
 * Reads request data from an exchange object by calling its methods reflectively on the object's
 * runtime class. The URI, resolved path, method, query string and source address getters are
 * looked up afresh on every call. The header and cookie getters go through a per-instance method
 * cache keyed by method name. getRemoteAddr builds on getHeader: it tries a chain of forwarding
 * headers before falling back to the connection's source address.
 */
package com.bradarex.khan.agent.tracers.servlet.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExchangeRequest implements RequestAccessor {

    private Object exchange;
    /**
     * Runtime class of the exchange, so lookups here reach the public methods of that class and
     * its supertypes.
     */
    private Class exchangeClass;
    /**
     * Maps a method name to its Method. Each name holds one Method, so two overloads of the same
     * name cannot both be stored.
     */
    private Map methodCache;

    /**
     * The constructor calls getClass at once, so a null exchange fails here with
     * NullPointerException.
     */
    public ExchangeRequest(Object exchange) {
        this.exchange = exchange;
        this.exchangeClass = this.exchange.getClass();

        methodCache = new HashMap(5);
    }


	@Override
	public Object getRequest() {
		return null;
	}


	@Override
	public String getRequestUriProperty() {
		return null;
	}


	@Override
	public String getRequestURI() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		return (String) exchangeClass.getMethod("getRequestURI").invoke(this.exchange);
	}


	@Override
	public String getContextPath() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		// The context path is taken from getResolvedPath on the exchange, not from a method named
		// getContextPath.
		return (String) exchangeClass.getMethod("getResolvedPath").invoke(this.exchange);
	}


	@Override
	public String getMethod() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		// The result is turned into a String with toString instead of a cast, so a method value of
		// any type works; a null result would throw NullPointerException.
		return exchangeClass.getMethod("getRequestMethod").invoke(this.exchange).toString();
	}


	@Override
	public String getQueryString() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		return (String) exchangeClass.getMethod("getQueryString").invoke(this.exchange);
	}


	@Override
	public Map getParameterMap() {
		return null;
	}


	@Override
	public String getParameter(String name) {
		return null;
	}


	@Override
	public String getHeader(String name) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		String methodName = "getRequestHeaders";
        // Only the getter that returns the header collection is cached; the headers object itself
        // is fetched again on each call.
        Method method = (Method) methodCache.get(methodName);
        if (method == null) {
            method = this.exchangeClass.getMethod(methodName);
            methodCache.put(methodName, method);
        }
        
    	Object headers = method.invoke(this.exchange);
        String getFirstMethodName = "getFirst";
        Method getFirstMethod = (Method) methodCache.get(getFirstMethodName);
        if (getFirstMethod == null) {
            // getFirst is looked up on the runtime class of the first headers object seen, then
            // reused on later calls of this instance. It takes the header name, and its result is
            // returned without change.
            getFirstMethod = headers.getClass().getMethod(getFirstMethodName, String.class);
            methodCache.put(getFirstMethodName, getFirstMethod);
        }
        
		return (String) getFirstMethod.invoke(headers, name);
	}


    @Override
    public Map getCookieMap() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Map map = new HashMap();
        String methodName = "getRequestCookies";
        Method method = (Method) methodCache.get(methodName);
        if (method == null) {
            method = exchangeClass.getMethod(methodName);
            methodCache.put(methodName, method);
        }
        // Only the values of the returned map are used. Each cookie's own name becomes the result
        // key, so two cookies with the same name keep the one iterated last. A null map gives an
        // empty result, not null.
        Map cookies = (Map) method.invoke(this.exchange);
        if (cookies != null) {
            final Set<String> keys = cookies.keySet();
            for (final String key : keys) {
            	Object cookie = cookies.get(key);
                if(cookie != null) {
                    // getName and getValue are looked up on each cookie's class every time,
                    // outside the cache.
                    map.put((String) cookie.getClass().getMethod("getName").invoke(cookie), (String) cookie.getClass().getMethod("getValue").invoke(cookie));
                }
            }
        }
        return map;
    }


	@Override
	public String getRemoteAddr() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		//X-FORWARDED-FOR
		String ip = this.getHeader("X-Forwarded-For");
		// A header counts as missing when it is null, empty, or equal to "unknown" in any case.
		// For example, X-Forwarded-For set to "Unknown" moves on to Proxy-Client-IP. A usable
		// value is returned whole, so "client, proxy1" comes back with its comma list intact.
		if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
	        ip = this.getHeader("Proxy-Client-IP");
	    }
	    if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
	        ip = this.getHeader("WL-Proxy-Client-IP");
	    }
	    if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
	        ip = this.getHeader("HTTP_CLIENT_IP");
	    }
	    if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
	        ip = this.getHeader("HTTP_X_FORWARDED_FOR");
	    }
	    // With no usable forwarding header, the peer address of the connection is used.
	    if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
	        // The source-address getter is looked up on each fallback, and the host address text
	        // of its InetSocketAddress is returned.
	        ip = ((InetSocketAddress) exchangeClass.getMethod("getSourceAddress").invoke(this.exchange)).getAddress().getHostAddress();
	    }
	    
		return ip;
	}


	@Override
	public Object getSessionAttribute(String key) {
		return null;
	}


	@Override
	public Map getSessionAttributes(List keyList) {
		return null;
	}

}
