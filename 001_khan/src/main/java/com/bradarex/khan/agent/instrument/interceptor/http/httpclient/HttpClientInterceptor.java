package com.bradarex.khan.agent.instrument.interceptor.http.httpclient;

import com.bradarex.khan.agent.instrument.finder.ClassFinder;
import com.bradarex.khan.agent.instrument.finder.ClassNameFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.instrument.interceptor.AbstractInterceptor;
import com.bradarex.khan.agent.org.joor.Reflect;
import com.bradarex.khan.agent.tracers.RootTracer;
import com.bradarex.khan.agent.tracers.Tracer;
import com.bradarex.khan.agent.tracers.http.HttpTracer;
import com.bradarex.khan.agent.transaction.TransactionStore;

/**
 * Apache Commons HttpClient 3 client. Every executeMethod overload ends in the three-argument one,
 * so each call is traced once; HttpTracer reads the status code from the HttpMethod in args[1].
 */
public class HttpClientInterceptor extends AbstractInterceptor {

    public HttpClientInterceptor() {
        this(HttpClientInterceptor.class.getName(),
                new ClassNameFinder("org/apache/commons/httpclient/HttpClient"),
                null,
                new MethodFinder("executeMethod", "(Lorg/apache/commons/httpclient/HostConfiguration;Lorg/apache/commons/httpclient/HttpMethod;Lorg/apache/commons/httpclient/HttpState;)I")
        );
    }

    protected HttpClientInterceptor(String name, ClassFinder classFinder, MethodFinder excludeMethodMatcher, MethodFinder includeMethodMatcher) {
        super(name, classFinder, excludeMethodMatcher, includeMethodMatcher);
    }

    @Override
    public String getComponentName() {
        return "HTTP";
    }

    @Override
    public Tracer createTracer(TransactionStore ts, String className, String methodName, Object object, Object[] args) {
        HttpTracer tracer = newTracer(ts, className, methodName, object, args, "httpclient3");
        if (tracer == null) {
            return null;
        }

        try {
            setUrl(tracer, Reflect.on(args[1]).call("getURI").get().toString());
            tracer.setMethod((String) Reflect.on(args[1]).call("getName").get());
            Reflect.on(args[1]).call("addRequestHeader", "khan.tid", nextTid(ts)).get();
        } catch (Exception e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Can't set header in httpclient3", e);
            }
        }

        return tracer;
    }

    /**
     * Outside a traced transaction no tracer is created (null), as for HttpURLConnection.
     */
    protected static HttpTracer newTracer(TransactionStore ts, String className, String methodName, Object object, Object[] args, String clientType) {
        if (TransactionStore.TRANSACTION_BOOK.get().rootTracer == null) {
            return null;
        }
        HttpTracer tracer = new HttpTracer(ts, className, methodName, object, args);
        tracer.setClientType(clientType);
        tracer.setTarget(ts.TRANSACTION_ID);
        return tracer;
    }

    /**
     * The URL up to '?' becomes the detail and the rest the query, e.g. "http://h:8080/a?b=1"
     * gives "http://h:8080/a" and "b=1".
     */
    public static void setUrl(HttpTracer tracer, String url) {
        int queryStart = url.indexOf('?');
        tracer.setDetail(queryStart < 0 ? url : url.substring(0, queryStart));
        tracer.setQuery(queryStart < 0 ? null : url.substring(queryStart + 1));
    }

    /**
     * The khan.tid header value: transaction id + "___" + the root tracer's depth raised by one,
     * which the root keeps.
     */
    public static String nextTid(TransactionStore ts) {
        RootTracer root = TransactionStore.TRANSACTION_BOOK.get().rootTracer;
        int depth = root.getDepth() + 1;
        root.setDepth(depth);
        return ts.TRANSACTION_ID + "___" + depth;
    }
}
