/*
 * Reads a user identifier from the raw Cookie request header, either from the agent's fixed
 * KHANUSER cookie or from a cookie whose name the caller supplies. When the fixed cookie is
 * absent, its two methods issue a new id from IdGenerator as a long-lived Set-Cookie. They return
 * that id only if the agent counts users on their first request. The named-cookie methods never
 * write to the response. Each source has a hash-returning and a string-returning form, and all of
 * them return 0 or an empty string instead of throwing.
 */
package com.bradarex.khan.agent.tracers.user;

import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.util.IdCodec;
import com.bradarex.khan.agent.util.IdGenerator;
import com.bradarex.khan.agent.tracers.servlet.reflect.ReflectiveResponse;
import com.bradarex.khan.agent.tracers.servlet.reflect.RequestAccessor;

public class UserCookie {

	
	protected static Logger2 LOG = LoggerFactory2.getLogger();
	
	private static final String cookieName = "KHANUSER";

	public static long getUserHash(RequestAccessor request, ReflectiveResponse response) {
		try {
			String cook = request.getHeader("Cookie");
			if (cook != null) {
				int userIndex = cook.indexOf(cookieName);
				if (userIndex >= 0) {
					String user = null;
					// The value starts after the name and its '=' (hence +1) and runs to the next
					// ';' or the end of the header. For example, 'a=1; KHANUSER=xyz; b=2' gives
					// 'xyz'.
					int semicolone = cook.indexOf(';', userIndex);
					if (semicolone > 0)
						user = cook.substring(userIndex + cookieName.length() + 1, semicolone);
					else
						user = cook.substring(userIndex + cookieName.length() + 1);

					try {
						// A value that fails to decode falls through, so a fresh cookie is issued
						// as for a new visitor.
						return IdCodec.decode(user);
					} catch (Throwable t) {
						// ignore
					}
				}
			}

			// 신규
			String newUid = IdCodec.encode(IdGenerator.next());
			// A Max-Age of Integer.MAX_VALUE seconds keeps the cookie effectively forever. With
			// first-request counting off, a new visitor yields 0 and is not counted until it
			// returns with the cookie.
			response.addHeader("Set-Cookie", cookieName + "=" + newUid + "; Path=/; Max-Age=" + Integer.MAX_VALUE);
			if (com.bradarex.khan.agent.KhanAgent.getInstance().getAgentConfig().isActiveUserCountFirstRequest()) {
				return IdCodec.decode(newUid);
			}
		} catch (Throwable t) {
		}

		return 0;
	}
	
	/**
	 * Uses the same extraction for a caller-named cookie and returns the value's String.hashCode.
	 * It returns 0 for a missing name, header or cookie.
	 */
	public static long getUserHashByCookie(RequestAccessor request, ReflectiveResponse response, String cookieName) {
		if(cookieName == null || cookieName.length()==0){
			return 0;
		}
	
		try {
			String cook = request.getHeader("Cookie");
			if (cook == null)
				return 0;
			int userIndex = cook.indexOf(cookieName);
			if (userIndex < 0)
				return 0;
	
			String user = null;
			int semicolone = cook.indexOf(';', userIndex);
			if (semicolone > 0)
				user = cook.substring(userIndex + cookieName.length() + 1, semicolone);
			else
				user = cook.substring(userIndex + cookieName.length() + 1);
			
			if(user==null){
				return 0;
			}
			
			return user.hashCode();
			
		} catch (Throwable t) {
			return 0;
		} 
	}



	/**
	 * String form of getUserHash. It returns the raw cookie value without decoding it. For a new
	 * visitor it returns the issued id when first-request counting is on, and an empty string
	 * otherwise.
	 */
	public static String getUserId(RequestAccessor request, ReflectiveResponse response) {
		try {
			String cook = request.getHeader("Cookie");
			if (cook != null) {
				int userIndex = cook.indexOf(cookieName);
				if (userIndex >= 0) {
					String user = null;
					int semicolone = cook.indexOf(';', userIndex);
					if (semicolone > 0)
						user = cook.substring(userIndex + cookieName.length() + 1, semicolone);
					else
						user = cook.substring(userIndex + cookieName.length() + 1);

					return user;
				}
			}

			// 신규
			String newUid = IdCodec.encode(IdGenerator.next());
			response.addHeader("Set-Cookie", cookieName + "=" + newUid + "; Path=/; Max-Age=" + Integer.MAX_VALUE);
			if (com.bradarex.khan.agent.KhanAgent.getInstance().getAgentConfig().isActiveUserCountFirstRequest()){
				return newUid;
			}else{
				return "";
			}
		} catch (Throwable t) {
		}
		return "";

	}

	/**
	 * String form of getUserHashByCookie; ServletWraper calls it with the configured session id
	 * key.
	 */
	public static String getUserIdByCookie(RequestAccessor request, ReflectiveResponse response, String cookieName) {
		if(cookieName == null || cookieName.length()==0){
			return "";
		}

		try {
			String cook = request.getHeader("Cookie");
			if (cook == null)
				return "";
			int userIndex = cook.indexOf(cookieName);
			if (userIndex < 0)
				return "";

			String user = null;
			int semicolone = cook.indexOf(';', userIndex);
			if (semicolone > 0)
				user = cook.substring(userIndex + cookieName.length() + 1, semicolone);
			else
				user = cook.substring(userIndex + cookieName.length() + 1);
			
			if(user==null){
				return "";
			}
			
			return user;
			
		} catch (Throwable t) {
			
			return "";
		} 
	}
}
