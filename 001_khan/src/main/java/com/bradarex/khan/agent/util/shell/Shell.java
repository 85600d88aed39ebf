/*
 * Runs commands as child processes, by default wrapped in an OS shell as shellPath shellOption
 * command, with an environment captured from that shell. createForCurrentOs picks a subclass from
 * os.name and has it run its envCommand once, storing each output line as a NAME=value entry that
 * later processes receive. Each run overwrites the shared command, process, stream and reader
 * fields, so one Shell runs one command at a time: callers read the returned output reader, then
 * call clear to close the streams and destroy the process.
 */
package com.bradarex.khan.agent.util.shell;

import com.bradarex.khan.agent.logging.LoggerFactory2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public abstract class Shell {


    /**
     * Read once at construction; isWindows and isLinux match its upper-cased prefix.
     */
    String osName;

    String envCommand;

    /**
     * Null until initEnvironment succeeds; Runtime.exec treats null as inheriting the agent's own
     * environment. prependEnvironment, getEnvironmentValue and getEnvironmentAsList iterate it, so
     * they need it set.
     */
    String[] environment;

    /**
     * When false, buildShellCommand passes the command as the only argument, with no shell
     * wrapping.
     */
    boolean useShell = true;

    String shellPath;
    String shellOption;

    String command;
    Process process;
    InputStream input;
    InputStream errorStream;
    BufferedReader outputReader;
    BufferedReader errorReader;


    
    public Shell() {
        osName = System.getProperty("os.name");
    }

    
    /**
     * Matching is by upper-cased prefix: "Windows 10" gives WindowsShell, "Linux" gives
     * LinuxShell, and any other name, such as "Mac OS X", gives GenericShell.
     */
    public static Shell createForCurrentOs() {
        String osName;
        Shell implementation = null;

        osName = System.getProperty("os.name");

        if (osName.toUpperCase().startsWith("WIN"))
            implementation = new WindowsShell();
        else if (osName.toUpperCase().startsWith("LINUX"))
            implementation = new LinuxShell();
        else
            implementation = new GenericShell();

        implementation.initEnvironment();

        return implementation;
    }

    
    public boolean isWindows() {
        if (osName.toUpperCase().startsWith("WIN")) {
            return true;
        } else {
            return false;
        }
    }

    
    public boolean isLinux() {
        if (osName.toUpperCase().startsWith("LINUX")) {
            return true;
        } else {
            return false;
        }
    }

    
    /**
     * Runs while environment is still null, so the env command inherits and prints the agent's
     * environment. On IOException the field stays null; the finally block always calls clear to
     * release the process.
     */
    private void initEnvironment() {
        BufferedReader reader = null;

        try {
            List result = new ArrayList();
            reader = executeCommand(envCommand);
            String line = null;
            while ((line = reader.readLine()) != null)
                result.add(line);

            environment = (String[]) result.toArray(new String[result.size()]);
        } catch (IOException e) {
            LoggerFactory2.getLogger().error("initEnvironment", e);
        } finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (Exception ignore) {
                }
            clear();
        }
    }

    
    public BufferedReader startProcess() throws IOException {
        // Passing an argument array keeps the command text as a single shell argument instead of
        // having exec split it on spaces.
        process = Runtime.getRuntime().exec(buildShellCommand(command), environment);
        input = process.getInputStream();
        errorStream = process.getErrorStream();
        outputReader = new BufferedReader(new InputStreamReader(input));
        errorReader = new BufferedReader(new InputStreamReader(errorStream));
        return outputReader;
    }

    
    public BufferedReader executeCommand(String command) throws IOException {
        this.command = command;
        return startProcess();
    }

    
    public BufferedReader runCommand(String command, String[] environmentAdditions)
            throws IOException {
        // The additions stay in environment afterwards, so repeated calls keep accumulating
        // entries.
        prependEnvironment(environmentAdditions);
        return executeCommand(command);
    }

    
    /**
     * New entries come first and duplicates are kept: prepending ["A=1"] to ["PATH=/bin"] gives
     * ["A=1", "PATH=/bin"], so getEnvironmentValue finds a prepended value before an older one
     * with the same name.
     */
    public void prependEnvironment(String[] newVariables) {
        Vector temp = new Vector();

        for (int i = 0; i < newVariables.length; ++i) {
            temp.addElement(newVariables[i]);
        }
        for (int i = 0; i < environment.length; ++i) {
            temp.addElement(environment[i]);
        }

        environment = new String[temp.size()];
        temp.copyInto(environment);
    }

    
    public void prependEnvironmentEntry(String entry) {
        String[] temp = new String[1];
        temp[0] = entry;
        prependEnvironment(temp);
    }

    
    /**
     * Splits on the first "=" and trims both sides, so "PATH = /bin" yields key "PATH" and value
     * "/bin". Entries without "=" are skipped; returns null when no entry matches.
     */
    public String getEnvironmentValue(String key) {
        for (int i = 0; i < environment.length; ++i) {
            int index = environment[i].indexOf("=");
            if (index > -1) {
                if (environment[i].substring(0, index).trim().equals(key)) {
                    return environment[i].substring(index + 1).trim();
                }
            }
        }
        return null;
    }

    
    /**
     * For LinuxShell, "ls -l" becomes ["/bin/sh", "-c", "ls -l"].
     */
    private String[] buildShellCommand(String command) {
        if (useShell) {
            return new String[]{shellPath, shellOption, command};
        } else {
            return new String[]{command};
        }

    }

    
    /**
     * Each close is attempted independently with failures ignored, and the fields are then nulled,
     * so a second clear does nothing and the next run starts fresh.
     */
    public void clear() {
        command = null;

        if (outputReader != null)
            try {
                outputReader.close();
            } catch (Exception ignore) {
            }

        if (errorReader != null)
            try {
                errorReader.close();
            } catch (Exception ignore) {
            }

        if (input != null)
            try {
                input.close();
            } catch (Exception ignore) {
            }

        if (errorStream != null)
            try {
                errorStream.close();
            } catch (Exception ignore) {
            }

        if (process != null)
            try {
                process.destroy();
            } catch (Exception ignore) {
            }

        outputReader = null;
        errorReader = null;
        input = null;
        errorStream = null;
        process = null;
    }

    
    /**
     * Copies into a new list, so changing the list does not alter the environment array.
     */
    public List getEnvironmentAsList() {
        List result = new ArrayList();

        for (String s : environment) {
            result.add(s);
        }

        return result;
    }


    
    /**
     * Replaces the array handed to the next started process.
     */
    public void setEnvironment(String[] environment) {
        this.environment = environment;
    }

    
    public String getShellPath() {
        return shellPath;
    }

    
    public void setShellPath(String shellPath) {
        this.shellPath = shellPath;
    }

    
    public String getCommand() {
        return command;
    }

    
    public void setCommand(String command) {
        this.command = command;
    }

    
    public Process getProcess() {
        return process;
    }

    
    public void setProcess(Process process) {
        this.process = process;
    }

    
    public InputStream getInput() {
        return input;
    }

    
    public void setInput(InputStream input) {
        this.input = input;
    }

    
    public InputStream getErrorStream() {
        return errorStream;
    }

    
    public void setErrorStream(InputStream errorStream) {
        this.errorStream = errorStream;
    }

    
    public BufferedReader getOutputReader() {
        return outputReader;
    }

    public void setOutputReader(BufferedReader outputReader) {
        this.outputReader = outputReader;
    }

    
    public BufferedReader getErrorReader() {
        return errorReader;
    }

    
    public void setErrorReader(BufferedReader errorReader) {
        this.errorReader = errorReader;
    }
}
