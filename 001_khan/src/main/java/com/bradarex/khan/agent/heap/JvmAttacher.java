/*
 * Keeps one shared Attach API connection to the JVM whose id ProcessIdentifier reports. connect
 * attaches only when no connection is held, and isConnected reports whether one is held. close
 * detaches and clears the connection so a later connect attaches again. Attach failures are
 * printed and leave the instance unconnected.
 */
package com.bradarex.khan.agent.heap;

import com.bradarex.khan.agent.util.shell.ProcessIdentifier;
import com.sun.tools.attach.AttachNotSupportedException;
import com.sun.tools.attach.VirtualMachine;

import java.io.IOException;

/**
 * JVM과 연결을 수립하거나 조회한다.
 */
public class JvmAttacher {
	private static JvmAttacher instance = null;

	private VirtualMachine virtualMachine = null;

	/** 싱글톤 */
	public static JvmAttacher getInstance() {
		if (instance == null) {
			instance = new JvmAttacher();
		}

		return instance;
	}

	public VirtualMachine getVirtualMachine() {
		return virtualMachine;
	}

	public void setVirtualMachine(VirtualMachine virtualMachine) {
		this.virtualMachine = virtualMachine;
	}

	/**
	 * JVM과 연결되어 있는지 여부를 반환한다.
	 *
	 * @return
	 */
	public boolean isConnected() {
		return virtualMachine != null;
	}

	/**
	 * JVM과 연결을 수립한다. (이미 연결되어 있는 경우 바로 리턴한다.)
	 */
	public void connect() {
		if (isConnected()) return;

		try {
			String pid = ProcessIdentifier.getProcessId("");
			// The field is assigned only on success; after AttachNotSupportedException or
			// IOException it stays null and isConnected stays false.
			virtualMachine = VirtualMachine.attach(pid);
		} catch (AttachNotSupportedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * JVM과 연결을 종료한다.
	 */
	public void close() {
		if (virtualMachine != null) {
			try {
				virtualMachine.detach();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Cleared even when detach throws, so the next connect makes a new attachment.
		virtualMachine = null;
	}
}
