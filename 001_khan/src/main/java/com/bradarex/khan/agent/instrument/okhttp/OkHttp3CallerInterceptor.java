/*
 * Adds the transaction id to the header map passed into an HTTP caller's OkHttp request-building
 * methods, before the request is built. It hooks generateRequestForGet and generateRequestForPost
 * and locates the header map by argument position. It then raises the root tracer's depth and puts
 * "khan.tid" = id + "___" + depth into that map. The returned HttpTracer only has its client type
 * set; url, method and status are not filled in here.
 */
package com.bradarex.khan.agent.instrument.okhttp;

import com.bradarex.khan.agent.instrument.finder.AnyClassFinder;
import com.bradarex.khan.agent.instrument.finder.ClassNameFinder;
import com.bradarex.khan.agent.instrument.finder.ClassFinder;
import com.bradarex.khan.agent.instrument.finder.AnyMethodFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.instrument.interceptor.AbstractInterceptor;
import com.bradarex.khan.agent.tracers.Tracer;
import com.bradarex.khan.agent.tracers.http.HttpTracer;
import com.bradarex.khan.agent.transaction.TransactionStore;

import java.lang.reflect.Method;
import java.util.HashMap;

public class OkHttp3CallerInterceptor extends AbstractInterceptor {

    private Class targetClass = null;

    public OkHttp3CallerInterceptor(){
        super(
            OkHttp3CallerInterceptor.class.getName(),
            new AnyClassFinder(new ClassFinder[]{
                new ClassNameFinder("kcb/commons/caller/http/client/impl/OkHttp")
            }),
            null,
            new AnyMethodFinder(new MethodFinder[]{
                new MethodFinder("generateRequestForGet", "/.*/"),
                new MethodFinder("generateRequestForPost", "/.*/")
            }));
    }

    @Override
    public Tracer createTracer(TransactionStore transactionStore, String className, String methodName, Object invokeClass, Object[] args) {

        if(LOG.isDebugEnabled()) {
            LOG.debug("********************************** OkHttp3KCBInterceptor Tracer");
        }

        HttpTracer httpTracer =  new HttpTracer(transactionStore, className, methodName, invokeClass,  args);
        httpTracer.setClientType("okhttp3");

        // position of the request header map in the intercepted method's arguments
        int headerIdx = 5;

        // The header map is the sixth argument for GET and the seventh for POST; any other method
        // name keeps index 5.
        if("generateRequestForGet".equals(methodName)) {
            headerIdx = 5;
        }else if("generateRequestForPost".equals(methodName)) {
            headerIdx = 6;
        }

        if(LOG.isDebugEnabled()) {
            LOG.debug("requestHeader: " + args[headerIdx]);
        }

        // Only a HashMap or a subclass of it is written to. A null or any other map type leaves
        // the request without the header, but the tracer is still returned.
        if(args[headerIdx] != null && args[headerIdx] instanceof HashMap) {
            try {
                Class headerClass = args[headerIdx].getClass();
                int requestDepth = 1;

                if(LOG.isDebugEnabled()) {
                    LOG.debug("rootTracer=" + TransactionStore.TRANSACTION_BOOK.get().rootTracer);
                }

                if( TransactionStore.TRANSACTION_BOOK.get().rootTracer != null ) {
                    // Same depth rule as the other interceptors: depth 0 becomes 1 and yields the
                    // suffix "___1".
                    requestDepth = TransactionStore.TRANSACTION_BOOK.get().rootTracer.getDepth() + 1;
                    TransactionStore.TRANSACTION_BOOK.get().rootTracer.setDepth(requestDepth );
                }
                // put is looked up with Object parameters to match HashMap's erased signature. An
                // existing khan.tid entry is replaced, not duplicated.
                Method putMethod = headerClass.getMethod("put", Object.class, Object.class );
                putMethod.invoke(args[headerIdx], new String("khan.tid"), new String(transactionStore.TRANSACTION_ID + "___" + requestDepth));
            } catch (Exception e) {
                if(LOG.isErrorEnabled()) {
                    LOG.error("Can't set header in OkHttp3", e);
                }
            }
        }

        return httpTracer;
    }

    @Override
    public String getComponentName() {
        return "HTTP";
    }
}
