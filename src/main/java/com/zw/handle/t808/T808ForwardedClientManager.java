/*
 * Relays 808 frames to one upstream host:port, keeping one outgoing connection per mobile and
 * device type. Each connection is opened on the device channel's event loop on first use. It is
 * removed from the map when it closes, and closed when the device channel closes. Frames are
 * re-escaped and queued on the connect future, so they go out once the connect succeeds.
 */
package com.zw.handle.t808;

import com.zw.common.utils.CoderUtil;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 808消息转发，每个设备一个连接
 */
@Component
public class T808ForwardedClientManager {

    /** host:port，为空不转发 */
    @Value("${t808.forward.address}")
    private String address;

    private final Map<String, ChannelFuture> clientMap = new ConcurrentHashMap<>();

    public void sendMsg(String mobile, String deviceType, byte[] original, Channel channel) {
        if (StringUtils.isBlank(address)) {
            return;
        }
        String key = mobile + "_" + deviceType;
        ChannelFuture client = clientMap.get(key);
        if (Objects.isNull(client)) {
            // The address must have the form host:port; without a colon, hostPort[1] throws
            // ArrayIndexOutOfBoundsException.
            String[] hostPort = address.trim().split(":");
            ChannelFuture future = new Bootstrap().group(channel.eventLoop()).channel(NioSocketChannel.class)
                    .handler(new ChannelInboundHandlerAdapter())
                    .connect(hostPort[0], Integer.parseInt(hostPort[1]));
            clientMap.put(key, future);
            // remove(key, future) drops only this entry, so a newer connection under the same key
            // is kept.
            future.channel().closeFuture().addListener(f -> clientMap.remove(key, future));
            // 设备连接关闭时关闭转发连接
            channel.closeFuture().addListener(f -> future.channel().close());
            client = future;
        }
        // 重新转义后转发
        ByteBuf buf = CoderUtil.escape(Unpooled.buffer(), original, 1, original.length - 1);
        client.addListener((ChannelFutureListener) f -> {
            if (f.isSuccess()) {
                f.channel().writeAndFlush(buf);
            } else {
                // A failed connect releases the unsent buffer.
                buf.release();
            }
        });
    }
}
