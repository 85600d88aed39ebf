/*
 * Gives tracer code one set of request getters, whether the source is a servlet request or an
 * exchange object. Most methods let reflection failures surface as checked exceptions.
 */
package com.bradarex.khan.agent.tracers.servlet.reflect;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

/**
 * 공통 request 접근 인터페이스.
 */
public interface RequestAccessor {
	Object getRequest();
	
    /**
     * In ReflectiveRequest this calls the same getter as getRequestURI, sharing one cached Method.
     */
    String getRequestUriProperty() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException;
    
    String getRequestURI() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException;
    
    String getContextPath() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException;

    String getMethod() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException;

    String getQueryString() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException;

    Map getParameterMap() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException;

    String getParameter(String name) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException;

    String getHeader(String name) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException;

    Map getCookieMap() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException;

    String getRemoteAddr() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException;

    /**
     * Declares no checked exceptions; the servlet implementation catches failures itself and
     * returns null.
     */
    Object getSessionAttribute(String key);

    /**
     * May return null instead of a map, as the servlet implementation does when there is no
     * session or no keys.
     */
    Map getSessionAttributes(List keyList) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException;
}
