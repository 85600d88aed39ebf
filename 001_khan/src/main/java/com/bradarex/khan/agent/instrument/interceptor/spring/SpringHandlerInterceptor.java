/*
 * Treats Spring MVC entry points as servlet requests. Classes implementing HttpRequestHandler, or
 * matched as FrameworkServlet or HttpServletBean, have their request-handling methods wrapped, and
 * every call gets a ServletTracer built from the target and arguments. The component name is
 * reported as POJO even though tracing goes through ServletInterceptor.
 */
package com.bradarex.khan.agent.instrument.interceptor.spring;

import com.bradarex.khan.agent.instrument.finder.AnyClassFinder;
import com.bradarex.khan.agent.instrument.finder.AnyMethodFinder;
import com.bradarex.khan.agent.instrument.finder.ClassFinder;
import com.bradarex.khan.agent.instrument.finder.InterfaceFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.instrument.servlet.ServletInterceptor;
import com.bradarex.khan.agent.tracers.Tracer;
import com.bradarex.khan.agent.tracers.servlet.ServletTracer;
import com.bradarex.khan.agent.transaction.TransactionStore;

public class SpringHandlerInterceptor extends ServletInterceptor {

    public SpringHandlerInterceptor() {
        // All three method finders share the (HttpServletRequest, HttpServletResponse)V descriptor
        // with javax.servlet types, so methods taking other request or response types are not
        // matched. The slash-wrapped do.* name is written as a pattern covering names such as
        // doGet and doPost.
        super(SpringHandlerInterceptor.class.getName(),

                // class
                new AnyClassFinder(
                        // interface
                        new InterfaceFinder("org/springframework/web/HttpRequestHandler"),
                        new ClassFinder("org/springframework/web/servlet/FrameworkServlet"),
                        new ClassFinder("org/springframework/web/servlet/HttpServletBean")
                ),

                null,

                new AnyMethodFinder(
                        // method
                        new MethodFinder("/do.*/", "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V"),
                        new MethodFinder("service", "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V"),
                        new MethodFinder("handleRequest", "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V")
                ));
    }

    @Override
    public Tracer createTracer(TransactionStore store, String className, String methodName, Object target, Object[] args) {
        return new ServletTracer(store, className, methodName, target, args);
    }

    @Override
    public String getComponentName() {
        return "POJO";
    }

}
