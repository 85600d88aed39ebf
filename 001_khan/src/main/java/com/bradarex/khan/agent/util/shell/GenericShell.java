/*
 * Fallback for other systems: runs commands through /usr/bin/sh -c and env.
 */
package com.bradarex.khan.agent.util.shell;

public class GenericShell extends Shell {

	public GenericShell() {
		shellPath = "/usr/bin/sh";
		shellOption = "-c";
		envCommand = "env";
	}

}
