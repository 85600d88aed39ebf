/*
 * Takes a one-time snapshot of the process. It records the process id, the OS architecture, name,
 * version, processor count and environment, and the runtime's class paths, JVM arguments, library
 * path and a copy of the system properties. collect runs the three collectors in turn. Each
 * collector can also be called alone and fills only its own fields, so getters for fields never
 * collected return null, or 0 for the processor count. The inner JvmProperty writes a name/value
 * pair as a two-element JSON array.
 */
package com.bradarex.khan.agent.jvm;

import com.bradarex.khan.agent.util.shell.ProcessIdentifier;
import com.bradarex.khan.agent.util.shell.Shell;
import com.bradarex.khan.agent.org.json.simple.JSONArray;
import com.bradarex.khan.agent.org.json.simple.JSONStreamAware;

import java.io.IOException;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JvmInfo {
    private String javaPid;
    private String osArch;
    private int osProcessors;
    private String osName;
    private String osVersion;
    private List osEnvironment;

    private String bootClassPath;
    private String classPath;
    private List inputArguments;
    private String libraryPath;

    private Map systemProperties;

    public JvmInfo() {
    }

    public void collect() {
        collectJavaPid();
        collectOsInfo();
        collectRuntimeInfo();
    }

    public void collectJavaPid() {
        javaPid = ProcessIdentifier.getProcessId("");
    }

    public void collectOsInfo() {
        OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
        osArch = osBean.getArch();
        osProcessors = osBean.getAvailableProcessors();
        osName = osBean.getName();
        osVersion = osBean.getVersion();

        // The environment is read through a Shell chosen for the running OS and stored as the list
        // it returns.
        Shell shell = Shell.createForCurrentOs();
        osEnvironment = shell.getEnvironmentAsList();
    }

    public void collectRuntimeInfo() {
        RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean();
        // Only runtimes that support a boot class path report one. From Java 9 on this check is
        // false, so bootClassPath stays null.
        if (bean.isBootClassPathSupported()) {
            bootClassPath = bean.getBootClassPath();
        }
        classPath = bean.getClassPath();
        // These are the options passed to the JVM itself, not the arguments of the main method.
        inputArguments = bean.getInputArguments();
        libraryPath = bean.getLibraryPath();
        Map properties = bean.getSystemProperties();

        // Entries are copied one by one into a new HashMap held by this object, so the stored map
        // is independent of the map the bean returned.
        systemProperties = new HashMap();
        for(Object key : properties.keySet()) {
            systemProperties.put(key, properties.get(key));
        }
    }

    public String getJavaPid() {
        return javaPid;
    }

    public String getOsArch() {
        return osArch;
    }

    public int getOsProcessors() {
        return osProcessors;
    }

    public String getOsName() {
        return osName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public List getOsEnvironment() {
        return osEnvironment;
    }

    public String getBootClassPath() {
        return bootClassPath;
    }

    public String getClassPath() {
        return classPath;
    }

    public List getInputArguments() {
        return inputArguments;
    }

    public String getLibraryPath() {
        return libraryPath;
    }

    public Map getSystemProperties() {
        return systemProperties;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("JVMInfo{");
        sb.append("javaPID='").append(javaPid).append('\'');
        sb.append(", osArch='").append(osArch).append('\'');
        sb.append(", osProcessors=").append(osProcessors);
        sb.append(", osName='").append(osName).append('\'');
        sb.append(", osVersion='").append(osVersion).append('\'');
        sb.append(", osEnv=").append(osEnvironment);
        sb.append(", bootClassPath='").append(bootClassPath).append('\'');
        sb.append(", classPath='").append(classPath).append('\'');
        sb.append(", inputArguments=").append(inputArguments);
        sb.append(", libraryPath='").append(libraryPath).append('\'');
        // The output includes the full environment and every system property, so it can be long.
        sb.append(", systemProperties=").append(systemProperties);
        sb.append('}');
        return sb.toString();
    }

    /**
     * A non-static inner class, so each JvmProperty must be created from an enclosing instance, as
     * in jvmInfo.new JvmProperty(name, value).
     */
    public class JvmProperty implements JSONStreamAware {

        private String name;
        private String value;

        public JvmProperty(String name, String value) {
            this.name = name;
            this.value = value;
        }


        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public void writeJSONString(Writer writer) throws IOException {
            // Produces a two-element array with the name first and the value second.
            JSONArray.writeJSONString(Arrays.asList(name, value), writer);
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("Property{");
            sb.append("name='").append(name).append('\'');
            sb.append(", value='").append(value).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }


}
