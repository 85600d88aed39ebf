/*
 * Wraps a servlet request and reads its data by reflection against the HttpServletRequest
 * interface, loaded from the request's own class loader. Each getter resolves its Method once,
 * stores it in a per-instance cache keyed by method name, and invokes it on the wrapped request.
 * Session lookups ask only for an existing session. getSessionAttributes passes each key to
 * getSessionAttribute, which also accepts an attribute:field form that reads one field of a stored
 * object.
 */
package com.bradarex.khan.agent.tracers.servlet.reflect;

import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.logging.Logger2;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ReflectiveRequest implements RequestAccessor {

    private Logger2 LOG = LoggerFactory2.getLogger();

    private Object request;
    /**
     * This is the interface class, not the request's concrete class; methods found on it are
     * invoked on the implementing request object.
     */
    private Class requestClass;
    /**
     * Maps a method name to its Method. getRequestUriProperty and getRequestURI share the
     * "getRequestURI" entry, and getSessionAttribute and getSessionAttributes share "getSession"
     * with its boolean parameter.
     */
    private Map methodCache;

    public ReflectiveRequest(Object request) {
        this.request = request;
        try {
            // Loading through the request's class loader gives the interface Class the request
            // actually implements; a Class from another loader would not match the request object.
            requestClass = this.request.getClass().getClassLoader().loadClass("javax.servlet.http.HttpServletRequest");
            methodCache = new HashMap(5);
        } catch (ClassNotFoundException e) {
            if(LOG.isErrorEnabled()) {
                LOG.error("[HttpRequest] Exception get request class", e);
            }
            // A missing interface is logged and rethrown unchecked, so no instance exists without
            // requestClass and methodCache set.
            throw new RuntimeException(e);
        }
    }


	@Override
	public Object getRequest() {
		// Returns the wrapped object as given, with no reflection.
		return this.request;
	}


    @Override
    public String getRequestUriProperty() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // The requestURI property is read through its getter, as the interface has no requestURI().
        String methodName = "getRequestURI";
        Method method = (Method) methodCache.get(methodName);
        if (method == null) {
            method = requestClass.getMethod(methodName);
            methodCache.put(methodName, method);
        }
        return (String) method.invoke(request);
    }

    @Override
    public String getRequestURI() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        String methodName = "getRequestURI";
        Method method = (Method) methodCache.get(methodName);
        if (method == null) {
            method = requestClass.getMethod(methodName);
            methodCache.put(methodName, method);
        }
        return (String) method.invoke(request);
    }

    @Override
    public String getContextPath() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        String methodName = "getContextPath";
        Method method = (Method) methodCache.get(methodName);
        if (method == null) {
            method = requestClass.getMethod(methodName);
            methodCache.put(methodName, method);
        }
        return (String) method.invoke(request);
    }

    @Override
    public String getMethod() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        String methodName = "getMethod";
        Method method = (Method) methodCache.get(methodName);
        if (method == null) {
            method = requestClass.getMethod(methodName);
            methodCache.put(methodName, method);
        }
        return (String) method.invoke(request);
    }

    @Override
    public String getQueryString() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        String methodName = "getQueryString";
        Method method = (Method) methodCache.get(methodName);
        if (method == null) {
            method = requestClass.getMethod(methodName);
            methodCache.put(methodName, method);
        }
        return (String) method.invoke(request);
    }

    @Override
    public Map getParameterMap() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        String methodName = "getParameterMap";
        Method method = (Method) methodCache.get(methodName);
        if (method == null) {
            method = requestClass.getMethod(methodName);
            methodCache.put(methodName, method);
        }
        // The map the request returns is passed on without wrapping.
        return (Map) method.invoke(request);
    }

    @Override
    public String getParameter(String name) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        String methodName = "getParameter";
        Method method = (Method) methodCache.get(methodName);
        if (method == null) {
            method = requestClass.getMethod(methodName, String.class);
            methodCache.put(methodName, method);
        }
        // The cache holds getParameter(String) under its name alone, which is the only signature
        // requested here.
        return (String) method.invoke(request, name);
    }

    @Override
    public String getHeader(String name) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        String methodName = "getHeader";
        Method method = (Method) methodCache.get(methodName);
        if (method == null) {
            // getDeclaredMethod is used on the interface, which declares getHeader itself. The
            // method is made accessible before it is cached.
            method = requestClass.getDeclaredMethod(methodName, String.class);
            method.setAccessible(true);
            methodCache.put(methodName, method);
        }
        return (String) method.invoke(request, name);
    }

    @Override
    public Map getCookieMap() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Map map = new HashMap();
        String methodName = "getCookies";
        Method method = (Method) methodCache.get(methodName);
        if (method == null) {
            method = requestClass.getDeclaredMethod(methodName);
            method.setAccessible(true);
            methodCache.put(methodName, method);
        }
        // A null array gives an empty map. When two cookies share a name, the later one in the
        // array wins.
        Object[] cookies = (Object[]) method.invoke(request);
        if (cookies != null) {
            for (Object cookie : cookies) {
                if(cookie != null) {
                    // getName and getValue are resolved on each cookie's runtime class, per cookie
                    // and outside the cache.
                    map.put((String) cookie.getClass().getMethod("getName").invoke(cookie), (String) cookie.getClass().getMethod("getValue").invoke(cookie));
                }
            }
        }
        return map;
    }

    @Override
    public String getRemoteAddr() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // X-Forwarded-For : 
        // Client IP -> Proxy1 -> Proxy2 -> Proxy3 순서로 들어오면
        // X-Forwarded-For : Client IP, Proxy1, Proxy2
        // Proxy3 의 Ip는 getRemoteAddr()을 쓰면 됨
        String methodName = "getRemoteAddr";
        Method method = (Method) methodCache.get(methodName);
        if (method == null) {
            method = requestClass.getMethod(methodName);
            methodCache.put(methodName, method);
        }
        // Only the container's value is returned; no forwarding header is read, unlike
        // ExchangeRequest.getRemoteAddr.
        return (String) method.invoke(request);
    }

	@Override
	public Object getSessionAttribute(String key) {
		// Every exception below is caught and logged, so the result is null both when nothing is
		// stored and when reflection fails.
		Object rValue = null;
		try {
			String methodName = "getSession";
			Method method = (Method) methodCache.get(methodName);
			if (method == null) {
				// getSession(false) gives null when there is no session yet and creates none.
				method = requestClass.getMethod(methodName, boolean.class);
				methodCache.put(methodName, method);
			}
			Object session = method.invoke(request, false);
			if (session != null) {
				// getAttribute is looked up on the session's runtime class on every call and is
				// not cached.
				Method getAttrMethod = session.getClass().getMethod("getAttribute", String.class);
				method.setAccessible(true);
				// "attribute:field" 형식이면 session attribute의 field 값을 읽는다.
				if(key.indexOf(":") > -1){
					String[] keys = key.split(":");
					// Only keys that split into exactly two parts are read. "user:userId" reads
					// attribute "user", then field "userId". "a:b:c" splits into three parts, and
					// "user:" into one because split drops trailing empty strings, so both return
					// null.
					if(keys != null && keys.length == 2){
						rValue = getAttrMethod.invoke(session, keys[0]);
						if(rValue != null){
							String fieldName = keys[1];
							if(fieldName != null && fieldName.length() > 0){
								// getDeclaredField finds only fields declared by the attribute's
								// own runtime class, not inherited ones. A miss throws
								// NoSuchFieldException, which the catch turns into null.
								Field field = rValue.getClass().getDeclaredField(fieldName);
								field.setAccessible(true);
								rValue = field.get(rValue);
							}
						}
					}
				}else{
					rValue = getAttrMethod.invoke(session, key);
				}
			}
		} catch (Exception e) {
			LOG.error("session getter error. key: {}", key, e);
		}
		return rValue;
	}
	
	@Override
	public Map getSessionAttributes(List keyList) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException{
		// Stays null when there is no session or no keys, so callers get null rather than an empty
		// map in those cases.
		Map map = null;
        String methodName = "getSession";
        Method method = (Method) methodCache.get(methodName);
        if (method == null) {
            method = requestClass.getMethod(methodName, boolean.class);
            methodCache.put(methodName, method);
        }
        
        // Passing false means this call reads attributes without creating a session.
        Object session = method.invoke(request, false);
        if(session == null)
        	return map;
        
        String attributeMethodName = "getAttribute";
        
        if(keyList == null || keyList.size() <= 0)
        	return map;

        map = new HashMap();
        for(Iterator it = keyList.iterator(); it.hasNext();){
        	String key = (String) it.next();
        	// Each key goes through getSessionAttribute, which fetches the session again and
        	// accepts the attribute:field form. A repeated key overwrites its single entry.
        	map.put(key, getSessionAttribute(key));
        }
        
        return map;
	}
	
	
	public static void main(String[] args) {
		String key = "user:userId";
		System.out.println(key);
		System.out.println(key.split(":").length);
		System.out.println(key.split(":")[0]);
		System.out.println(key.split(":")[1]);
		
		System.out.println();
	}

}
