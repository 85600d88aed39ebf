/*
 * Holds the one agent instance and the shared configuration, and starts the agent in a fixed
 * order: configuration, JDK package opening, built-in then user interceptors, the three
 * TracerBridge methods stored on BootBridge, transformer registration, then services. Because the
 * bridge methods are stored before the transformer is added, they are in place before any class is
 * woven. A shutdown hook later stops the services through ServiceLocator.
 */
package com.bradarex.khan.agent;

import com.bradarex.khan.agent.config.AgentConfig;
import com.bradarex.khan.agent.instrument.InterceptorFactory;
import com.bradarex.khan.agent.instrument.TraceTransformer;
import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.service.DefaultServiceManager;
import com.bradarex.khan.agent.service.ServiceLocator;
import com.bradarex.khan.agent.service.ServiceManager;
import com.bradarex.khan.agent.tracers.BootBridge;
import com.bradarex.khan.agent.tracers.TracerBridge;
import com.bradarex.khan.agent.util.IoUtil;

import java.lang.instrument.Instrumentation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 에이전트 본체: 설정(agentConfig)을 들고, 서비스들을 시작하고 멈춘다.
 * 어떤 에이전트 클래스보다 먼저 getInstance() 가 null 이 아니어야 한다.
 */
public class KhanAgent {

    /**
     * Created when the class initializes, so getInstance never returns null, even before start
     * runs.
     */
    private static final KhanAgent instance = new KhanAgent();

    /**
     * Null until start builds it. ComponentInterceptor reads it in its constructor, so
     * interceptors may only be loaded after this is set.
     */
    public static AgentConfig agentConfig;

    /**
     * Becomes true after initServices and before startServices.
     */
    public static volatile boolean initialized = false;

    public static KhanAgent getInstance() {
        return instance;
    }

    /**
     * BootDelegateAgent 가 부른다. 설정 오류면 에이전트만 꺼지고 애플리케이션은 계속 뜬다.
     */
    public static void start(String args, Instrumentation inst) throws Exception {
        // Only a RuntimeException is caught here. Any other exception from the steps below
        // propagates to BootDelegateAgent, which prints it and disables the agent.
        try {
            agentConfig = new AgentConfig(instance);
        } catch (RuntimeException e) {
            IoUtil.println("[KhanAgent] Agent disabled: " + e.getMessage());
            return;
        }
        openJdkPackages(inst);
        InterceptorFactory.loadInterceptors();
        InterceptorFactory.loadUserInterceptors();
        // getMethod throws NoSuchMethodException if TracerBridge has no method with these exact
        // parameter types, and that aborts start.
        BootBridge.exitMethod = TracerBridge.class.getMethod("exit", Object.class, int.class, Object.class);
        BootBridge.exitWithErrorMethod = TracerBridge.class.getMethod("exitWithError", Throwable.class, Object.class);
        BootBridge.enterMethod = TracerBridge.class.getMethod("enter", String.class, String.class, String.class, Object.class, Object[].class);
        // true makes the transformer retransform-capable, so it is also applied to classes loaded
        // before the agent.
        inst.addTransformer(new TraceTransformer(instance), true);
        LoggerFactory2.getLogger().info("[KhanAgent] TraceTransformer registered");

        DefaultServiceManager serviceManager = new DefaultServiceManager(agentConfig);
        ServiceLocator.setServiceManager(serviceManager);
        serviceManager.initServices();
        initialized = true;
        serviceManager.startServices();
        LoggerFactory2.getLogger().info("[KhanAgent] Services started");

        // Runs shutdown when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread("khan-shutdown") {
            public void run() {
                instance.shutdown();
            }
        });
    }

    /**
     * JDK 9 이상: 에이전트가 리플렉션으로 읽는 JDK 내부 필드/메소드(Thread.threadLocals, HttpURLConnection ...)를
     * 에이전트에게 연다. Java 8 에는 모듈이 없으므로 아무것도 하지 않는다.
     */
    private static void openJdkPackages(Instrumentation inst) {
        try {
            Map<String, Set<Module>> opens = new HashMap<String, Set<Module>>();
            for (String pkg : new String[] { "java.lang", "java.net", "sun.net.www.protocol.http" }) {
                opens.put(pkg, Collections.singleton(KhanAgent.class.getModule()));
            }
            // Opens the three packages of java.base, the module of Object, to the agent's module.
            // It adds no reads, exports, uses or provides.
            inst.redefineModule(Object.class.getModule(), Collections.<Module>emptySet(), Collections.<String, Set<Module>>emptyMap(),
                    opens, Collections.<Class<?>>emptySet(), Collections.<Class<?>, java.util.List<Class<?>>>emptyMap());
        } catch (Throwable e) {
        }
    }

    public AgentConfig getAgentConfig() {
        return agentConfig;
    }

    /**
     * If start returned early, no service manager was set and nothing is stopped.
     */
    public void shutdown() {
        ServiceManager serviceManager = ServiceLocator.getServiceManager();
        if (serviceManager != null) {
            serviceManager.stopServices();
        }
    }
}
