/*
 * Loads the servlet API a second time through a separate loader. It checks that ReflectiveResponse
 * hands a Cookie from that loader to that loader's addCookie, passing the same object through
 * unchanged.
 */
package com.bradarex.khan.agent.tracers.servlet.reflect;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;

/**
 * ReflectiveResponse 가 에이전트와 다른 로더에 올라온 servlet API 의 응답에 쓴다.
 */
class ReflectiveResponseTest {

	@Test
	void cookieOfTheApplicationsLoaderIsAdded() throws Exception {
		URL servletApi = Cookie.class.getProtectionDomain().getCodeSource().getLocation();
		// A null parent stops delegation, so this loader defines its own servlet classes from the
		// same jar.
		try (URLClassLoader app = new URLClassLoader(new URL[] { servletApi }, null)) {
			Class<?> cookieClass = app.loadClass("javax.servlet.http.Cookie");
			// The two classes differ, so this cookie is not an instance of the agent's Cookie.
			assertNotSame(Cookie.class, cookieClass);
			Object cookie = cookieClass.getConstructor(String.class, String.class).newInstance("KHANUSER", "u1");
			Object[] added = new Object[1];
			Object response = Proxy.newProxyInstance(app, new Class[] { app.loadClass("javax.servlet.http.HttpServletResponse") }, (proxy, method, args) -> {
				if (method.getName().equals("addCookie")) {
					added[0] = args[0];
				}
				return null;
			});

			new ReflectiveResponse(response).addCookie(cookie);
			assertSame(cookie, added[0]);
		}
	}
}
