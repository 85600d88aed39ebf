package com.bradarex.khan.agent.instrument.httpurl;

import com.bradarex.khan.agent.instrument.finder.AnyClassFinder;
import com.bradarex.khan.agent.instrument.finder.ClassFinder;
import com.bradarex.khan.agent.instrument.finder.AnyMethodFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.instrument.interceptor.AbstractInterceptor;
import com.bradarex.khan.agent.org.joor.Reflect;
import com.bradarex.khan.agent.tracers.Tracer;
import com.bradarex.khan.agent.tracers.http.HttpTracer;
import com.bradarex.khan.agent.transaction.TransactionStore;

/**
 * HttpUrlConnection Client
 */
public class HttpUrlConnectionInterceptor extends AbstractInterceptor {

    public HttpUrlConnectionInterceptor() {

        super(HttpUrlConnectionInterceptor.class.getName(),
                new AnyClassFinder(new ClassFinder[]{
                        new ClassFinder("java/net/HttpURLConnection"),
                        new ClassFinder("sun/net/www/protocol/http/HttpURLConnection")
                }),
                null,
                new AnyMethodFinder(new MethodFinder[]{
                        new MethodFinder("connect", "/.*/"),
                        new MethodFinder("followRedirect", "/.*/"),
                        new MethodFinder("getResponseCode", "/.*/")
                })
        );
    }

    @Override
    public String getComponentName() {
        return "HTTP";
    }

    @Override
    public Tracer createTracer(TransactionStore ts, String className, String methodName, Object object, Object[] args) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("********************************** URLConnectionInterceptor Tracer");
        }
        // No root tracer means no transaction on this thread, so the call is not traced and no
        // header is added.
        if (TransactionStore.TRANSACTION_BOOK.get().rootTracer == null) {
            return null;
        }

        // Both matched classes report under the one JDK class name.
        HttpTracer tracer = new HttpTracer(ts, "java/net/HttpURLConnection", methodName, object, args);
        tracer.setClientType("httpurlconn");
        tracer.setTarget(ts.TRANSACTION_ID);

        // add header
        try {
            // The root tracer's depth is raised and stored back on every matched call before the
            // header is tried. A root depth of 3 gives the transaction id followed by ___4 and
            // leaves the root at 4.
            int depth = 1;
            if (TransactionStore.TRANSACTION_BOOK.get().rootTracer != null) {
                depth = TransactionStore.TRANSACTION_BOOK.get().rootTracer.getDepth() + 1;
                TransactionStore.TRANSACTION_BOOK.get().rootTracer.setDepth(depth);
            }

            // Reflection is used because the target is typed Object. Any failure, such as adding a
            // property to an already connected request, is swallowed, and the tracer is still
            // returned.
            Reflect.on(object).call("addRequestProperty", "khan.tid", ts.TRANSACTION_ID + "___" + depth).get();
        } catch (Exception e) {
        }

        return tracer;
    }
}
