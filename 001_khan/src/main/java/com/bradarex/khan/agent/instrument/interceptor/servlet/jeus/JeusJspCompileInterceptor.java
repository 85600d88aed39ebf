/*
 * Hooks JEUS JSP compilation and returns a JeusCompileErrorTracer for each matched call, so that
 * compile failures can be attached to the transaction. The class matcher accepts either of two
 * compiler classes or the JSP engine. The method matcher accepts a no-argument compile or
 * parseAndCompile with its full descriptor. No invocation data is read.
 */
package com.bradarex.khan.agent.instrument.interceptor.servlet.jeus;

import com.bradarex.khan.agent.instrument.finder.AnyClassFinder;
import com.bradarex.khan.agent.instrument.finder.AnyMethodFinder;
import com.bradarex.khan.agent.instrument.finder.ClassFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.instrument.interceptor.AbstractInterceptor;
import com.bradarex.khan.agent.tracers.Tracer;
import com.bradarex.khan.agent.tracers.servlet.jeus.JeusCompileErrorTracer;
import com.bradarex.khan.agent.transaction.TransactionStore;

/**
 * Capture errors during jsp compilation for jeus
 */
public class JeusJspCompileInterceptor extends AbstractInterceptor {

	public JeusJspCompileInterceptor() {
		// Class and method matchers are independent sets, so any listed class paired with either
		// listed method signature qualifies.
		super(
				JeusJspCompileInterceptor.class.getName(),
				new AnyClassFinder(
						new ClassFinder[]{
								new ClassFinder("jeus/servlet/jsp/compiler/SunJavaCompiler"),
								new ClassFinder("jeus/servlet/jsp/compiler/SunJavaCompiler2"),
								new ClassFinder("jeus/servlet/jsp/JspEngine")
						}
						), 
						null, 
						new AnyMethodFinder(
								new MethodFinder[]{
										new MethodFinder("compile", "()V"),
										new MethodFinder("parseAndCompile", "(Ljeus/servlet/loader/JspReloader;[J)Ljeus/servlet/loader/JspClassLoader;")
								}
								)
		);
	}

	@Override
	public String getComponentName() {
		return "JSP";
	}


	@Override
	public Tracer createTracer(TransactionStore store, String className, String methodName, Object invocationTarget, Object[] param) {
		
		// The path argument is always empty, because neither matched signature carries a JSP path,
		// and the target and arguments are not passed on.
		return new JeusCompileErrorTracer(store, className, methodName, "");
		
	}
	

}
