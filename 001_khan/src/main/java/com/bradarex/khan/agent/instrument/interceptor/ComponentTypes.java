/*
 * Constant labels that interceptors return from getComponentName to classify traced work; every
 * interceptor shown here reports POJO_TYPE.
 */
package com.bradarex.khan.agent.instrument.interceptor;

public interface ComponentTypes {
    String WEB_TYPE = "WEB";
    String POJO_TYPE = "POJO";
    String JDBC_TYPE = "JDBC";
    String STRUTS_TYPE = "Struts";
    String IBATIS_TYPE = "iBatis";
    String MYBATIS_TYPE = "MyBatis";
    String EJB_TYPE = "EJB";
    String FILTER_TYPE = "Filter";
    String HIBERNATE_TYPE = "Hibernate";
    String JSP_TYPE = "JSP";
    String FILE = "File";
    String INFINISPAN_TYPE = "Infinispan";
    String HTTP = "HTTP";
}
