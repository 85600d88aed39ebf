package com.bradarex.khan.agent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

/**
 * -javaagent 진입점 (Premain-Class / Agent-Class).
 * 주입된 코드가 JDK 클래스(java/net, sun/net/www ...)에서도 에이전트를 부를 수 있도록 BootBridge 만 담은
 * jar 를 bootstrap class path 에 붙인 뒤 KhanAgent 를 시작한다. 에이전트 본체는 -javaagent jar 를 읽은
 * 시스템 로더에 남는다 (JDK 9 이상에서 bootstrap 로더는 java.sql 을 보지 못한다).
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
            inst.appendToBootstrapClassLoaderSearch(bootJar("com/bradarex/khan/agent/tracers/BootBridge.class"));
            KhanAgent.start(args, inst);
        } catch (Throwable t) {
            System.err.println("[KhanAgent] Agent disabled: " + t);
        }
    }

    private static JarFile bootJar(String entry) throws Exception {
        File file = File.createTempFile("khan-boot", ".jar");
        file.deleteOnExit();
        JarOutputStream out = new JarOutputStream(new FileOutputStream(file));
        InputStream in = BootDelegateAgent.class.getClassLoader().getResourceAsStream(entry);
        out.putNextEntry(new JarEntry(entry));
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        out.close();
        return new JarFile(file);
    }

    /**
     * 인터셉터 클래스를 읽는 로더. 부모는 이 클래스를 읽은 로더이므로
     * Interceptor 는 InterceptorFactory 가 보는 것과 같은 클래스가 된다.
     */
    public static class DelegateClassLoader extends URLClassLoader {
        public DelegateClassLoader(URL[] urls) {
            super(urls, DelegateClassLoader.class.getClassLoader());
        }
    }
}
