/*
 * Starts a Netty TCP server on the given port. It uses a one-thread acceptor group and a default
 * worker group, and applies the send and receive buffer sizes to each accepted connection. It
 * waits for the bind, logs it and returns.
 */
package com.zw.common.executor;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TCP服务启动，绑定端口后返回
 */
public class TCPServerExecutor {

    private static final Logger log = LoggerFactory.getLogger(TCPServerExecutor.class);

    public void start(int port, int soSndbuf, int soRcvbuf, ChannelInitializer<SocketChannel> channelInitializer)
            throws InterruptedException {
        // sync blocks until the bind completes and rethrows a bind failure; the groups keep
        // serving after start returns.
        new ServerBootstrap().group(new NioEventLoopGroup(1), new NioEventLoopGroup())
                .channel(NioServerSocketChannel.class)
                .childOption(ChannelOption.SO_SNDBUF, soSndbuf)
                .childOption(ChannelOption.SO_RCVBUF, soRcvbuf)
                .childHandler(channelInitializer)
                .bind(port).sync();
        // The initializer must be declared inside another class, as the start classes' anonymous
        // ones are; the enclosing class name labels this log line.
        log.info("{}监听端口:{}", channelInitializer.getClass().getEnclosingClass().getSimpleName(), port);
    }
}
