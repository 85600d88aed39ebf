package com.bradarex.khan.agent.instrument.interceptor.component;

import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.instrument.finder.InterfaceFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.instrument.interceptor.AbstractInterceptor;
import com.bradarex.khan.agent.instrument.interceptor.ComponentTypes;

public class ComponentInterceptor extends AbstractInterceptor {

    /**
     * Servlet filters' doFilter, when enable.filter.interceptor is on. Otherwise the class matcher
     * is null and no class is instrumented for it.
     */
    public ComponentInterceptor() {
        super(ComponentInterceptor.class.getName(),
                KhanAgent.agentConfig.isFilterInterceptorEnabled() ? new InterfaceFinder("javax/servlet/Filter") : null,
                null,
                new MethodFinder("doFilter", "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V")
        );
    }

    @Override
    public String getComponentName() {
        return ComponentTypes.FILTER_TYPE;
    }
}
