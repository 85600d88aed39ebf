/*
 * Linux setup: commands run as /bin/sh -c command, environment read from env.
 */
package com.bradarex.khan.agent.util.shell;

public class LinuxShell extends Shell {

    public LinuxShell() {
        useShell = true;
        shellPath = "/bin/sh";
        shellOption = "-c";
        envCommand = "env";
    }

}
