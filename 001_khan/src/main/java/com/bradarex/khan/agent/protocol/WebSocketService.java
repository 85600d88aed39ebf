/*
 * Keeps one WebSocket connection from the agent to the server open and sends session-start info,
 * pings, metric data and command responses over it. execute() is meant to be called again and
 * again: the first call runs start(), which builds the event loop group, works out the URL and
 * connects. Later calls reconnect when the link is down, back off with growing sleeps, and send
 * agent info until a session token exists, then ping. The client, the event loop group, the
 * started flag and the retry counters are shared by these methods, and every data send is gated on
 * a non-empty SessionToken token.
 */
package com.bradarex.khan.agent.protocol;

import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.config.AgentConfig;
import com.bradarex.khan.agent.service.command.Command;
import com.bradarex.khan.agent.service.AbstractService;
import com.bradarex.khan.agent.stats.StatsException;
import com.bradarex.khan.agent.util.CommandSerializer;
import com.bradarex.khan.agent.util.MetricSerializer;
import com.bradarex.khan.agent.util.StringUtils;
import com.bradarex.khan.agent.io.netty.bootstrap.Bootstrap;
import com.bradarex.khan.agent.io.netty.channel.EventLoopGroup;
import com.bradarex.khan.agent.io.netty.channel.nio.NioEventLoopGroup;
import com.bradarex.khan.agent.org.json.simple.JSONValue;
import lombok.SneakyThrows;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class WebSocketService extends AbstractService {
	public static boolean enabled = true; // whether the service should be started

	public static String serviceName = "WebSocketService"; // service name
	public static int initialDelay = 5000; // initial delay of the service

	public static int delay = 2000; // delay between executions

	/**
	 * Checked in sendPing; while it stays 0 the gap to the current time exceeds four minutes, so
	 * the warning is logged on every ping check until something updates it.
	 */
	public static long lastResponseTime = 0; // last response time

	/**
	 * Starts at 10 s and only grows in waitBeforeRetry; execute puts it back to 10000 once the
	 * token is valid.
	 */
	private int retryDelay = 10000; // retry delay
	private int retryCountDown = 31; // retry count down
	/**
	 * Post-incremented in sendPing, so with pingInterval 12 a ping goes out on the 12th, 24th,
	 * 36th call and so on.
	 */
	private int pingCount = 1; // ping count

	private int pingInterval = 12;
	private boolean started = false; // whether start() has run

	private WebSocketClient client;
	private EventLoopGroup eventLoopGroup;

	public WebSocketService(AgentConfig agentConfig) {
		super(agentConfig);  // Call init AbstractService
		new SessionToken(agentConfig); // init SessionToken
		// Transaction Mode
		if (KhanAgent.agentConfig.isPushTransactionNoDelay()) {
			WebSocketService.initialDelay = 0;
			WebSocketService.delay = 500;
		}
	}

	@Override
	public String getName() {
		return serviceName;
	}

	// Init service
	@Override
	public void init() {
		LOG.debug("WebSocketService **** init");
	}

	// Start the client connecting to the khan server
	@Override
	public void start() throws URISyntaxException {
		LOG.debug("WebSocketService **** Start");
		LOG.debug("[WebSocketService]start connect");
		LOG.debug(KhanAgent.getInstance() + "");
		// Returns without setting started, so the next execute() call tries start() again.
		if (KhanAgent.initialized == false) return;
		// A start that threw before started was set reuses the group it made; one that stop()
		// shut down is replaced.
		if (eventLoopGroup == null || eventLoopGroup.isShuttingDown()) {
			eventLoopGroup = new NioEventLoopGroup();
		}

		// A JVM-wide system property, so it affects the whole process and not only this client.
		System.setProperty("com.bradarex.khan.agent.io.netty.recycler.maxCapacity.default", "100");

		String khanServerUrl = KhanAgent.getInstance().agentConfig.getKhanServerUrl();

		int khanPort = KhanAgent.getInstance().agentConfig.getKhanPort();
		boolean tlsEnabled = KhanAgent.getInstance().agentConfig.isTlsEnabled();

		String wsURL = khanServerUrl + ":" + khanPort + "/monitoring/websocket";

		// Only the start of the joined string is checked, so a configured URL that already begins
		// with ws or wss keeps its own scheme and tlsEnabled is ignored.
		if (!wsURL.startsWith("ws")) {
			String wsPrefix = "ws" + (tlsEnabled ? "s" : "") + "://";
			wsURL = wsPrefix + wsURL;
		}

		LOG.debug("wsURL=" + wsURL);

		LOG.info("WebSocketService URL=" + wsURL);

		// A malformed URL throws URISyntaxException here, before started is set, and execute()
		// logs it and retries start() on its next run.
		client = new WebSocketClient(new URI(wsURL));

		client.connect(new Bootstrap(), eventLoopGroup);

		// Agent info goes out here only if connect() has already finished; otherwise the reconnect
		// path in execute() sends it later.
		if (client.isConnected()) { // check whether the connection succeeded
			sendAgentInfo(); // Send env agent
		}

		// Set even when the connect failed, because execute() handles reconnects from then on.
		started = true;
	}

	@Override
	public void stop() {
		LOG.debug("WebSocketService **** Stop");

		if (client != null) {
			client.close();
		}

		if (eventLoopGroup != null) {
			eventLoopGroup.shutdownGracefully();
		}
	}

	// Keeps the connection up: starts, reconnects and sends agent info
	@Override
	public void execute() {
		LOG.debug(">> WebSocketService/execute/service name=" + getName());

		try {
			if (started == false) {
				start();  // Open client
				// The first run only starts the client; pings and agent info wait for the next
				// run.
				return;
			}

			if (isStopping()) return;

			// Skips this run while a handshake is in progress, so a second connect is not started
			// on top of it.
			if (client.isConnecting()) return;

			if (client.isConnected() == false) {
				EventLoopGroup eventLoopGroup = null;
				// Reuses the event loop of the old channel when there is one, and the shared group
				// when no channel was ever made.
				if (client.getChannel() == null) {
					eventLoopGroup = this.eventLoopGroup;
				} else {
					eventLoopGroup = client.getChannel().eventLoop();
				}
				client.connect(new Bootstrap(), eventLoopGroup);
			}
			// if connected
			if (client.isConnected()) {

				// sendAgentInfo sends only while the token is empty, so it repeats on each run
				// until the server grants a session.
				sendAgentInfo(); //send env agent

				if (!StringUtils.isEmptyString(SessionToken.getInstance().getToken())) {
					sendPing();
				}

				// Reset the retry delay and count down
				if (SessionToken.isTokenValid()) {
					retryCountDown = 31;
					retryDelay = 10000;
				}
			} else {
				if (!client.isConnecting()) {
					// Sleeps the thread that is running execute(), so this run blocks for the
					// whole retry delay.
					waitBeforeRetry();
				}
			}
		} catch (Exception e) {
			// Only the message is logged; an interrupt during the retry sleep also ends up here.
			LOG.error("Exception : " + e.getMessage());
		}
	}

	/**
	 * Each call adds a random 0 to 4999 ms, every 31st call adds another 10 s, and the result is
	 * capped at 600000 ms. For example, 10000 plus a random 2300 gives 12300 ms with the countdown
	 * at 30; once the cap is reached it stays at 10 minutes.
	 */
	public void waitBeforeRetry() throws InterruptedException {

		retryDelay = retryDelay + (new Random()).nextInt(5000);

		--retryCountDown;
		if (retryCountDown == 0) {
			retryDelay = retryDelay + 10000;
			retryCountDown = 31;
		}
		if (retryDelay >= 10 * 60 * 1000) { // 10 *60*1000
			retryDelay = 10 * 60 * 1000;
		}

		LOG.info("retryDelay=" + retryDelay + " ms, retryCountDown=" + retryCountDown);

		Thread.sleep(retryDelay);
	}

	// Initial delay of the service
	@Override
	public int getInitialDelay() {
		return initialDelay;
	}

	// Delay of the service
	@Override
	public int getDelay() {
		return delay;
	}

	@Override
	public boolean shouldStart() {
		return enabled;
	}

	public boolean isAvailable() {
		return true;
	}

	// Send env agent
	public void sendAgentInfo() {
		// Sends only while connected and before a token exists, which makes it the session-start
		// handshake.
		if (client.isConnected() && StringUtils.isEmptyString(SessionToken.getInstance().getToken())) {
			LOG.debug("sendAgentInfo==>\n" + toJson("env", Arrays.asList(agentConfig.toConfigMap())));

			String appIp = null;
			// A missing "app" entry or a value of the wrong type throws, and that is caught and
			// treated the same as a null IP.
			try {
				appIp = (String) ((Map) agentConfig.toConfigMap().get("app")).get("ip");
			} catch (Exception ignored) {
			}

			// A null or loopback 127.x address refreshes the agent IP and skips the send; the next
			// execute() run tries again with the new IP.
			if (appIp == null || appIp.startsWith("127.")) {
				LOG.error("Agent IP is not valid.\n" + "Agent IP: " + appIp);
				agentConfig.refreshAgentIp();
			} else {
				client.send(PacketConstants.TYPE_SESSION_START, toJson("env", Arrays.asList(agentConfig.toConfigMap())));
			}
		}

	}

	// Send ping to server
	public void sendPing() {
		if (KhanAgent.getInstance().agentConfig.running == false) {
			return;
		}

		String token = SessionToken.getInstance().getToken();
		if (token == null || token.equals("")) {
			LOG.error("sendPing : token is empty");
			return;
		}

		// pingCount is not incremented when the method returns early above, so the count of 12 is
		// only advanced by calls that have a token.
		if ((pingCount++) % pingInterval == 0) {
			try {
				client.send(PacketConstants.TYPE_STATS, token); // Send ping
			} catch (Exception e) {
				LOG.error("Can't send client ping message", e);
				// Closing makes isConnected() false, so the next execute() run goes down the
				// reconnect path.
				client.close();
			}
		}

		if ((System.currentTimeMillis() - lastResponseTime) > 4 * 60 * 1000) {
			LOG.error("WARN : server is not responding.");
		}

	}

	// Send data to server
	public void sendDataToServer(String category, List data) {
		try {

			if (KhanAgent.getInstance().agentConfig.running == false) {
				return;
			}

			String token = SessionToken.getInstance().getToken();
			if (token == null || token.equals("")) {
				return;
			}

			if (LOG.isDebugEnabled()) {
				LOG.debug("sendDataToServer==>\n" + toJson(category, data));
			}

			// Any category not matched below is sent with type 0.
			short type = 0;
			if (category.equals("trace")) {
				type = PacketConstants.TYPE_RESPONSE_SQL;
			} else if (category.equals("time")) {
				type = PacketConstants.TYPE_REQUEST_HTTP;
			} else if (category.equals("rt.activeTran")) {
				type = PacketConstants.TYPE_REQUEST_SQL;
			} else if (category.equals("metric")) {
				type = PacketConstants.TYPE_EXCEPTION;
			} else if (category.equals("rt.heap")) {
				type = PacketConstants.TYPE_RESPONSE_HTTP;
			} else if (category.equals("rt.gc")) {
				type = PacketConstants.TYPE_REQUEST_METHOD;
			} else if (category.equals("rt.mbean")) {
				type = PacketConstants.TYPE_RESPONSE_METHOD;

				if (LOG.isDebugEnabled()) {
					LOG.debug(">>>>>>>>> " + buildPayload(category, token, data));
				}
			} else if ("cmd.response".equals(category)) {
				// Same packet type that sendCommandResponse uses.
				type = PacketConstants.TYPE_ALERT_ACK;
			}

			// The payload is serialized by MetricSerializer together with the token, not by
			// toJson, which is used only for debug logging here.
			client.send(type, buildPayload(category, token, data));
		} catch (StatsException e) {

		} catch (Exception e) {
			LOG.error("Can't send data:", e);
		}
	}

	public void sendCommandResponse(Command cmd) {
		SessionToken.getInstance();
		// Stamps the current session id as the source, so the server can tell which session
		// answered.
		cmd.setFromSession(SessionToken.getSessionId());
		client.send(PacketConstants.TYPE_ALERT_ACK, CommandSerializer.serialize(cmd));
	}

	private String buildPayload(String category, String token, List data) throws IOException {
		return MetricSerializer.serialize(category, token, data);
	}

	@SneakyThrows
	private String toJson(String category, List data) {
		String json = "";
		List array = new ArrayList();
		array.add(category);
		array.add(data);
		try {
			StringWriter jsonStr = new StringWriter();
			JSONValue.writeJSONString(array, jsonStr);
			json = jsonStr.toString();
			if (jsonStr != null) {
				jsonStr.flush();
				jsonStr.close();
			}
		} catch (IOException e) {
			throw e;
		}
		return json;
	}

	public boolean isStarted() {
		return started;
	}

	public boolean isConnected() {
		// A session token is required before the agent counts as connected
		try {
			String token = SessionToken.getInstance().getToken();
			// With no token this reports false even if the socket is open; if the token lookup
			// throws, the socket state alone decides.
			if (token == null || token.equals("")) {
				return false;
			}
		} catch (Exception e) {
			//Do Nothing
		}

		return client.isConnected();
	}
}
