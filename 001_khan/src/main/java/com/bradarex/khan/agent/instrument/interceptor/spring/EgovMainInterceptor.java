/*
 * Traces two handler methods of EgovMainController, forwardPageWithMenuNo and getMgtMainPage, as
 * POJO components. Each matched call gets a DefaultTracer whether or not a root tracer exists;
 * SocketConnectInterceptor checks for one first.
 */
package com.bradarex.khan.agent.instrument.interceptor.spring;

import com.bradarex.khan.agent.instrument.finder.AnyClassFinder;
import com.bradarex.khan.agent.instrument.finder.AnyMethodFinder;
import com.bradarex.khan.agent.instrument.finder.ClassFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.instrument.interceptor.AbstractInterceptor;
import com.bradarex.khan.agent.tracers.DefaultTracer;
import com.bradarex.khan.agent.tracers.Tracer;
import com.bradarex.khan.agent.transaction.TransactionStore;

public class EgovMainInterceptor extends AbstractInterceptor {

    public EgovMainInterceptor() {
        // Descriptors must match exactly: forwardPageWithMenuNo takes a java.util.Map while
        // getMgtMainPage takes Spring's ModelMap, and both return a String. A method with one of
        // these names but other parameters is not matched.
        super(EgovMainInterceptor.class.getName(),

                // class
                new AnyClassFinder(
                        new ClassFinder("egovframework/let/main/web/EgovMainController")
                ),

                null,

                new AnyMethodFinder(
                        // method
                        new MethodFinder("forwardPageWithMenuNo", "(Ljavax/servlet/http/HttpServletRequest;Ljava/util/Map;)Ljava/lang/String;"),
                        new MethodFinder("getMgtMainPage", "(Ljavax/servlet/http/HttpServletRequest;Lorg/springframework/ui/ModelMap;)Ljava/lang/String;")
                )
        );
    }

    @Override
    public Tracer createTracer(TransactionStore store, String className, String methodName, Object target, Object[] args) {

        if (LOG.isDebugEnabled()) {
            LOG.debug(">>>>>>>> The TestInterceptor/thiz=");
        }

        // The target and args are handed on to the tracer unchanged.
        return new DefaultTracer(store, className, methodName, target, args);
    }

    @Override
    public String getComponentName() {
        return "POJO";
    }

}
