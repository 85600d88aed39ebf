/*
 * Declares a servlet-style interceptor on Undertow's HttpServerExchange.setStatusCode with
 * component name JSP, and leaves tracer creation to BaseServletInterceptor.
 */
package com.bradarex.khan.agent.instrument.interceptor.servlet.undertow;

import com.bradarex.khan.agent.instrument.finder.AnyClassFinder;
import com.bradarex.khan.agent.instrument.finder.AnyMethodFinder;
import com.bradarex.khan.agent.instrument.finder.ClassFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.instrument.servlet.BaseServletInterceptor;
import com.bradarex.khan.agent.instrument.interceptor.servlet.tomcat.TomcatAdapterInterceptor;

public class UndertowJspInterceptor extends BaseServletInterceptor{

	public UndertowJspInterceptor() {
		// registered under the Tomcat adapter interceptor's name
		super(TomcatAdapterInterceptor.class.getName(),

            new AnyClassFinder(
                    new ClassFinder("io/undertow/server/HttpServerExchange")
            ),

            null,

            new AnyMethodFinder(
                    new MethodFinder("setStatusCode", "/.*/")
            ));
	}

	public String getComponentName(){
		return "JSP";
	}
}
