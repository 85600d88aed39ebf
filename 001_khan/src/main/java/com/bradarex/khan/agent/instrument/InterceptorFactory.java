/*
 * Builds and holds the interceptors the agent applies. loadInterceptors fills
 * interceptorClassNames with built-in interceptor class names, choosing optional groups from the
 * agent configuration. It then instantiates each one through a DelegateClassLoader into
 * interceptorMap, keyed by class name. loadUserInterceptors adds CustomInterceptor entries parsed
 * from user properties into the same map, so it must run after loadInterceptors, and
 * getInterceptors snapshots the map on its first call. Separate lists hold the annotation
 * interceptors and the interceptors registered at runtime, and findInterceptor searches the latter
 * by name.
 */
package com.bradarex.khan.agent.instrument;

import com.bradarex.khan.agent.BootDelegateAgent;
import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.instrument.finder.AnyMethodFinder;
import com.bradarex.khan.agent.instrument.finder.ClassNameFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.instrument.interceptor.AnnotationInterceptor;
import com.bradarex.khan.agent.instrument.interceptor.CustomInterceptor;
import com.bradarex.khan.agent.instrument.interceptor.Interceptor;
import com.bradarex.khan.agent.instrument.interceptor.MethodInterceptor;
import com.bradarex.khan.agent.instrument.interceptor.component.ComponentInterceptor;
import com.bradarex.khan.agent.instrument.interceptor.cxf.CxfErrorInterceptor;
import com.bradarex.khan.agent.instrument.interceptor.framework.FrameworkInterceptor;
import com.bradarex.khan.agent.instrument.interceptor.http.httpclient.HttpClientInterceptor;
import com.bradarex.khan.agent.instrument.interceptor.http.httpcomponents.HttpComponentsInterceptor;
import com.bradarex.khan.agent.instrument.httpurl.HttpUrlConnectionInterceptor;
import com.bradarex.khan.agent.instrument.okhttp.OkHttp3CallInterceptor;
import com.bradarex.khan.agent.instrument.interceptor.http.okhttp.OkHttp3CallbackInterceptor;
import com.bradarex.khan.agent.instrument.resttemplate.RestTemplateInterceptor;
import com.bradarex.khan.agent.instrument.interceptor.spring.RequestMappingAnnotationInterceptor;
import com.bradarex.khan.agent.instrument.interceptor.trace.TraceMethodAnnotationInterceptor;
import com.bradarex.khan.agent.instrument.jaxrs.DeleteMethodAnnotation;
import com.bradarex.khan.agent.instrument.jaxrs.GetMethodAnnotation;
import com.bradarex.khan.agent.instrument.jaxrs.HeadMethodAnnotation;
import com.bradarex.khan.agent.instrument.jaxrs.PostMethodAnnotation;
import com.bradarex.khan.agent.instrument.jaxrs.PutMethodAnnotation;
import com.bradarex.khan.agent.instrument.jdbc.ConnectionInterceptor;
import com.bradarex.khan.agent.instrument.jdbc.DataSourceInterceptor;
import com.bradarex.khan.agent.instrument.jdbc.HikariConfigInterceptor;
import com.bradarex.khan.agent.instrument.jdbc.MyBatisInterceptor;
import com.bradarex.khan.agent.instrument.jdbc.PreparedStatementInterceptor;
import com.bradarex.khan.agent.instrument.jdbc.ResultSetInterceptor;
import com.bradarex.khan.agent.instrument.jdbc.SqlMapInterceptor;
import com.bradarex.khan.agent.instrument.jdbc.StatementCloseInterceptor;
import com.bradarex.khan.agent.instrument.jdbc.StatementInterceptor;
import com.bradarex.khan.agent.instrument.jndi.JndiLookupInterceptor;
import com.bradarex.khan.agent.instrument.log4j.Log4jInterceptor;
import com.bradarex.khan.agent.instrument.log4j2.Log4j2Interceptor;
import com.bradarex.khan.agent.instrument.logging.logback.LogbackLoggerInterceptor;
import com.bradarex.khan.agent.instrument.logging.slf4j.Slf4jSimpleLoggerInterceptor;
import com.bradarex.khan.agent.instrument.interceptor.servlet.AsyncServletInterceptor;
import com.bradarex.khan.agent.instrument.servlet.HttpServletResponseInterceptor;
import com.bradarex.khan.agent.instrument.servlet.JspInterceptor;
import com.bradarex.khan.agent.instrument.servlet.ServletInterceptor;
import com.bradarex.khan.agent.instrument.interceptor.servlet.jetty.JettyErrorInterceptor;
import com.bradarex.khan.agent.instrument.interceptor.servlet.jetty.JettyHandlerInterceptor;
import com.bradarex.khan.agent.instrument.interceptor.servlet.jeus.JeusJspCompileInterceptor;
import com.bradarex.khan.agent.instrument.interceptor.servlet.jeus.JeusJspExecuteInterceptor;
import com.bradarex.khan.agent.instrument.interceptor.servlet.resin.ResinErrorInterceptor;
import com.bradarex.khan.agent.instrument.interceptor.servlet.resin.ResinJspCompileInterceptor;
import com.bradarex.khan.agent.instrument.interceptor.servlet.tomcat.TomcatAdapterInterceptor;
import com.bradarex.khan.agent.instrument.interceptor.servlet.tomcat.TomcatCatalinaInterceptor;
import com.bradarex.khan.agent.instrument.interceptor.servlet.tomcat.TomcatErrorInterceptor;
import com.bradarex.khan.agent.instrument.interceptor.servlet.tomcat.TomcatJspServletInterceptor;
import com.bradarex.khan.agent.instrument.interceptor.servlet.undertow.UndertowJspInterceptor;
import com.bradarex.khan.agent.instrument.interceptor.servlet.weblogic.JavelinxJspInterceptor;
import com.bradarex.khan.agent.instrument.interceptor.servlet.weblogic.WebAppExecuteInterceptor;
import com.bradarex.khan.agent.instrument.interceptor.servlet.weblogic.WebLogicErrorInterceptor;
import com.bradarex.khan.agent.instrument.springbatch.SpringBatchJobLauncherInterceptor;
import com.bradarex.khan.agent.instrument.springbatch.SpringBatchStepInterceptor;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * create interceptors
 *
 */

public final class InterceptorFactory {
    private static Logger2 LOG = LoggerFactory2.getLogger();

    /**
     * The list grows on every registerBuiltinInterceptors call and is never cleared, so calling
     * loadInterceptors twice lists each name again.
     */
    public final static List interceptorClassNames = new ArrayList();

    /**
     * The order of this list matters only until loading: the names become keys of a HashMap, so
     * getInterceptors does not follow this order, and a name added more than once yields a single
     * map entry.
     */
    private static void registerBuiltinInterceptors() {
        // tomcat
        interceptorClassNames.add(TomcatCatalinaInterceptor.class.getName());
        interceptorClassNames.add(TomcatAdapterInterceptor.class.getName());
        interceptorClassNames.add(TomcatJspServletInterceptor.class.getName());
        interceptorClassNames.add(TomcatErrorInterceptor.class.getName());

        // undertow
        interceptorClassNames.add(UndertowJspInterceptor.class.getName());

        // Weblogic
        interceptorClassNames.add(WebAppExecuteInterceptor.class.getName());
        interceptorClassNames.add(WebLogicErrorInterceptor.class.getName());
        interceptorClassNames.add(JavelinxJspInterceptor.class.getName());

        // JEUS
        interceptorClassNames.add(JeusJspExecuteInterceptor.class.getName());
        interceptorClassNames.add(JeusJspCompileInterceptor.class.getName());

        // Jetty
        interceptorClassNames.add(JettyHandlerInterceptor.class.getName());
        interceptorClassNames.add(JettyErrorInterceptor.class.getName());

        // Resin
        interceptorClassNames.add(ResinErrorInterceptor.class.getName());
        interceptorClassNames.add(ResinJspCompileInterceptor.class.getName());

        // JSP
        interceptorClassNames.add(JspInterceptor.class.getName());

        // Servlet
        interceptorClassNames.add(ServletInterceptor.class.getName());
        interceptorClassNames.add(HttpServletResponseInterceptor.class.getName());

        // Async Servlet
        if (KhanAgent.getInstance().agentConfig.isAsyncServletEnabled()) {
            interceptorClassNames.add(AsyncServletInterceptor.class.getName());
        }
        interceptorClassNames.add(ServletInterceptor.class.getName());
        interceptorClassNames.add(HttpServletResponseInterceptor.class.getName());

        // The optional groups depend on flags from KhanAgent.getInstance().agentConfig, so the
        // configuration must be loaded before this runs. With SQL capture off, none of these six
        // JDBC interceptors is registered; iBATIS and MyBatis have their own flags below.
        if (KhanAgent.getInstance().agentConfig.sqlCaptureEnabled) {
            interceptorClassNames.add(DataSourceInterceptor.class.getName());
            interceptorClassNames.add(StatementInterceptor.class.getName());
            interceptorClassNames.add(ConnectionInterceptor.class.getName());
            interceptorClassNames.add(PreparedStatementInterceptor.class.getName());
            interceptorClassNames.add(StatementCloseInterceptor.class.getName());
            interceptorClassNames.add(ResultSetInterceptor.class.getName());
        }
        interceptorClassNames.add(ComponentInterceptor.class.getName());
        interceptorClassNames.add(FrameworkInterceptor.class.getName());

        if (KhanAgent.getInstance().agentConfig.isIbatisInterceptorEnabled()) {
            interceptorClassNames.add(SqlMapInterceptor.class.getName());
        }
        if (KhanAgent.getInstance().agentConfig.isMybatisInterceptorEnabled()) {
            interceptorClassNames.add(MyBatisInterceptor.class.getName());
        }
        if (KhanAgent.getInstance().agentConfig.isJndiLookupEnabled()) {
            interceptorClassNames.add(JndiLookupInterceptor.class.getName());
        }

        // One flag controls all the outgoing HTTP client interceptors: RestTemplate, HttpClient,
        // HttpComponents, the OkHttp3 call and callback interceptors, and HttpURLConnection.
        if (KhanAgent.getInstance().agentConfig.isHttpInterceptorEnabled()) {
            interceptorClassNames.add(RestTemplateInterceptor.class.getName());

            interceptorClassNames.add(HttpClientInterceptor.class.getName());
            interceptorClassNames.add(HttpComponentsInterceptor.class.getName());
            interceptorClassNames.add(OkHttp3CallInterceptor.class.getName());
            interceptorClassNames.add(OkHttp3CallbackInterceptor.class.getName());
            interceptorClassNames.add(HttpUrlConnectionInterceptor.class.getName());
        }

        interceptorClassNames.add(MethodInterceptor.class.getName());
        interceptorClassNames.add(CxfErrorInterceptor.class.getName());

        if (KhanAgent.getInstance().agentConfig.isLoggingInterceptorEnabled()) {
            interceptorClassNames.add(Log4jInterceptor.class.getName());
            interceptorClassNames.add(Log4j2Interceptor.class.getName());
            interceptorClassNames.add(Slf4jSimpleLoggerInterceptor.class.getName());
            interceptorClassNames.add(LogbackLoggerInterceptor.class.getName());
        }

        // Spring Batch Interceptor
        if (KhanAgent.getInstance().agentConfig.isSpringBatchInterceptorEnabled()) {
            interceptorClassNames.add(SpringBatchJobLauncherInterceptor.class.getName());
            interceptorClassNames.add(SpringBatchStepInterceptor.class.getName());
        }
        // HikariConfigInterceptor is registered regardless of any flag, unlike the JDBC group
        // above.
        interceptorClassNames.add(HikariConfigInterceptor.class.getName());
    }

    /**
     * The map stays null until loadInterceptors runs. getInterceptors and getInterceptor
     * dereference it, and accepted user entries are put into it.
     */
    private static Map interceptorMap;

    /**
     * Add basic interceptor to map(interceptor class name as a key)
     */
    public static Map loadInterceptors() {
        registerBuiltinInterceptors();

        interceptorMap = new HashMap(interceptorClassNames.size());

        // Load Interceptors from class name.
        String iName = null;
        Class interceptorClass;
        // A single loader, given no URLs of its own, is created for each call and used for every
        // built-in name.
        final URLClassLoader classLoader = new BootDelegateAgent.DelegateClassLoader(new URL[0]);
        for (String interceptorClassName : (List<String>) interceptorClassNames) {
            try {
                iName = interceptorClassName;
                // Each name is loaded and instantiated on its own. An exception from a missing
                // class or a failing constructor is printed, logged as a warning, and the loop
                // moves on to the next name.
                interceptorClass = classLoader.loadClass(interceptorClassName);
                // A loaded class that is not an Interceptor is only traced and is never
                // instantiated.
                if (Interceptor.class.isAssignableFrom(interceptorClass)) {
                    // newInstance needs an accessible no-argument constructor; without one it
                    // throws, and the catch below handles it.
                    Interceptor interceptor = (Interceptor) interceptorClass.newInstance();
                    if (interceptor != null) {
                        interceptorMap.put(interceptorClassName, interceptor);
                    }
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("interceptor " + iName + " loaded");
                    }
                } else {
                    if (LOG.isTraceEnabled()) LOG.trace(interceptorClass + " interceptor notAssignableForm InterceptorDefiniton");
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (LOG.isWarnEnabled()) {
                    LOG.warn("exception while loading/initializing interceptor " + iName, e);
                }
            }
        }
        if (LOG.isTraceEnabled()) LOG.trace("[InterceptorFactory] Interceptors=" + interceptorMap);

        // This message is logged even when some interceptors failed to load above.
        if (LOG.isInfoEnabled()) LOG.info("All interceptors loaded successfully");

        return interceptorMap;
    }

    /**
     * Get interceptor values
     */
    private static List interceptorCache;

    /**
     * Copies the map's values lazily on the first call and returns that same list afterwards.
     * Interceptors put into interceptorMap after the first call, such as user interceptors loaded
     * later, therefore do not appear. Calling it before loadInterceptors throws
     * NullPointerException.
     */
    public static List getInterceptors() {
        if (interceptorCache == null) {
            interceptorCache = new ArrayList(interceptorMap.values());
        }

        return interceptorCache;
    }

    /**
     * Lookup uses the fully qualified class name as the key; user interceptors are keyed by their
     * class name pattern instead.
     */
    public static Interceptor getInterceptor(String interceptorClassName) {
        return (Interceptor) interceptorMap.get(interceptorClassName);
    }

    // user custom interceptor

    /**
     * Load user interceptors
     */
    public static void loadUserInterceptors() {
        // Must follow loadInterceptors, because accepted entries are put into interceptorMap.
        parseUserInterceptors(KhanAgent.agentConfig.getEnvInterceptors());
    }

    /**
     * Parse user interceptor properties (class name pattern to method name patterns)
     *
     * @param extInterceptorProperties user interceptor properties
     */
    private static void parseUserInterceptors(final Properties extInterceptorProperties) {
        // Each property key is a class name regex, and its value is a comma-separated list of
        // method name regexes; a null or empty set only logs that no file is defined.
        if (extInterceptorProperties != null && !extInterceptorProperties.isEmpty()) {
            for (Map.Entry entry : extInterceptorProperties.entrySet()) {
                // All whitespace is removed from the key before any check, so " com.* " is treated
                // as com.* and rejected below.
                String className = ((String) entry.getKey()).replaceAll("\\s+", "");
                ClassNameFinder classNameFinder = null;
                MethodFinder methodMatcher = null;

                // check class name pattern
                try {
                    // Entries equal to one of these catch-all patterns are skipped with a warning.
                    // Only exact equality is checked, so a narrower pattern such as com.foo.*
                    // passes.
                    if (className.equals(".*") || className.equals("*") || className.equals("/") || className.equals(".") || className.equals("\\") ||
                            className.equals("com.*") || className.equals("org.*") || className.equals("com/.*") ||
                            className.equals("org/.*") || className.equals("net.*") || className.equals("io.*") ||
                            className.equals("net/.*") || className.equals("io/.*") || className.equals("java.*") ||
                            className.equals("javax.*") || className.equals("java/.*") || className.equals("javax/.*")) {
                        if (LOG.isWarnEnabled()) LOG.warn("Skip entry: " + entry);
                        continue;
                    }

                    // The pattern is compiled only to check its syntax and is then discarded; a
                    // PatternSyntaxException skips the whole entry.
                    Pattern.compile(className);
                    classNameFinder = new ClassNameFinder(className);
                } catch (PatternSyntaxException e) {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn("Invalid class name: " + className + " in " + KhanAgent.agentConfig.getUserInterceptorFile());
                        LOG.warn("Skip entry: " + entry);
                    }
                    continue;
                }

                // check method name pattern
                String methodsStr = ((String) entry.getValue()).replaceAll("\\s+", "");
                String arr[] = null;
                MethodFinder methodFinder[] = null;
                // An empty value, after whitespace removal, selects every method of the matching
                // classes through MethodInterceptor.allMethodMatcher.
                if ("".equals(methodsStr)) {
                    methodMatcher = MethodInterceptor.allMethodMatcher;
                } else {
                    arr = methodsStr.split(",");
                    for (int i = 0, length = arr.length; i < length; i++) {
                        String methodValue = arr[i];

                        if (methodValue.contains(":")) {
                            String sp[] = methodValue.split(":", -1);
                            // The method finder later receives this part as it is, slashes
                            // included.
                            arr[i] = sp[0];

                            // register the method pattern with the value after ':'. An invalid pattern
                            // registers nothing, and the other entries still load.
                            String methodNamePattern = normalizePackage(sp[0]);
                            if (methodNamePattern != null) {
                                try {
                                    KhanAgent.agentConfig.putPatternValues(Pattern.compile(toSlashPath(className) + "." + methodNamePattern), sp[1]);
                                } catch (PatternSyntaxException ignored) {
                                }
                            }
                        } else {
                            arr[i] = methodValue;
                        }
                    }

                    // Every method item must compile; the first invalid one nulls the whole array,
                    // so the entry gets no method matcher and is skipped below.
                    methodFinder = new MethodFinder[arr.length];

                    for (int i = 0, length = arr.length; i < length; i++) {
                        try {
                            Pattern.compile(arr[i]);
                            methodFinder[i] = new MethodFinder(arr[i], "/.*/");
                        } catch (PatternSyntaxException e) {
                            if (LOG.isWarnEnabled()) {
                                LOG.warn("Invalid method name: " + arr[i] + " in user interceptor file.");
                                LOG.warn("Skip entry: " + entry);
                            }
                            methodFinder = null;
                            break;
                        }
                    }

                    if (methodFinder != null) {
                        methodMatcher = new AnyMethodFinder(methodFinder);
                    }
                }

                // An entry becomes a CustomInterceptor only when both finders were built. It is
                // stored under its class pattern, so a later entry with the same key after
                // whitespace removal replaces an earlier one.
                if (classNameFinder != null && methodMatcher != null) {
                    final CustomInterceptor interceptor = new CustomInterceptor(className, classNameFinder, null, methodMatcher);
                    if (LOG.isInfoEnabled()) {
                        LOG.info("Add User interceptor: [" + className + "|" + methodsStr + "]");
                    }

                    interceptorMap.put(className, interceptor);
                }
            }

            if (LOG.isInfoEnabled()) {
                LOG.info("User interceptors loaded successfully.");
            }
        } else if (LOG.isInfoEnabled()) {
            LOG.info("No User interceptors file defined.");
        }
    }


    // annotations
    private static List annotationInterceptors = new CopyOnWriteArrayList();

    /**
     * Every call appends all seven annotation interceptors again rather than replacing the list,
     * and returns the shared list itself.
     */
    public static List createAnnotationInterceptors() {
        annotationInterceptors.add(new RequestMappingAnnotationInterceptor("SpringAnnotation"));
        annotationInterceptors.add(new GetMethodAnnotation("GETAnnotation"));
        annotationInterceptors.add(new PostMethodAnnotation("POSTAnnotation"));
        annotationInterceptors.add(new PutMethodAnnotation("PUTAnnotation"));
        annotationInterceptors.add(new HeadMethodAnnotation("HEADAnnotation"));
        annotationInterceptors.add(new DeleteMethodAnnotation("DELETEAnnotation"));
        annotationInterceptors.add(new TraceMethodAnnotationInterceptor("TraceMethodAnnotation"));

        return annotationInterceptors;
    }

    // interceptors registered at runtime
    private static List registeredInterceptors = new CopyOnWriteArrayList();

    public static List getRegisteredInterceptors() {
        return registeredInterceptors;
    }

    /**
     * The list is copy-on-write, so registration may run while findInterceptor iterates without a
     * ConcurrentModificationException.
     */
    public static void registerInterceptor(Interceptor interceptor) {
        registeredInterceptors.add(interceptor);
    }

    /**
     * Returns the first registered interceptor with this name. When none matches, a new,
     * unregistered AnnotationInterceptor is created on each call, so repeated misses return
     * distinct objects.
     */
    public static Interceptor findInterceptor(String name) {
        for (Interceptor interceptor : (List<Interceptor>) registeredInterceptors) {
            if (interceptor.getName().equals(name)) {
                return interceptor;
            }
        }

        return new AnnotationInterceptor(name);
    }


    // Support method functions

    private static String toSlashPath(String path) {
        // Converts a dotted class pattern to internal slash form while keeping a '.' that comes
        // before '*' as a regex wildcard: com.foo.* becomes com/foo.*, and com.foo.Svc becomes
        // com/foo/Svc. A null or dot-free path yields an empty string.
        StringBuffer sb = new StringBuffer();
        if (path == null || !path.contains(".")) {
            return sb.toString();
        }

        int targetLength = path.length();
        for (int i = 0; i < targetLength; i++) {
            char cha = path.charAt(i);
            if (cha == '.') {
                if (i + 1 != targetLength && path.charAt(i + 1) == '*') {
                    sb.append(cha);
                } else {
                    sb.append("/");
                }
            } else {
                sb.append(cha);
            }
        }
        return sb.toString();
    }

    private static String normalizePackage(String methodName) {
        String str = null;

        if (methodName != null && methodName.length() > 2) {
            if (methodName.indexOf("/") == 0) {
                str = methodName.substring(1);
            }
            // The trailing slash is removed only after a leading one has been stripped.
            if (str != null && str.lastIndexOf("/") == str.length() - 1) {
                str = str.substring(0, str.length() - 1);
            }
        }
        return str;
    }
}
