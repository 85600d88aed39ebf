/*
 * Traces outgoing OkHttp3 calls and tags each request with the current transaction id. The
 * constructor tells the base interceptor which classes and which methods to hook, and createTracer
 * runs on each hooked invocation. For a zero-argument invocation on an object whose toString
 * contains "Call", it raises the root tracer's depth. It then puts a copy of the call's request,
 * carrying the id header, back into the call. Last, it fills the HttpTracer with the method, the
 * url from buildUrl and the query.
 */
package com.bradarex.khan.agent.instrument.okhttp;

import com.bradarex.khan.agent.com.esotericsoftware.reflectasm.MethodAccess;
import com.bradarex.khan.agent.util.StringUtils;
import com.bradarex.khan.agent.instrument.finder.AnyClassFinder;
import com.bradarex.khan.agent.instrument.finder.ClassNameFinder;
import com.bradarex.khan.agent.instrument.finder.ClassFinder;
import com.bradarex.khan.agent.instrument.finder.InterfaceFinder;
import com.bradarex.khan.agent.instrument.finder.AnyMethodFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.instrument.interceptor.AbstractInterceptor;
import com.bradarex.khan.agent.tracers.Tracer;
import com.bradarex.khan.agent.tracers.http.HttpTracer;
import com.bradarex.khan.agent.transaction.TransactionStore;

import java.lang.reflect.Field;

public class OkHttp3CallInterceptor extends AbstractInterceptor {
    public OkHttp3CallInterceptor(){

        // A class qualifies if any one of the three finders matches it, and a method qualifies if
        // its name is find or execute.
        super(OkHttp3CallInterceptor.class.getName(),
                new AnyClassFinder(new ClassFinder[]{
                        new ClassNameFinder("okhttp3/internal/connection/ExchangeFinder"),
                        new ClassNameFinder("okhttp3/RealCall"),
                        new InterfaceFinder("okhttp3/Call")

                }),
                null,
                new AnyMethodFinder(new MethodFinder[]{
                        new MethodFinder("find", "/.*/"),
                        new MethodFinder("execute", "/.*/")
                }));
    }

    @Override
    public Tracer createTracer(TransactionStore transactionStore, String className, String methodName, Object invokeClass, Object[] args) {

        if(LOG.isDebugEnabled())
            LOG.debug("********************************** OkHttp3Interceptor Tracer");

        // The tracer is created first and is always returned, even when reading or rewriting the
        // request below fails.
        HttpTracer httpTracer =  new HttpTracer(transactionStore, className, methodName, invokeClass,  args);
        httpTracer.setClientType("okhttp3");

        if(LOG.isDebugEnabled() && args.length > 0)
            LOG.debug("args[1]"+args[0]);

        // Only invocations on objects whose toString contains "Call" are inspected; other hooked
        // objects get a tracer with just the client type set.
        if(invokeClass.toString().contains("Call")) {
            try {
                // A call with arguments is left untouched; only the zero-argument form has its
                // request rewritten and described.
                if (args.length == 0) {
                    // the request is read from the call's private field
                    Field originalRequest = invokeClass.getClass().getDeclaredField("originalRequest");
                    originalRequest.setAccessible(true);

                    Object okHttp3RequestInst = originalRequest.get(invokeClass);
                    Class requestClass = okHttp3RequestInst.getClass();

                    // Parameter types for the builder's header(String, String) lookup.
                    Class[] params = new Class[2];
                    params[0] = String.class;
                    params[1] = String.class;
                    // Stays 1 when the transaction has no root tracer.
                    int requestDepth = 1;

                    if (LOG.isDebugEnabled())
                        LOG.debug("rootTracer=" + TransactionStore.TRANSACTION_BOOK.get().rootTracer);

                    // Each rewritten call raises the root tracer's depth by one and sends the new
                    // value. For example, depth 2 becomes 3, the header ends in "___3", and the
                    // next call then gets 4.
                    if (TransactionStore.TRANSACTION_BOOK.get().rootTracer != null) {
                        requestDepth = TransactionStore.TRANSACTION_BOOK.get().rootTracer.getDepth() + 1;
                        TransactionStore.TRANSACTION_BOOK.get().rootTracer.setDepth(requestDepth);
                    }

                    // Request is immutable: the call gets a copy carrying "khan.tid" (transaction id + "___" + depth).
                    Object requestBuilder = requestClass.getMethod("newBuilder").invoke(okHttp3RequestInst);
                    requestBuilder = requestBuilder.getClass().getMethod("header", params).invoke(requestBuilder, "khan.tid", transactionStore.TRANSACTION_ID + "___" + requestDepth);
                    // The call's field now holds the copy, so the header goes out with the
                    // request. The old request object is still read below; its method and url
                    // match the copy's, since only a header was added.
                    originalRequest.set(invokeClass, requestBuilder.getClass().getMethod("build").invoke(requestBuilder));


                    Object methodObj = requestClass.getMethod("method").invoke(okHttp3RequestInst);
                    Object urlObj = requestClass.getMethod("url").invoke(okHttp3RequestInst);
                    Class urlClass = urlObj.getClass();
                    Object urlSchemeObj = urlClass.getMethod("scheme").invoke(urlObj);
                    Object urlHostObj = urlClass.getMethod("host").invoke(urlObj);
                    // port() is read as a boxed Integer and passed to buildUrl, which decides
                    // whether to print it.
                    Object urlPortObj = urlClass.getMethod("port").invoke(urlObj);
                    Object urlPathObj = urlClass.getMethod("encodedPath").invoke(urlObj);
                    Object urlQueryObj = urlClass.getMethod("query").invoke(urlObj);

                    httpTracer.setDetail(buildUrl((String) urlSchemeObj, (String) urlHostObj, (Integer) urlPortObj, (String) urlPathObj));
                    httpTracer.setQuery((String) urlQueryObj);
                    httpTracer.setMethod((String) methodObj);
                    httpTracer.setTarget(transactionStore.TRANSACTION_ID);
                }

            } catch (Exception e) {
                // Any reflection failure, such as a missing field or method or a failed cast, is
                // only logged, and the tracer is returned with whatever was set before it.
                if(LOG.isErrorEnabled())
                    LOG.error("Can't set header in okhttp3", e);
            }
        }

        return httpTracer;
    }

    // the scheme's default port (80 for http, 443 for https) and unset port (-1) are left out of the url
    private String buildUrl(String urlSchemeObj, String urlHostObj, Integer urlPortObj, String urlPathObj) {
        StringBuffer urlStrBuf = new StringBuffer();
        if (!StringUtils.isEmptyString(urlSchemeObj)) {
            urlStrBuf.append(urlSchemeObj + "://");
        }
        if (!StringUtils.isEmptyString(urlHostObj)) {
            urlStrBuf.append(urlHostObj);
        }
        // The port is printed unless it is -1, 80 with http, or 443 with https. So 443 with http
        // still shows up as ":443".
        if( !(urlPortObj.intValue() == -1 || (urlPortObj.intValue() == 80 && "http".equals(urlSchemeObj)) || (urlPortObj.intValue() == 443 && "https".equals(urlSchemeObj)))){
            urlStrBuf.append(":" + urlPortObj);
        }
        if (StringUtils.isEmptyString(urlPathObj)) {
            urlStrBuf.append("/");
        } else if (!urlPathObj.startsWith("/")) {
            urlStrBuf.append("/" + urlPathObj);
        } else {
            urlStrBuf.append(urlPathObj);
        }
        return urlStrBuf.toString();
    }

    private Object invokeByName(MethodAccess methodAccess, Object methodTargetClassInstance, String methodNameToInvoke) {
        return methodAccess.invoke(methodTargetClassInstance, methodAccess.getIndex(methodNameToInvoke), new Object[0]);
    }

    @Override
    public String getComponentName() {
        return "HTTP";
    }

    public static void main(String[] args) {
        System.out.println(new OkHttp3CallInterceptor().buildUrl( "http", "localhost", 80, "/"));
        System.out.println(new OkHttp3CallInterceptor().buildUrl( "http", "localhost", 443, "/") );
        System.out.println(new OkHttp3CallInterceptor().buildUrl( "http", "localhost", -1, "/")) ;
        System.out.println(new OkHttp3CallInterceptor().buildUrl( "http", "localhost", 8080, "/"));
    }
}
