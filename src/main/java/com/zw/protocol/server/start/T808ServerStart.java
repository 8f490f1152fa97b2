/*
 * At startup, opens the 808 TCP port. Each connection gets a JttMsgDecoder wired to the shared
 * forwarding and sub-package managers, followed by T808MsgEncoder, an idle-state handler and
 * T808MsgHandler. Inbound frames pass the decoder, the idle handler, then the message handler.
 * Replies written by the handler travel back through the encoder. Runs first among the start
 * classes at order 6, and bind failures are logged, not rethrown.
 */
package com.zw.protocol.server.start;

import com.zw.common.executor.TCPServerExecutor;
import com.zw.common.utils.JttProtocolTypeEnum;
import com.zw.handle.DeviceManager;
import com.zw.handle.RegisterManager;
import com.zw.handle.t808.SubPackageDataManager;
import com.zw.handle.t808.T808ForwardedClientManager;
import com.zw.handle.t808.T808ServerHandler;
import com.zw.protocol.t808.coder.factory.JttMsgDecoder;
import com.zw.protocol.t808.coder.factory.T808MsgEncoder;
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
 * T808协议消息服务启动
 */
@Component
@Order(6)
public class T808ServerStart implements ApplicationRunner {

    private static final Logger log = LoggerFactory.getLogger(T808ServerStart.class);

    @Value("${t808.port}")
    private Integer port;

    @Value("${web.soSndbuf}")
    private Integer soSndbuf;
    @Value("${web.soRcvbuf}")
    private Integer soRcvbuf;

    /**
     * Seconds without reads before IdleStateHandler fires a reader-idle event; 0 disables the
     * check.
     */
    @Value("${t808.netty.readerIdleTimeSeconds}")
    private Integer readerIdleTimeSeconds;

    @Autowired
    private T808ServerHandler t808ServerHandler;

    @Autowired
    private DeviceManager deviceManager;

    @Autowired
    private RegisterManager registerManager;

    @Autowired
    private T808ForwardedClientManager t808ForwardedClientManager;

    @Autowired
    private SubPackageDataManager subPackageDataManager;

    @Override
    public void run(ApplicationArguments applicationArguments) {
        ChannelInitializer<SocketChannel> channelInitializer = new ChannelInitializer<SocketChannel>() {
            // Runs for each accepted connection, so the codec and handler objects are new per
            // channel while the Spring beans are shared. JT808_2013 is only the default layout:
            // DeCodeHead still parses heads carrying the 0x4000 bit as 2019.
            @Override
            public void initChannel(SocketChannel channel) {
                //解码
                channel.pipeline().addLast(new JttMsgDecoder(registerManager, JttProtocolTypeEnum.JT808_2013)
                                .setT808ForwardedClientManager(t808ForwardedClientManager)
                                .setSubPackageDataManager(subPackageDataManager))
                        .addLast(new T808MsgEncoder(deviceManager, "T808"))//编码
                        .addLast("idleStateHandler", new IdleStateHandler(readerIdleTimeSeconds, 0, 0))
                        //消息处理
                        .addLast(new T808MsgHandler(t808ServerHandler, deviceManager, "T808"));
            }
        };

        //启动TCP服务
        try {
            // Blocks until the bind completes; a failure such as a port in use is logged below and
            // does not stop the application.
            new TCPServerExecutor().start(port, soSndbuf, soRcvbuf, channelInitializer);
        } catch (Exception e) {
            log.error("服务器启动失败", e);
        }
    }
}
