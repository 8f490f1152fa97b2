/*
 * At startup, opens the OBD TCP port. Each connection gets a pipeline of GbObdMsgDecoder, an
 * idle-state handler and T808MsgHandler; the Spring-managed handler and managers are shared across
 * connections. Runs at order 7, after the T808 server (6) and before the WebSocket server (8).
 * Startup failures are logged but not rethrown, so the application keeps running without this
 * port.
 */
package com.zw.protocol.server.start;

import com.zw.common.executor.TCPServerExecutor;
import com.zw.handle.DeviceManager;
import com.zw.handle.RegisterManager;
import com.zw.handle.t808.T808ServerHandler;
import com.zw.protocol.obd.factory.GbObdMsgDecoder;
import com.zw.protocol.t808.coder.factory.T808MsgHandler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/****
 * 国标OBD协议消息服务启动
 */
@Component
@Order(7)
public class ObdServerStart implements ApplicationRunner {

    private static final Logger log = LoggerFactory.getLogger(ObdServerStart.class);

    /**
     * These property values must be present for the bean to be created; the port and buffer sizes
     * go to TCPServerExecutor.
     */
    @Value("${obd.port}")
    private Integer port;

    @Value("${web.soSndbuf}")
    private Integer soSndbuf;
    @Value("${web.soRcvbuf}")
    private Integer soRcvbuf;

    /**
     * Seconds without reads before IdleStateHandler fires a reader-idle event; 0 disables the
     * check.
     */
    @Value("${obd.netty.readerIdleTimeSeconds}")
    private Integer readerIdleTimeSeconds;

    @Autowired
    private T808ServerHandler t808ServerHandler;

    @Autowired
    private DeviceManager deviceManager;

    @Autowired
    private RegisterManager registerManager;

    @Override
    public void run(ApplicationArguments applicationArguments) {
        ChannelInitializer<SocketChannel> channelInitializer = new ChannelInitializer<SocketChannel>() {
            // Runs once per accepted connection, so each channel gets new decoder and handler
            // objects; a ByteToMessageDecoder keeps per-connection state. "97" is passed to the
            // decoder as its device type.
            @Override
            public void initChannel(SocketChannel channel) {
                //解码
                channel.pipeline().addLast(new GbObdMsgDecoder(registerManager, "97"))
                        .addLast("idleStateHandler", new IdleStateHandler(readerIdleTimeSeconds, 0, 0))
                        //消息处理
                        .addLast(new T808MsgHandler(t808ServerHandler, deviceManager, "国标OBD"));
            }
        };

        //启动TCP服务
        try {
            // Blocks until the bind completes; a bind failure, such as a port in use, is caught
            // below.
            new TCPServerExecutor().start(port, soSndbuf, soRcvbuf, channelInitializer);
        } catch (Exception e) {
            log.error("服务器启动失败", e);
        }
    }
}
