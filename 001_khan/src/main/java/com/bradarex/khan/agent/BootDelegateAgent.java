package com.bradarex.khan.agent;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarFile;

/**
 * -javaagent 진입점 (Premain-Class / Agent-Class).
 * 주입된 코드가 JDK 클래스(java/sql, java/net ...)에서도 에이전트 클래스를 찾을 수 있도록
 * 에이전트 jar 를 bootstrap class path 에 붙인 뒤, bootstrap 에서 읽은 KhanAgent 를 시작한다.
 */
public class BootDelegateAgent {

    public static void premain(String args, Instrumentation inst) {
        start(args, inst);
    }

    public static void agentmain(String args, Instrumentation inst) {
        start(args, inst);
    }

    private static void start(String args, Instrumentation inst) {
        try {
            File agentJar = new File(BootDelegateAgent.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            inst.appendToBootstrapClassLoaderSearch(new JarFile(agentJar));
            Class.forName("com.bradarex.khan.agent.KhanAgent", true, null)
                    .getMethod("start", String.class, Instrumentation.class).invoke(null, args, inst);
        } catch (Throwable t) {
            System.err.println("[KhanAgent] Agent disabled: " + t);
        }
    }

    /**
     * 인터셉터 클래스를 읽는 로더. 부모는 이 클래스를 읽은 로더(bootstrap)이므로
     * Interceptor 는 InterceptorFactory 가 보는 것과 같은 클래스가 된다.
     */
    public static class DelegateClassLoader extends URLClassLoader {
        public DelegateClassLoader(URL[] urls) {
            super(urls, DelegateClassLoader.class.getClassLoader());
        }
    }
}
