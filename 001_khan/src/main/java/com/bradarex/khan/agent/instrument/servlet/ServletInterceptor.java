/*
 * For each matched servlet service call, fills in the root tracer's client address from the
 * request and returns an HttpRequestTracer. The default constructor targets servlets and Spring's
 * dispatcher classes. The four-argument constructor lets subclasses such as JspInterceptor supply
 * other finders while keeping this createTracer.
 */
package com.bradarex.khan.agent.instrument.servlet;

import com.bradarex.khan.agent.instrument.finder.AnyClassFinder;
import com.bradarex.khan.agent.instrument.finder.AnyMethodFinder;
import com.bradarex.khan.agent.instrument.finder.ClassFinder;
import com.bradarex.khan.agent.instrument.finder.InterfaceFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.tracers.RootTracer;
import com.bradarex.khan.agent.tracers.Tracer;
import com.bradarex.khan.agent.tracers.servlet.HttpRequestTracer;
import com.bradarex.khan.agent.tracers.servlet.reflect.ReflectiveRequest;
import com.bradarex.khan.agent.tracers.servlet.reflect.RequestAccessor;
import com.bradarex.khan.agent.transaction.TransactionStore;
import com.bradarex.khan.agent.util.StringUtils;

/**
 * Intercepts servlet service methods.
 * 
 * Records the client address on the root tracer when it is not known yet.
 */
public class ServletInterceptor extends BaseServletInterceptor {

	public ServletInterceptor() {
		// Matches the generic service(ServletRequest, ServletResponse) signature, plus service or
		// doService with HTTP request and response types.
		this(	ServletInterceptor.class.getName(),
				// Class Conditional
				new AnyClassFinder(
						new InterfaceFinder("javax/servlet/Servlet"),
						new ClassFinder("javax/servlet/http/HttpServlet"), 
						new ClassFinder("javax/servlet/GenericServlet"), 
						new ClassFinder("org/springframework/web/servlet/FrameworkServlet"),
						new ClassFinder("org/springframework/web/servlet/DispatcherServlet")
				),

				// scope
				null,

				// method conditional
				new AnyMethodFinder(
						new MethodFinder("/service/", "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V"), 
						new MethodFinder("/service|doService/", "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V")
				)
		);
	}

	public ServletInterceptor(String name, ClassFinder classFinder, MethodFinder excludeMethodMatcher, MethodFinder includeMethodMatcher) {
		super(name, classFinder, excludeMethodMatcher, includeMethodMatcher);
	}

	/**
	 * An HttpRequestTracer is returned whether or not a root tracer exists and even if reading the
	 * address fails.
	 */
	@Override
	public Tracer createTracer(TransactionStore transactionStore, String className, String methodName, Object thiz, Object[] args) {
		try {
			RootTracer rootTracer = TransactionStore.TRANSACTION_BOOK.get().rootTracer;
			if(rootTracer != null) {
				// Every matched signature has the request first, and ReflectiveRequest reads it
				// through reflection.
				RequestAccessor request = new ReflectiveRequest(args[0]);
				if (StringUtils.isEmptyString(rootTracer.getClientIp()) || "0.0.0.0".equals(rootTracer.getClientIp())) {
					rootTracer.setClientIp(request.getRemoteAddr());
				}

				
			}
		} catch (Exception e) {
			// ignore error
			if(LoggerFactory2.getLogger().isErrorEnabled()) {
				// Errors are logged but do not stop tracer creation below.
				LoggerFactory2.getLogger().error("ServletInterceptor Error", e);
			}
		}
		
		return new HttpRequestTracer(transactionStore, className, methodName, thiz, args);
	}
}
