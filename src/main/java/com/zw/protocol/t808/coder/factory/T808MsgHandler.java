/*
 * Passes each decoded T808Message from a Netty channel to T808ServerHandler along with the
 * protocol title, and logs any call that runs long. It also keeps DeviceManager's channel registry
 * in step: channels are added on activation and removed on deactivation. Reader-idle channels are
 * closed, and pipeline exceptions go to ConstantUtil.linkErrorClose.
 */
package com.zw.protocol.t808.coder.factory;

import com.zw.common.domain.device.OnlineDevice;
import com.zw.common.domain.t808.T808Message;
import com.zw.common.utils.ConstantUtil;
import com.zw.common.utils.DateTimeUtil;
import com.zw.handle.DeviceManager;
import com.zw.handle.t808.T808ServerHandler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 808协议处理
 */
public class T808MsgHandler extends ChannelInboundHandlerAdapter {

    private static final Logger LOG = LoggerFactory.getLogger(T808MsgHandler.class);

    private final T808ServerHandler handler;
    private final DeviceManager deviceManager;
    private final String protocolTitle;

    public T808MsgHandler(T808ServerHandler handler, DeviceManager deviceManager, String protocolTitle) {
        this.handler = handler;
        this.deviceManager = deviceManager;
        this.protocolTitle = protocolTitle;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // Any exception from casting or handling is swallowed here, so it never reaches
        // exceptionCaught and never closes the link.
        try {
            // A null message is skipped without logging.
            if (!Objects.isNull(msg)) {
                long time = DateTimeUtil.getNowTimestamp();
                T808Message message = (T808Message) msg;
                handler.handle(ctx, message, protocolTitle);
                long time1 = DateTimeUtil.getNowTimestamp();
                // The threshold is 100 units of getNowTimestamp; for example, time 1000 and time1
                // 1150 gives 150, which is logged.
                if (time1 - time > 100) {
                    // The message ID is printed as at least four lowercase hex digits, so ID 0x200
                    // appears as "0200".
                    LOG.info("{}-处理({})耗时超长:{}", protocolTitle,
                            String.format("%04x", message.getMsgHead().getMsgID()), (time1 - time));
                }
            }
        } catch (Exception e) {
            // 处理异常直接忽略
        }
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        deviceManager.channelActive(protocolTitle, ctx.channel());
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext context, Throwable cause) {
        ConstantUtil.linkErrorClose(protocolTitle, context.channel(), cause);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        // 通道切换中的连接不移除设备
        if (!ctx.channel().hasAttr(ConstantUtil.ATTR_CHANNEL_CHANGE)) {
            deviceManager.removeByChannel(protocolTitle, ctx.channel());
        }
        // The marker is cleared whether or not it was present.
        ctx.channel().attr(ConstantUtil.ATTR_CHANNEL_CHANGE).remove();
        // Forwards the event so later pipeline handlers also see the close.
        ctx.fireChannelInactive();
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
        if (evt instanceof IdleStateEvent) {
            IdleState state = ((IdleStateEvent) evt).state();
            if (state == IdleState.READER_IDLE) {
                OnlineDevice device = deviceManager.getDeviceByChannel(ctx.channel());
                if (device != null) {
                    LOG.error("{}|{} Read Over Time,{}|{}", ctx.channel().remoteAddress(), protocolTitle,
                            device.getSimcardNumber(), device.getMonitorName());
                }
                // Closes the channel even when no device is bound; the close then reaches
                // channelInactive, which removes the device.
                ctx.channel().close();
            }
        }
    }

}
