/*
 * Defines the built-in interceptor that traces Struts action execute calls and reports them under
 * the Struts component type.
 */
package com.bradarex.khan.agent.instrument.interceptor.framework;

import com.bradarex.khan.agent.instrument.finder.AnyClassFinder;
import com.bradarex.khan.agent.instrument.finder.ClassFinder;
import com.bradarex.khan.agent.instrument.finder.InterfaceFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.instrument.interceptor.AbstractInterceptor;
import com.bradarex.khan.agent.instrument.interceptor.ComponentTypes;

public class FrameworkInterceptor extends AbstractInterceptor {

    /**
     * Struts actions' execute, any descriptor: Struts 1 Action subclasses, and Struts 2 classes
     * implementing xwork2 Action or extending ActionSupport.
     */
    public FrameworkInterceptor() {
        super(FrameworkInterceptor.class.getName(),
                new AnyClassFinder(new ClassFinder[]{
                        new ClassFinder("org/apache/struts/action/Action"),
                        new InterfaceFinder("com/opensymphony/xwork2/Action"),
                        new ClassFinder("com/opensymphony/xwork2/ActionSupport")
                }),
                null,
                new MethodFinder("execute", "/.*/")
        );
    }

    @Override
    public String getComponentName() {
        return ComponentTypes.STRUTS_TYPE;
    }
}
