/*
 * At startup, opens a WebSocket endpoint at /websocket. HTTP requests are decoded, aggregated up
 * to 65536 bytes and upgraded by the protocol handler. Each text frame is then parsed as a
 * SubscriptionMsg JSON object. A parsed subscription is registered with WebSocketManager, and the
 * sender's channel joins WebSocketQueue's group, which receives pushed device messages; malformed
 * JSON is only logged.
 */
package com.zw.protocol.server.start;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zw.common.domain.SubscriptionMsg;
import com.zw.common.executor.TCPServerExecutor;
import com.zw.handle.web.WebSocketManager;
import com.zw.queue.WebSocketQueue;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/****
 * WebSocket服务启动，订阅设备原始报文
 */
@Component
@Order(8)
public class WebServerStart implements ApplicationRunner {

    private static final Logger log = LoggerFactory.getLogger(WebServerStart.class);

    /**
     * One shared ObjectMapper serves all connections; it is thread-safe once configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Value("${web.port}")
    private Integer port;

    @Value("${web.soSndbuf}")
    private Integer soSndbuf;
    @Value("${web.soRcvbuf}")
    private Integer soRcvbuf;

    @Override
    public void run(ApplicationArguments applicationArguments) {
        ChannelInitializer<SocketChannel> channelInitializer = new ChannelInitializer<SocketChannel>() {
            @Override
            public void initChannel(SocketChannel channel) {
                // Order matters: the codec must precede the aggregator, so the upgrade handler
                // receives whole requests before frames reach the text handler.
                channel.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(65536),
                        new WebSocketServerProtocolHandler("/websocket"),
                        new SimpleChannelInboundHandler<TextWebSocketFrame>() {
                            @Override
                            protected void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame frame) {
                                try {
                                    // The default mapper fails on unknown properties, so JSON with
                                    // extra fields throws here and lands in the warning branch.
                                    WebSocketManager.addSubscription(MAPPER.readValue(frame.text(), SubscriptionMsg.class));
                                    // The group is a set, so repeated subscriptions from one
                                    // channel add it only once.
                                    WebSocketQueue.addChannel(ctx.channel());
                                } catch (JsonProcessingException e) {
                                    log.warn("订阅消息格式错误:{}", frame.text());
                                }
                            }
                        });
            }
        };

        //启动TCP服务
        try {
            // Blocks until the bind completes; a failure is logged below, and the other servers
            // keep running.
            new TCPServerExecutor().start(port, soSndbuf, soRcvbuf, channelInitializer);
        } catch (Exception e) {
            log.error("服务器启动失败", e);
        }
    }
}
