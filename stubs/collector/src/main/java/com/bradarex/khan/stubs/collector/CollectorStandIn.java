/*
 * Stand-in for the agent's collector server ("khan server"), which cannot be had here. Written from
 * the agent's side of the protocol (001_khan protocol/). It listens on loopback at the port given on
 * its command line and takes the agent's WebSocket at /monitoring/websocket; it decodes the agent's
 * binary packets (short type, byte flag, int length, body; flag 1 Snappy, 2 LZW, 0 raw) with the
 * agent's codecs and prints one line per packet. Like a licence server stand-in it always refuses:
 * every session start (type 10) is answered [500, "", ""] and no token is ever granted. Commands
 * read from standard input go to every connected agent as type 201 command arrays; the type 202
 * replies are printed.
 *
 * java -jar collector-stand-in.jar <port>
 * commands: gc | threads | thread-dump | heap-histogram | control-thread <tid> <action> | lsof | netstat
 */
package com.bradarex.khan.stubs.collector;

import com.bradarex.khan.agent.util.Compressor;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.iq80.snappy.Snappy;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

public class CollectorStandIn {

	/** 표준 입력의 명령 이름과 CommandType 의 요청 코드. */
	private static final Map<String, Integer> COMMANDS = new HashMap<String, Integer>();
	static {
		COMMANDS.put("gc", 2);
		COMMANDS.put("threads", 3);
		COMMANDS.put("control-thread", 4);
		COMMANDS.put("heap-histogram", 5);
		COMMANDS.put("thread-dump", 6);
		COMMANDS.put("lsof", 13);
		COMMANDS.put("netstat", 15);
	}

	private static final ChannelGroup agents = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		EventLoopGroup group = new NioEventLoopGroup();
		new ServerBootstrap().group(group).channel(NioServerSocketChannel.class).childHandler(new ChannelInitializer<SocketChannel>() {
			@Override
			protected void initChannel(SocketChannel ch) {
				// 에이전트의 프레임은 64 KiB 보다 훨씬 클 수 있다
				ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(65536),
						new WebSocketServerProtocolHandler("/monitoring/websocket", null, false, 64 * 1024 * 1024), new PacketHandler());
			}
		}).bind(InetAddress.getLoopbackAddress(), port).sync();
		System.out.println("Collector stand-in listening on port " + port);

		// 에이전트는 10초 동안 읽은 것이 없으면 연결을 끊으므로 (ReadTimeoutHandler) 서버가 ping 을 보낸다
		group.scheduleAtFixedRate(() -> agents.writeAndFlush(new PingWebSocketFrame()), 5, 5, TimeUnit.SECONDS);

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			if (!line.trim().isEmpty()) {
				sendCommand(line.trim().split("\\s+"));
			}
		}
	}

	/** [created, updated, broadCast, from, fromSession, targetAgentType, targetIp, targetInstanceId, command, param, response] */
	private static void sendCommand(String[] words) {
		Integer code = COMMANDS.get(words[0]);
		if (code == null || (code == 4 && (words.length < 3 || !words[1].matches("\\d+")))) {
			System.out.println("unknown command: " + String.join(" ", words) + " (one of " + COMMANDS.keySet() + ", control-thread <tid> <interrupt|suspend|resume|stop>)");
			return;
		}
		JSONObject param = new JSONObject();
		if (code == 4) {
			param.put("tid", Long.parseLong(words[1]));
			param.put("control", words[2]);
		}
		long now = System.currentTimeMillis();
		String command = JSONValue.toJSONString(Arrays.asList(now, now, false, "collector-stand-in", "", "WAS", null, null, code, param, new JSONObject()));
		agents.writeAndFlush(new BinaryWebSocketFrame(packet(201, command.getBytes(StandardCharsets.UTF_8))));
		System.out.println("sent " + words[0] + " (command " + code + ") to " + agents.size() + " agent(s)");
	}

	private static ByteBuf packet(int type, byte[] body) {
		return Unpooled.buffer().writeShort(type).writeByte(0).writeInt(body.length).writeBytes(body);
	}

	static class PacketHandler extends SimpleChannelInboundHandler<WebSocketFrame> {

		@Override
		public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
			if (evt instanceof WebSocketServerProtocolHandler.HandshakeComplete) {
				agents.add(ctx.channel());
				System.out.println("agent connected from " + ctx.channel().remoteAddress());
			}
			super.userEventTriggered(ctx, evt);
		}

		@Override
		public void channelInactive(ChannelHandlerContext ctx) throws Exception {
			System.out.println("agent disconnected " + ctx.channel().remoteAddress());
			super.channelInactive(ctx);
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
			// 에이전트는 SO_LINGER 0 으로 닫으므로 연결 리셋은 흔하다
			System.out.println("agent link error " + ctx.channel().remoteAddress() + ": " + cause);
			ctx.close();
		}

		@Override
		protected void channelRead0(ChannelHandlerContext ctx, WebSocketFrame frame) throws Exception {
			if (!(frame instanceof BinaryWebSocketFrame)) {
				System.out.println("frame " + frame);
				return;
			}
			ByteBuf buf = frame.content();
			short type = buf.readShort();
			byte flag = buf.readByte();
			byte[] body = new byte[buf.readInt()];
			buf.readBytes(body);
			if (flag == 1) {
				body = Snappy.uncompress(body, 0, body.length);
			} else if (flag == 2) {
				body = Compressor.decompress(body);
			}
			String text = new String(body, StandardCharsets.UTF_8);
			if (type == 211) {
				// 에이전트의 ping (본문은 토큰): TYPE_STATS_ACK 로 답한다
				System.out.println("type 211 ping");
				ctx.writeAndFlush(new BinaryWebSocketFrame(packet(212, new byte[0])));
			} else if (!text.startsWith("[")) {
				System.out.println("type " + type + " " + cut(text, 80));
			} else {
				List data = (List) new JSONParser().parse(text);
				String category = (String) data.get(0);
				System.out.println("type " + type + " " + category + " " + summary(category, data.get(data.size() - 1)));
				if (type == 10) {
					// 라이선스를 내 주지 않는다: 무엇을 보내든 거절
					ctx.writeAndFlush(new TextWebSocketFrame("[500, \"\", \"\"]"));
					System.out.println("session start refused: [500, \"\", \"\"]");
				}
			}
		}
	}

	private static String summary(String category, Object data) {
		if ("env".equals(category)) {
			Map app = (Map) ((Map) ((List) data).get(0)).get("app");
			return "session start app.name=" + app.get("app.name") + " ip=" + app.get("ip") + " hostname=" + app.get("hostname") + " agent.version=" + app.get("agent.version");
		}
		if ("trace".equals(category)) {
			List<String> names = new ArrayList<String>();
			for (Object trace : (List) ((List) data).get(2)) {
				List<Object> sql = new ArrayList<Object>();
				queries(((List) trace).get(1), sql);
				names.add(((Map) ((List) trace).get(0)).get("t_name") + " sql=" + sql);
			}
			return String.join(", ", names);
		}
		if ("metric".equals(category)) {
			List<String> names = new ArrayList<String>();
			for (Object metric : (List) ((List) data).get(2)) {
				Map name = (Map) ((List) metric).get(0);
				names.add(name.get("name") + ("".equals(name.get("ns")) ? "" : "(" + name.get("ns") + ")"));
			}
			return String.join(", ", names);
		}
		if ("rt.heap".equals(category)) {
			return JSONValue.toJSONString(((List) data).get(2));
		}
		if ("cmd.response".equals(category)) {
			List command = (List) data;
			StringBuilder sb = new StringBuilder("command " + command.get(8));
			for (Object entry : ((Map) command.get(10)).entrySet()) {
				Map.Entry e = (Map.Entry) entry;
				sb.append(' ').append(e.getKey()).append('=').append(cut(JSONValue.toJSONString(e.getValue()), 300));
			}
			return sb.toString();
		}
		return cut(JSONValue.toJSONString(data), 200);
	}

	/** 트레이스 노드에서 SQL (mquery 가 있는 노드의 query) 을 모은다. */
	private static void queries(Object node, List<Object> sql) {
		if (node instanceof Map) {
			if (((Map) node).containsKey("mquery")) {
				sql.add(((Map) node).get("query"));
			}
			node = new ArrayList<Object>(((Map) node).values());
		}
		if (node instanceof List) {
			for (Object child : (List) node) {
				queries(child, sql);
			}
		}
	}

	private static String cut(String text, int max) {
		return text.length() > max ? text.substring(0, max) + "... (" + text.length() + " chars)" : text;
	}
}
