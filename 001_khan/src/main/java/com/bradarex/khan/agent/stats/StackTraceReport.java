/*
 * Turns a stack trace into a JSON array of frames, each written as a four-element array of class,
 * method, file and line. The constructor reads the base package from the KhanAgent singleton's
 * config and drops the leading frames up to and including the first run of frames whose class is
 * in that package.
 */
package com.bradarex.khan.agent.stats;

import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.org.json.simple.JSONArray;
import com.bradarex.khan.agent.org.json.simple.JSONStreamAware;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;

public class StackTraceReport implements JSONStreamAware {

	/**
	 * stack frames.
	 */
	private StackFrame[] frames;
	
	public StackTraceReport(StackTraceElement[] traceElements) {
		// A null or empty trace gives an empty frame array, which writes as an empty JSON array.
		if(traceElements == null || traceElements.length == 0) {
			this.frames = new StackFrame[0];
			return;
		}
		
		// skip the frames up to and including the first run of base package frames
		int start = 0;
		String basePackage = KhanAgent.getInstance().getAgentConfig().getBasePackage();
		for (int i = 0; i < traceElements.length; i++) {
			if (traceElements[i].getClassName().startsWith(basePackage)) {
				start = i;
				break;
			}
		}
		
		// Example: classes [Thread, base.A, base.B, app.C] give start 1 from the first loop and 3
		// here, keeping only app.C. With no base frame, start stays 0 and every frame is kept. If
		// base frames run to the end of the trace, start stays at the first of them.
		for (int i = start; i < traceElements.length; i++) {
			if (!traceElements[i].getClassName().startsWith(basePackage)) {
				start = i;
				break;
			}
		}

		this.frames = new StackFrame[traceElements.length - start];
		for (int i = 0; i < this.frames.length; i++) {
			frames[i] = new StackFrame(traceElements[start + i]);
		}
	}

	@Override
	public void writeJSONString(Writer out) throws IOException {
		JSONArray.writeJSONString(Arrays.asList(frames), out);
	}
	
	class StackFrame implements JSONStreamAware {
		private final String declaringClass;
		private final String methodName;
		private final String fileName;
		private final int lineNumber;
		
		public StackFrame(StackTraceElement element) {
			this(element.getClassName(), element.getMethodName(), element.getFileName(), element.getLineNumber());
		}

		public StackFrame(String className, String methodName, String fileName, int lineNumber) {
			super();
			this.declaringClass = className;
			this.methodName = methodName;
			this.fileName = fileName;
			this.lineNumber = lineNumber;
		}

		@Override
		public void writeJSONString(Writer out) throws IOException {
			JSONArray.writeJSONString(Arrays.asList(declaringClass, methodName, fileName, lineNumber), out);
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 0;
			result = prime * result + declaringClass.hashCode();
			result = prime * result + methodName.hashCode();
			result = prime * result + ((fileName == null) ? 0 : fileName.hashCode());
			result = prime * result + lineNumber;
			return result;
		}
	}
}
