package com.bradarex.khan.agent.instrument.interceptor.servlet.tomcat;

import com.bradarex.khan.agent.instrument.finder.AnyMethodFinder;
import com.bradarex.khan.agent.instrument.finder.InterfaceFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.instrument.servlet.BaseServletInterceptor;

/**
 * A servlet interceptor for Tomcat
 */
public class TomcatAdapterInterceptor extends BaseServletInterceptor {

	/**
	 * Matches by interface, so classes found through Coyote's Adapter are candidates. The request
	 * handling itself comes from BaseServletInterceptor.
	 */
	public TomcatAdapterInterceptor() {
		super(
				TomcatAdapterInterceptor.class.getName(),
				new InterfaceFinder("org/apache/coyote/Adapter"),
				null, 
				new AnyMethodFinder(new MethodFinder[]{
						new MethodFinder("service", "(Lorg/apache/coyote/Request;Lorg/apache/coyote/Response;)V"),
						new MethodFinder("event", "(Lorg/apache/coyote/Request;Lorg/apache/coyote/Response;Lorg/apache/tomcat/util/net/SocketStatus;)Z")
						})
		);
	}

	@Override
	public String getComponentName() {
		return "JSP";
	}

	
}
