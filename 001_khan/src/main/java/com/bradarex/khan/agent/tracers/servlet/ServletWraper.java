/*
 * Wraps raw servlet-style request and response objects in reflective accessors so the agent can,
 * per transaction, count active users, feed user and login identifiers to cardinality sketches,
 * copy configured headers, cookies and session attributes onto the root tracer, and append
 * configured request parameters to the traced URL and transaction name. counter resolves a user id
 * through getUserId, which picks a source by the configured tracking mode and may fall back to the
 * client IP chosen by getClientIp. All methods are static and read the agent's global
 * configuration, and most failures are caught so tracing does not interrupt the request.
 */
package com.bradarex.khan.agent.tracers.servlet;

import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.config.AgentConfig;
import com.bradarex.khan.agent.util.StringUtils;
import com.bradarex.khan.agent.tracers.RootTracer;
import com.bradarex.khan.agent.tracers.servlet.reflect.ExchangeRequest;
import com.bradarex.khan.agent.tracers.servlet.reflect.ReflectiveRequest;
import com.bradarex.khan.agent.tracers.servlet.reflect.ReflectiveResponse;
import com.bradarex.khan.agent.tracers.servlet.reflect.RequestAccessor;
import com.bradarex.khan.agent.tracers.user.UserCookie;
import com.bradarex.khan.agent.tracers.user.UserCounter;
import com.bradarex.khan.agent.transaction.TransactionStore;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ServletWraper {
	
	private static Logger2 LOG = LoggerFactory2.getLogger();
	
	/**
	 * Issues a redirect through the reflective response, using message as the target location; any
	 * exception is printed and not rethrown.
	 */
	public static void sendResponse(Object request, Object response, String message) {
		try {
			ReflectiveRequest req = new ReflectiveRequest(request);
			ReflectiveResponse res = new ReflectiveResponse(response);
			res.sendRedirect(message);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Records the request's user for active-user counting and, when enabled, for the user and
	 * login sketches. The two try blocks are independent, so a failure while resolving the user id
	 * does not skip login tracking.
	 */
	public static void counter(Object request, 
			Object response, 
			TransactionStore store) {
		
		RequestAccessor req = new ReflectiveRequest(request);
		ReflectiveResponse res = new ReflectiveResponse(response);
		
		try {
			// for User
			String userId = getUserId(req, res, store);
			
			// An empty or missing id maps to 0, which UserCounter.add ignores. The hash is
			// String.hashCode widened to long, so different ids can share a hash.
			long userHash = 0L;
			if(userId!=null && userId.length()>0) {
				userHash = userId.hashCode();
			}
			UserCounter.add(userHash);
			if (KhanAgent.agentConfig.isUserTrackingV2Enabled() && userId != null && userId.length() > 0) {
				UserCounter.offerUserCard(userId);
			}
			if(store.rootTracer!=null) {
				store.rootTracer.setEndTime(userHash);
			}
			
		}catch(Throwable tt) {
		}
		
		try {
			// for User Login
			if (KhanAgent.agentConfig.isUserTrackingV2LoginEnabled()) {
				// The login key has the form source|name, for example 'header|X-User' reads header
				// X-User. substring(8) strips 'session|' and substring(7) strips 'header|' or
				// 'cookie|'. A key with any other prefix leaves loginIdVal null, so nothing is
				// offered.
				String loginId = KhanAgent.agentConfig.getUserTrackingLoginKey();
				
				Object value = null;
				String loginIdVal = null;
				if (loginId.startsWith("session|")) {
					value = req.getSessionAttribute(loginId.substring(8));
					if (value != null) {
						loginIdVal = String.valueOf(value);
					}
				} else if (loginId.startsWith("header|")) {
					loginIdVal = req.getHeader(loginId.substring(7));
				} else if (loginId.startsWith("cookie|")) {
					Map cookies = req.getCookieMap();
					if (cookies != null) {
						loginIdVal = (String) cookies.get(loginId.substring(7));
					}
				}
				
				if (loginIdVal != null) {
					UserCounter.offerLoginCard(loginIdVal);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			LOG.error("User tracking login id error", e);
		}
	}
	
	
	
	/**
	 * Returns the user id chosen by the tracking mode, or an empty string when none is found or
	 * any step throws. Mode 1 reads the cookie named by the session id key and falls back to the
	 * client IP. Mode 2 uses the agent's own user cookie, which may issue a new one, then the
	 * session id cookie. Any other mode uses only the client IP.
	 */
	private static String getUserId(RequestAccessor req, ReflectiveResponse res, TransactionStore store) {
		String id="";
		try {

			// The transaction id is echoed as a khan.tid response header only when the request did
			// not already carry that header. Its own catch lets user resolution continue if this
			// step fails.
			if (AgentConfig.isTidHeaderEnabled()) {
				try {
					//auto inject tid transaction id to response header
					if (store.rootTracer!=null && StringUtils.isEmptyString(req.getHeader("khan.tid"))) {
						res.setHeader("khan.tid", store.rootTracer.getTransactionId());
					}
				}catch(Exception t) {}
			}

			int userTrackingMode = AgentConfig.getUserTrackingMode();
			String key = AgentConfig.getSessionIdKey();
			
			switch (userTrackingMode) {
			case 1:
				id = UserCookie.getUserIdByCookie(req, res, key);
				if(StringUtils.isEmptyString(id)) {
					// The IP fallback applies only when a root tracer exists and the selected IP
					// is non-empty, so id never becomes an empty IP string.
					if(store.rootTracer!=null && !StringUtils.isEmptyString(getClientIp(store))) {
						id = getClientIp(store);
					}
				}
				break;
			case 2:
				id = UserCookie.getUserId(req, res);
				if(StringUtils.isEmptyString(id)) {
					id = UserCookie.getUserIdByCookie(req, res, key);
				}
				break;
			default:
				if(store.rootTracer!=null && !StringUtils.isEmptyString(getClientIp(store))) {
					id = getClientIp(store);
				}
				break;
			}
										
		}catch(Throwable e) {}
		
		return id;
	}	
	
	/**
	 * Reads the root tracer's client IP string and narrows it with the configured selection. A
	 * null root tracer or any other exception yields an empty string.
	 */
	private static String getClientIp(TransactionStore store) {
		try {
			//clientip select 
			//가져오는 방법
			int clientIpSelection = AgentConfig.getClientIpSelection();
			return getClientIp(store.rootTracer.getClientIp(), clientIpSelection);
		}catch(Exception e) {
			return "";
		}
	}
	
	/**
	 * @param clientIp comma separated client ip list
	 * @param clientIpSelection -1: option disabled (full string is kept), 0: first, 99: last, other: that index or the last one
	 * @return the selected client ip
	 */
	private static String getClientIp(String clientIp, int clientIpSelection) {
		try {
			if(clientIpSelection!=-1) {
				if(!clientIp.contains(",")) {}
				else {
					String[] ipArray = clientIp.split(",");
					if(ipArray.length>1) {
						if(clientIpSelection==0) {
							clientIp = ipArray[0];
						}else if(clientIpSelection==99) {
							clientIp = ipArray[ipArray.length-1];			
						}else {
							if(ipArray.length>clientIpSelection) {
								clientIp = ipArray[clientIpSelection];
							}else {
								clientIp = ipArray[ipArray.length-1];
							}
						}
					}
				}
			}
		}catch(Exception e) {
			// A null input throws at contains and becomes an empty string. Other exceptions, such
			// as an index below -1, return the input as it stood.
			if(clientIp==null) clientIp = "";
		}
		return clientIp;
	}

	/**
	 * Copies configured request headers, cookies and session attributes onto the root tracer. A
	 * category is skipped when the tracer already holds values for it, so each is filled at most
	 * once per tracer. The method returns at once when all three kinds are disabled or there is no
	 * tracer.
	 */
	public static void addHeaderOrCookieOrSession(Object request, RootTracer rootTracer) {
		if(!KhanAgent.agentConfig.isTraceHeaderEnabled() 
		&& !KhanAgent.agentConfig.isTraceCookieEnabled()
		&& !KhanAgent.agentConfig.isTraceSessionEnabled()){
			return;
		}
		
		if(rootTracer==null)
			return;
		
		try {
			RequestAccessor req = null;
			// An already wrapped accessor is reused; anything else is wrapped reflectively as a
			// raw servlet request.
			if (request instanceof ReflectiveRequest) {
				req = (ReflectiveRequest) request;
			} else if (request instanceof ExchangeRequest) {
				req = (ExchangeRequest) request;
			} else {
				req = new ReflectiveRequest(request);
			}
		
			//header
			try {
				// Only headers present on the request are added; keys with no value are skipped.
				// Each section has its own try, so a failure in one does not stop the others.
				if(KhanAgent.agentConfig.isTraceHeaderEnabled() && rootTracer.getHeaders()==null){
					List keys = KhanAgent.agentConfig.getTraceHeaderKeys();
					if(keys!=null && keys.size()>0){ 
						//at least 1 or more element in list
						Iterator iter = keys.iterator();
						while(iter.hasNext()){
							String key = (String)iter.next();
							String value = req.getHeader(key);
							if(value!=null){
								rootTracer.addHeader(key, value);
							}
						}
					}
				}
			}catch(Exception t) {}
			
			//cookie
			try {
				if(KhanAgent.agentConfig.isTraceCookieEnabled()  && rootTracer.getCookies()==null){
					List keys = KhanAgent.agentConfig.getTraceCookieKeys();
					if(keys!=null && keys.size()>0){
						//at least 1 or more element in list
						Map cookieMap = req.getCookieMap();
						if(cookieMap!=null){
							Iterator iter = keys.iterator();
							while(iter.hasNext()){
								String key = (String)iter.next();
								String value = (String)cookieMap.get(key);
								if(value!=null){
									rootTracer.addCookie(key, value);
								}	
							}
						}
					}
				}
			}catch(Exception t) {}
			
			//session
			try {
				if(KhanAgent.agentConfig.isTraceSessionEnabled()  && rootTracer.getSessions()==null){
					List keys = KhanAgent.agentConfig.getTraceSessionKeys();
					if(keys!=null && keys.size()>0){
						//at least 1 or more element in list
						Map sessionMap = req.getSessionAttributes(keys);
						rootTracer.setSessions(sessionMap);
					}
				}
			}catch(Exception t) {}
			
		}catch(Exception tt) {}
	}
	
	/**
	 * Builds a query string from the configured request parameters and appends it to the root
	 * tracer's URL and transaction name. Each is left alone if it already contains '?'.
	 */
	public static void addParamToUrl(Object request, RootTracer rootTracer) {
		if(KhanAgent.agentConfig.getTraceParameterKeys()==null || KhanAgent.agentConfig.getTraceParameterKeys().size() == 0) {
			return;
		}

		if(rootTracer==null)
			return;
		
		try {
			RequestAccessor req = null;
			if (request instanceof ReflectiveRequest) {
				req = (ReflectiveRequest) request;
			} else if (request instanceof ExchangeRequest) {
				req = (ExchangeRequest) request;
			} else {
				req = new ReflectiveRequest(request);
			}
			
			//parameter
			String param = "";
			List keys = KhanAgent.agentConfig.getTraceParameterKeys();
			Iterator iter = keys.iterator();
			while(iter.hasNext()){
				String key = (String)iter.next();
				String skey = key;
				// A key may carry a maximum length as name:len. For example, 'q:5' reads parameter
				// q and cuts 'abcdefgh' to 'abcde...'. Without a colon the limit is 100. A
				// non-numeric len throws, and the outer catch then leaves the URL and name
				// unchanged.
				int len = 100;
				if(key.contains(":")){
					String[] keyParts = key.split(":");
					skey = keyParts[0];
					len = Integer.parseInt(keyParts[1]);
				}
				
				String value = req.getParameter(skey);
				if(value!=null){
					if(value.length()>len) {
						value = value.substring(0, len)+"...";
					}
					// Pairs accumulate as &k=v, and the leading '&' is replaced with '?' below.
					// For example, keys a and b with values 1 and 2 give '?a=1&b=2'.
					param = param+"&"+skey+"="+value;
				}	
			}	
			
			// An empty param means no configured parameter was present on the request, so nothing
			// is changed.
			if(param!=null && param.length()>0) {
				param = "?"+param.substring(1);
				
				String url = null;
				String tname = null;
				url = rootTracer.getUrl();
				tname = rootTracer.getTransactionName();
				
				if(url!=null && !url.contains("?")) {
					rootTracer.setUrl(url+param);
				}
				
				if(tname!=null && !tname.contains("?")) {
					rootTracer.setTransactionName(tname+param);
				}
			}
		}catch(Exception tt) {}
	}
	
	
	/**
	 * Prints getClientIp results for one, two and three addresses under selections -1, 0, 1, 2 and
	 * 99, with a blank line between groups.
	 */
	public static void main(String[] args) {
		System.out.println(getClientIp("192.168.23.1", -1));
		System.out.println(getClientIp("192.168.23.1,192.168.23.2", -1));
		System.out.println(getClientIp("192.168.23.1,192.168.23.2,100.100.10.11", -1));
		System.out.println("");
		System.out.println(getClientIp("192.168.23.1", 0));
		System.out.println(getClientIp("192.168.23.1,192.168.23.2", 0));
		System.out.println(getClientIp("192.168.23.1,192.168.23.2,100.100.10.11", 0));
		System.out.println("");
		System.out.println(getClientIp("192.168.23.1", 1));
		System.out.println(getClientIp("192.168.23.1,192.168.23.2", 1));
		System.out.println(getClientIp("192.168.23.1,192.168.23.2,100.100.10.11", 1));
		System.out.println("");
		System.out.println(getClientIp("192.168.23.1", 2));
		System.out.println(getClientIp("192.168.23.1,192.168.23.2", 2));
		System.out.println(getClientIp("192.168.23.1,192.168.23.2,100.100.10.11", 2));
		System.out.println("");
		System.out.println(getClientIp("192.168.23.1", 99));
		System.out.println(getClientIp("192.168.23.1,192.168.23.2", 99));
		System.out.println(getClientIp("192.168.23.1,192.168.23.2,100.100.10.11", 99));
	}	
			
}
