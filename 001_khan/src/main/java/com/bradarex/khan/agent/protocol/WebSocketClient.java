/*
 * Opens a WebSocket connection to a monitoring server over Netty and sends typed binary packets on
 * it. connect builds a plain or TLS pipeline based on the URI scheme, with the HTTP codec,
 * aggregator, timeouts and a WebSocketClientHandler. It then blocks until the TCP connection is
 * made and logs the result of the later handshake. send, close and isConnected share the channel
 * field that connect sets, so sending only works after a successful connect and before close.
 */
package com.bradarex.khan.agent.protocol;

import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.util.StringUtils;
import com.bradarex.khan.agent.io.netty.bootstrap.Bootstrap;
import com.bradarex.khan.agent.io.netty.channel.Channel;
import com.bradarex.khan.agent.io.netty.channel.ChannelFuture;
import com.bradarex.khan.agent.io.netty.channel.ChannelFutureListener;
import com.bradarex.khan.agent.io.netty.channel.ChannelInitializer;
import com.bradarex.khan.agent.io.netty.channel.ChannelOption;
import com.bradarex.khan.agent.io.netty.channel.EventLoopGroup;
import com.bradarex.khan.agent.io.netty.channel.socket.SocketChannel;
import com.bradarex.khan.agent.io.netty.channel.socket.nio.NioSocketChannel;
import com.bradarex.khan.agent.io.netty.handler.codec.http.DefaultHttpHeaders;
import com.bradarex.khan.agent.io.netty.handler.codec.http.HttpClientCodec;
import com.bradarex.khan.agent.io.netty.handler.codec.http.HttpObjectAggregator;
import com.bradarex.khan.agent.io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import com.bradarex.khan.agent.io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import com.bradarex.khan.agent.io.netty.handler.codec.http.websocketx.WebSocketVersion;
import com.bradarex.khan.agent.io.netty.handler.ssl.SslContext;
import com.bradarex.khan.agent.io.netty.handler.ssl.SslContextBuilder;
import com.bradarex.khan.agent.io.netty.handler.timeout.ReadTimeoutHandler;
import com.bradarex.khan.agent.io.netty.handler.timeout.WriteTimeoutHandler;
import com.bradarex.khan.agent.io.netty.util.concurrent.FastThreadLocal;

import java.net.URI;

import javax.net.ssl.SSLException;

public final class WebSocketClient {
	private com.bradarex.khan.agent.logging.Logger2	LOG		= com.bradarex.khan.agent.logging.LoggerFactory2.getLogger();

	private URI							uri;
	/**
	 * Resolved in connect just before bs.connect; the wss initializer reads it only when the
	 * channel is initialized during that connect, so assigning it after handler(...) is still in
	 * time.
	 */
	private int							port;
	private EventLoopGroup				eventLoopGroup	= null;
	private Channel						channel			= null;
	private WebSocketClientHandler		handler			= null;

	/**
	 * True only while connect is running; it is reset to false on both the success and the failure
	 * path.
	 */
	private boolean						connecting		= false;

	/**
	 * @param uri
	 *            the URI of the websocket server. <br />
	 *            Example: ws://localhost:80/ws
	 */
	public WebSocketClient(URI uri) {
		this.uri = uri;
	}

	public Channel getChannel() {
		return this.channel;
	}

	/**
	 * Returns the configured bootstrap on success, or null when the bootstrap is null or any step
	 * throws, in which case close() has already run.
	 */
	public Bootstrap connect(Bootstrap bootstrap, EventLoopGroup eventLoopGroup) {

		ChannelInitializer wsInitializer = null;
		Bootstrap bs = null;

		int defaultPort = 0;

		try {
			bs = bootstrap;
			// Returning here leaves connecting false and eventLoopGroup unchanged.
			if (bs == null) {
				return null;
			}

			connecting = true;
			this.eventLoopGroup = eventLoopGroup;

			// WebSocketClient WebSocket 클라이언트로 사용할 WebSocketClientHandler 설정
			final WebSocketClientHandler wsHandler =
					new WebSocketClientHandler(WebSocketClientHandshakerFactory.newHandshaker(this.uri,
							WebSocketVersion.V13, null, false, new DefaultHttpHeaders()));

			String protocol = uri.getScheme();
			if ("ws".equals(protocol)) {
				wsInitializer = new ChannelInitializer() {
					@Override
					public void initChannel(Channel c) {
						initPipeline((SocketChannel) c);
					}

					public void initPipeline(SocketChannel ch) {
						ch.pipeline()
								.addLast("http-codec", new HttpClientCodec())
								.addLast("aggregator", new HttpObjectAggregator(65536000))
								.addLast("readTimeoutHandler", new ReadTimeoutHandler(10))
								.addLast("ws-handler", wsHandler)
								.addLast("writeTimeoutHandler", new WriteTimeoutHandler(10));
					}
				};
				// The ws and wss pipelines differ in the TLS handler placed first, the read
				// timeout (10 versus 50 seconds) and the fallback port; both allow aggregated HTTP
				// bodies up to 65536000 bytes.
				defaultPort = 80;
			} else if ("wss".equals(protocol)) {
				wsInitializer = new ChannelInitializer() {

					@Override
					public void initChannel(Channel c) throws SSLException {
						initPipeline((SocketChannel) c);
					}

					public void initPipeline(SocketChannel ch) throws SSLException {
						SslContext sslCtx =
								SslContextBuilder.forClient().build();

						ch.pipeline().addLast(sslCtx.newHandler(ch.alloc(), uri.getHost(), port))
								.addLast("http-codec", new HttpClientCodec())
								.addLast("aggregator", new HttpObjectAggregator(65536000))
								.addLast("readTimeoutHandler", new ReadTimeoutHandler(50))
								.addLast("ws-handler", wsHandler)
								.addLast("writeTimeoutHandler", new WriteTimeoutHandler(10));
					}
				};
				defaultPort = 443;
			} else {
				// Any other scheme, such as http, falls into the catch below and yields null.
				throw new IllegalArgumentException("Unsupported protocol: " + protocol);
			}

			bs.group(eventLoopGroup)
					.channel(NioSocketChannel.class)
					.option(ChannelOption.TCP_NODELAY, true)
					.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 2 * 1000)
					.option(ChannelOption.SO_KEEPALIVE, true).option(ChannelOption.SO_LINGER, 0)
					.handler(wsInitializer);

			port = uri.getPort();
			if (uri.getPort() == -1) {
				port = defaultPort;
			}

			if (LOG.isInfoEnabled()) {
				LOG.info("Trying to connect OPENMARU APM server : " + uri);
			}
			// sync() waits only for the TCP connect, which is bounded by the 2000 ms connect
			// timeout; the WebSocket handshake finishes later on the event loop.
			channel = bs.connect(uri.getHost(), port).sync().channel();

			// The handshake future is created when the handler joins the pipeline, which happens
			// during channel registration before the connect completes, so it is not null here.
			wsHandler.getHandshakeFuture().addListener(new ChannelFutureListener() {

				@Override
				public void operationComplete(ChannelFuture future) {
					if (future.isCancelled()) {
						LOG.error("Connection attempt cancelled");
					} else if (!future.isSuccess()) {
						LOG.error("Connect error : " + future.cause().getMessage());
					} else {
						LOG.info("Connected.");
					}
				}
			});

			connecting = false;
			return bs;
		} catch (Exception e) {
			if (LOG.isInfoEnabled()) {
				LOG.info("Can't connect to server : " + e.getMessage());
			}
			if (LOG.isDebugEnabled()) {
				LOG.debug("WebSocketClient", e);
			}

			// Releases a partly opened channel; close() does nothing when channel is still null.
			close();

			connecting = false;
			return null;
		}
	}

	public void close() {
		try {
			if (channel != null) {
				// Sent before disconnecting, because send drops messages once the channel is no
				// longer open and active.
				send(PacketConstants.TYPE_ERROR, "BYE");
				channel.disconnect();
				channel.deregister();

				KhanAgent.getInstance();
				// In the synchronous mode the caller blocks until the channel is closed and then
				// also shuts down the event loop group that was passed to connect.
				if (KhanAgent.agentConfig.isSyncClose()) {
					channel.closeFuture().syncUninterruptibly();
					channel.close().syncUninterruptibly();

					if (eventLoopGroup != null) {
						eventLoopGroup.shutdownGracefully();
					}
				} else {
					channel.close();
				}

				// Clears Netty's fast thread-local values on the calling thread only.
				FastThreadLocal.removeAll();
			}
		} catch (Exception e) {
			LOG.error("Can't close WebSocketClient");
		}
	}

	/**
	 * Send websocket message
	 */
	public void send(short type, String message) {
		// Messages are dropped without error while disconnected or when the text is empty.
		if (!isConnected()) {
			return;
		}
		if (StringUtils.isEmptyString(message)) {
			return;
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("SEND>>>\n\n" + message);
		}

		// Packet layout is a short type code followed by the message bytes.
		PacketWriter writer = new PacketWriter();

		writer.writeShort(type);

		String charset = KhanAgent.agentConfig.getCharsetEncoding();
		// Only SQL responses under a non-UTF-8 configured charset go through toUtf8Bytes;
		// everything else uses String.getBytes(), which encodes with the platform default charset.
		if (!charset.equals("UTF-8") && type == PacketConstants.TYPE_RESPONSE_SQL) {
			writer.writeData(StringUtils.toUtf8Bytes(message, charset));
		} else {
			writer.writeData(message.getBytes());
		}

		BinaryWebSocketFrame frame = new BinaryWebSocketFrame(writer.getByteBuf());
		channel.writeAndFlush(frame);
	}

	/**
	 * True only when a non-empty session token is stored; an exception from SessionToken counts as
	 * no token.
	 */
	public boolean hasToken() {
		try {
			if (!StringUtils.isEmptyString(SessionToken.getInstance().getToken())) {
				return true;
			}
		} catch (Exception e) {
			return false;
		}

		return false;
	}

	public boolean isConnected() {
		// A channel must be both open and active, so a channel that is open but still connecting
		// is treated as disconnected.
		if (channel != null && channel.isOpen() && channel.isActive()) {
			return true;
		}
		return false;
	}

	public boolean isConnecting() {
		return this.connecting;
	}

}
