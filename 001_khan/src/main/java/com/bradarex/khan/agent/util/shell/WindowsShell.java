/*
 * Windows setup: commands run as CMD /C command, environment read from SET output.
 */
package com.bradarex.khan.agent.util.shell;

public class WindowsShell extends Shell {


    public WindowsShell() {
        useShell = true;
        shellPath = "CMD";
        shellOption = "/C";

        envCommand = "SET";
    }

}
