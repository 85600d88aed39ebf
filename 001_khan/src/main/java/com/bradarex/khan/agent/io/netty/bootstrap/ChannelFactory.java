package com.bradarex.khan.agent.io.netty.bootstrap;

import com.bradarex.khan.agent.io.netty.channel.Channel;

/**
 * A factory for {@link Channel} implementations.
 */
@Deprecated
public interface ChannelFactory<T extends Channel> {

    /**
     * Typed by T, so callers get the concrete channel class without a cast.
     */
    T newChannel();
}
