package com.bradarex.khan.stubs.appservers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

/**
 * 대역 서버들(WebLogic, JEUS)의 JSP 컴파일: 글과 <%= 식 %> 만 아는 JSP 한 장을 자바 클래스로 옮겨 JDK 컴파일러로
 * 컴파일하고 (실패하면 컴파일러의 진단을 담은 IllegalStateException), 컴파일된 페이지를 그린다.
 */
public final class StandInJsp {

	private final String source;
	private Class<?> page;

	public StandInJsp(String source) {
		this.source = source;
	}

	public void compile() throws IOException {
		StringBuilder java = new StringBuilder("public class _page { public static String render() { return \"\"");
		// Understands only template text and <%= %> expressions, unlike JSP: a directive such as
		// <%@ page %> comes out as text, and request and the other implicit objects are undefined.
		for (String part : source.split("%>", -1)) {
			int expression = part.indexOf("<%=");
			String text = expression < 0 ? part : part.substring(0, expression);
			java.append(" + \"").append(text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")).append('"');
			if (expression >= 0) {
				java.append(" + (").append(part.substring(expression + 3)).append(')');
			}
		}
		Path dir = Files.createTempDirectory("khan-jsp");
		Path file = Files.write(dir.resolve("_page.java"), java.append("; } }").toString().getBytes(StandardCharsets.UTF_8));
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		if (ToolProvider.getSystemJavaCompiler().run(null, null, errors, file.toString()) != 0) {
			throw new IllegalStateException(new String(errors.toByteArray(), StandardCharsets.UTF_8));
		}
		try {
			page = new URLClassLoader(new URL[] { dir.toUri().toURL() }).loadClass("_page");
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public String render() {
		try {
			return (String) page.getMethod("render").invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
