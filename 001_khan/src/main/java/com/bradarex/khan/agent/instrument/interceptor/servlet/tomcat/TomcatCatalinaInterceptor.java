/*
 * Hooks Catalina.stop, with any descriptor, to shut the agent down together with Tomcat. It prints
 * a notice, stops the agent's services through the service locator and then shuts down the agent
 * instance, in that order. An Exception from either step is logged at error level. The hook
 * returns null, so no tracer is created for the stop call.
 */
package com.bradarex.khan.agent.instrument.interceptor.servlet.tomcat;

import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.instrument.finder.ClassFinder;
import com.bradarex.khan.agent.instrument.finder.AnyMethodFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.instrument.interceptor.AbstractInterceptor;
import com.bradarex.khan.agent.service.ServiceLocator;
import com.bradarex.khan.agent.tracers.Tracer;
import com.bradarex.khan.agent.transaction.TransactionStore;

/**
 * An interceptor for stopping Khan on Tomcat shutdown
 */
public class TomcatCatalinaInterceptor extends AbstractInterceptor {

	public TomcatCatalinaInterceptor() {
		super(
				TomcatCatalinaInterceptor.class.getName(),
				new ClassFinder("org/apache/catalina/startup/Catalina"),
				null, 
				new AnyMethodFinder(
						new MethodFinder[]{
								new MethodFinder("stop", "/.*/")
						}
				)
		);
	}

	@Override
	public String getComponentName() {
		return "POJO";
	}


	@Override
	public Tracer createTracer(TransactionStore store, String className, String methodName, Object invocationTarget, Object[] param) {
	
		try { 
			
			System.out.println("KHAN Agent shutting down...");
			
			// Services are stopped before the agent itself.
			ServiceLocator.getServiceManager().stopServices();
			
			KhanAgent.getInstance().shutdown();
			
		} catch (Exception e) {
			if (LoggerFactory2.getLogger().isErrorEnabled()) {
				LoggerFactory2.getLogger().error("CatalinaInterceptor Error", e);
			}
		} 
		
		return null;

	}
	
}
