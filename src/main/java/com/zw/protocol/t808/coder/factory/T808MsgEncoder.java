/*
 * Builds an outgoing 808 frame from a T808Message. It serializes the body, writes the header with
 * the length and version bit, appends the XOR check code, and escapes everything between 7E
 * markers. When the channel has a known device, the frame's hex is also pushed to WebSocket
 * subscribers.
 */
package com.zw.protocol.t808.coder.factory;

import com.zw.common.domain.device.OnlineDevice;
import com.zw.common.domain.t808.T808Message;
import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.domain.t808.body.ReissueSubpackage;
import com.zw.common.utils.CoderUtil;
import com.zw.handle.DeviceManager;
import com.zw.handle.web.WebSocketManager;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.util.Objects;

/**
 * T808消息编码
 */
public class T808MsgEncoder extends MessageToByteEncoder<T808Message> {

    private final DeviceManager deviceManager;

    private final String title;

    public T808MsgEncoder(DeviceManager deviceManager, String title) {
        this.deviceManager = deviceManager;
        this.title = title;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, T808Message msg, ByteBuf out) {
        ByteBuf body = Unpooled.buffer();
        // A reissue body is a 2-byte first serial number, a 1-byte count, then 2 bytes per missing
        // packet; any other body type leaves the body empty.
        if (msg.getMsgBody() instanceof ReissueSubpackage) {
            ReissueSubpackage reissue = (ReissueSubpackage) msg.getMsgBody();
            body.writeShort(reissue.getInitialMsgSN()).writeByte(reissue.getSum());
            reissue.getReissueIDs().forEach(body::writeShort);
        } else if (msg.getMsgBody() instanceof byte[]) {
            body.writeBytes((byte[]) msg.getMsgBody());
        }
        T808MsgHead head = msg.getMsgHead();
        // 20位手机号为2019版
        boolean v2019 = head.getMobile().length() == 20;
        ByteBuf buf = Unpooled.buffer().writeShort(head.getMsgID())
                .writeShort(body.readableBytes() | (v2019 ? 0x4000 : 0));
        if (v2019) {
            // In the 2019 layout, version byte 1 follows the attributes.
            buf.writeByte(1);
        }
        CoderUtil.writeBcd(buf, head.getMobile());
        buf.writeShort(head.getMsgSN()).writeBytes(body);
        byte check = 0;
        // XORs every header and body byte, the same sum T808Decoder checks on incoming frames.
        for (byte b : ByteBufUtil.getBytes(buf)) {
            check ^= b;
        }
        buf.writeByte(check);
        // escape adds the 7E markers, so the hex pushed below is exactly the bytes on the wire.
        CoderUtil.escape(out, ByteBufUtil.getBytes(buf), 0, buf.writerIndex());

        OnlineDevice device = deviceManager.getDeviceByChannel(ctx.channel());
        if (Objects.nonNull(device)) {
            WebSocketManager.sendMsgToSocket(device, title + "Encode: ", ByteBufUtil.hexDump(out).toUpperCase());
        }
    }
}
