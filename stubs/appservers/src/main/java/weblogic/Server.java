package weblogic;

import com.bradarex.khan.stubs.appservers.Attributes;
import com.bradarex.khan.stubs.appservers.SessionMonitor;
import com.bradarex.khan.stubs.appservers.StandInServer;
import com.sun.net.httpserver.HttpExchange;

import weblogic.servlet.internal.ServletRequestImpl;
import weblogic.servlet.internal.ServletResponseImpl;
import weblogic.servlet.internal.WebAppServletContext;
import weblogic.servlet.jsp.JavelinxJSPStub;

/**
 * 대역(stand-in): WebLogic 서버의 시작 클래스 (ServerDetector 는 /weblogic/Server.class 로 WebLogic 을 알아본다).
 * main(포트): 관리 서버 AdminServer 에 애플리케이션 demo 와 데이터 소스 demoDS 를 올리고, 그 상태를 WebLogic 런타임
 * MBean 이름(com.bea:...)으로 내보내며, 요청을 WebAppServletContext.execute 로, JSP 는 JavelinxJSPStub 으로 넘긴다.
 */
public class Server extends StandInServer {

	private final WebAppServletContext context = new WebAppServletContext(this);

	Server() {
		super("WebLogic", 15);
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server();
		register("com.bea:ServerRuntime=AdminServer,Name=demoDS,Type=JDBCDataSourceRuntime", new Attributes()
				.with("MaxCapacity", () -> Integer.valueOf(server.poolMax))
				.with("CurrCapacity", () -> Integer.valueOf(server.poolCreated.get()))
				.with("NumAvailable", () -> Integer.valueOf(server.poolIdle()))
				.with("ActiveConnectionsCurrentCount", () -> Integer.valueOf(server.poolInUse.get()))
				.with("PrepStmtCacheAccessCount", () -> Long.valueOf(0))
				.with("PrepStmtCacheCurrentSize", () -> Integer.valueOf(0))
				.with("PrepStmtCacheHitCount", () -> Long.valueOf(0))
				.with("PrepStmtCacheMissCount", () -> Long.valueOf(0)));
		register("com.bea:ServerRuntime=AdminServer,Name=AdminServer_/demo,ApplicationRuntime=demo,Type=WebAppComponentRuntime", new Attributes()
				.with("ModuleId", () -> "/demo")
				.with("OpenSessionsCurrentCount", () -> Integer.valueOf(server.sessions.size())));
		SessionMonitor.register(server, "demo");
		server.listen(Integer.parseInt(args[0]));
	}

	@Override
	protected String jsp(String uri, String source) {
		return new JavelinxJSPStub(uri).compile(source).jsp.render();
	}

	@Override
	protected void dispatch(HttpExchange exchange) throws Exception {
		ServletResponseImpl response = new ServletResponseImpl(exchange);
		context.execute(new ServletRequestImpl(exchange, this), response);
		response.finish();
	}
}
