/*
 * Puts devices online and answers 808 messages. A device goes online when the body is a decoded
 * OnlineDevice, or when the channel has no device yet; in that case a device is built from the
 * head's mobile and device type. Then, for DeCodeHead heads other than 0x0001, it replies. Message
 * 0x0100 gets 0x8100 with result 0 and the mobile as auth code; any other ID gets 0x8001 echoing
 * that ID.
 */
package com.zw.handle.t808;

import com.zw.common.domain.device.OnlineDevice;
import com.zw.common.domain.t808.T808Message;
import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.protocol.t808.decode.DeCodeHead;
import com.zw.handle.DeviceManager;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/**
 * 808消息处理：上线与应答
 */
@Primary
@Component
public class T808ServerHandler {

    @Autowired
    private DeviceManager deviceManager;

    public void handle(ChannelHandlerContext ctx, T808Message message, String title) {
        T808MsgHead head = message.getMsgHead();
        if (message.getMsgBody() instanceof OnlineDevice
                || Objects.isNull(deviceManager.getDeviceByChannel(ctx.channel()))) {
            OnlineDevice device = new OnlineDevice();
            device.setSimcardNumber(head.getMobile());
            device.setDeviceType(head.getDeviceType());
            // A decoded body wins over the head-only device, so registration fields such as the
            // plate reach DeviceManager.
            deviceManager.online(title, message.getMsgBody() instanceof OnlineDevice
                    ? (OnlineDevice) message.getMsgBody() : device, ctx.channel());
        }
        // Heads of other classes, such as DeObdHead, get no reply, and neither does message
        // 0x0001.
        if (!(head instanceof DeCodeHead) || head.getMsgID() == 0x0001) {
            return;
        }
        // 应答流水号
        ByteBuf body = Unpooled.buffer().writeShort(head.getMsgSN());
        T808MsgHead replyHead = new T808MsgHead();
        replyHead.setMobile(head.getMobile());
        // The request's serial number is reused in the reply head as well as first in the body.
        replyHead.setMsgSN(head.getMsgSN());
        if (head.getMsgID() == 0x0100) {
            // 注册应答：结果、鉴权码
            replyHead.setMsgID(0x8100);
            // The mobile is a hex digit string, so getBytes yields its ASCII digits as the auth
            // code.
            body.writeByte(0).writeBytes(head.getMobile().getBytes());
        } else {
            // 通用应答：应答ID、结果
            replyHead.setMsgID(0x8001);
            body.writeShort(head.getMsgID()).writeByte(0);
        }
        T808Message reply = new T808Message();
        reply.setMsgHead(replyHead);
        reply.setMsgBody(ByteBufUtil.getBytes(body));
        // In the T808 pipeline this passes outbound through T808MsgEncoder, which frames and
        // escapes it.
        ctx.writeAndFlush(reply);
    }
}
