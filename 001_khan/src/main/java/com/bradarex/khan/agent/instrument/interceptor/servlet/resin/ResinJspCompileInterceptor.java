/*
 * Hooks any compile method on Resin's JspManager and returns a ResinCompileErrorTracer carrying
 * the JSP path taken from the second argument when one is present. It extends ServletInterceptor
 * rather than the base servlet interceptor used by the request hooks.
 */
package com.bradarex.khan.agent.instrument.interceptor.servlet.resin;

import com.bradarex.khan.agent.instrument.finder.AnyClassFinder;
import com.bradarex.khan.agent.instrument.finder.ClassFinder;
import com.bradarex.khan.agent.instrument.finder.AnyMethodFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.instrument.servlet.ServletInterceptor;
import com.bradarex.khan.agent.tracers.Tracer;
import com.bradarex.khan.agent.tracers.servlet.resin.ResinCompileErrorTracer;
import com.bradarex.khan.agent.transaction.TransactionStore;

/**
 * Capture JSP compilation errors
 */
public class ResinJspCompileInterceptor extends ServletInterceptor {

	public ResinJspCompileInterceptor() {
		super(
				ResinJspCompileInterceptor.class.getName(),
				new AnyClassFinder(
						new ClassFinder[]{new ClassFinder("com/caucho/jsp/JspManager")}
						),
						null, 
						new AnyMethodFinder(
								new MethodFinder[]{
										new MethodFinder("compile", "/.*/"),
								}
						)
		);
	}

	@Override
	public String getComponentName() {
		return "JSP";
	}


	@Override
	public Tracer createTracer(TransactionStore store, String className, String methodName, Object invocationTarget, Object[] args) {
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("[ResinJSPCompileInterceptor] ********************* Error " + methodName + "() called"); 
		}


		String path = "";
		// Path extraction is best effort: a null args array or a non-String second argument is
		// swallowed, leaving the path empty.
		try {
			// A one-argument compile call keeps the empty path; e.g. compile(x, "/a.jsp") yields
			// "/a.jsp".
			if (args.length > 1) {
				path = (String) args[1];
			}
		} catch (Exception e) {}
		
		// The tracer is created whether or not a path was found.
		return new ResinCompileErrorTracer(store, className, methodName, path);
		
	}
	

}
