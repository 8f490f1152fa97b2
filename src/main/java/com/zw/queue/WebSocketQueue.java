/*
 * Keeps WebSocket client channels in one global group and broadcasts each message to all of them
 * as JSON text.
 */
package com.zw.queue;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zw.common.domain.WebSocketMsg;

import io.netty.channel.Channel;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.util.concurrent.GlobalEventExecutor;

/**
 * WebSocket连接，推送消息
 */
public class WebSocketQueue {

    /**
     * Closed channels leave a ChannelGroup automatically, so nothing here removes them.
     */
    private static final ChannelGroup CHANNELS = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static void addChannel(Channel channel) {
        CHANNELS.add(channel);
    }

    public static void sendMsg(WebSocketMsg msg) {
        try {
            // One text frame is written and flushed to every channel in the group.
            CHANNELS.writeAndFlush(new TextWebSocketFrame(MAPPER.writeValueAsString(msg)));
        } catch (JsonProcessingException e) {
            // A serialization failure reaches the caller as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}
