/*
 * Decodes TH frames by parsing only the 808 header, as 2013 unless the header sets the 2019 bit,
 * and wraps it in a body-less T808Message. Each frame's raw hex goes to WebSocket subscribers. A
 * device built from the header's mobile is used when the channel has none.
 */
package com.zw.protocol.th.factory;

import com.zw.common.domain.device.OnlineDevice;
import com.zw.common.domain.t808.T808Message;
import com.zw.common.protocol.t808.decode.DeCodeHead;
import com.zw.common.utils.ConverUtil;
import com.zw.common.utils.JttProtocolTypeEnum;
import com.zw.handle.DeviceManager;
import com.zw.handle.RegisterManager;
import com.zw.handle.web.WebSocketManager;
import com.zw.protocol.t808.coder.factory.T808CheckDecoder;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import java.util.Objects;

/**
 * TH消息解析，808帧与消息头
 */
public class ThDecoder extends T808CheckDecoder {

    public ThDecoder(DeviceManager deviceManager) {
        // Wraps the given DeviceManager in a new RegisterManager rather than using the Spring
        // bean.
        super(new RegisterManager(deviceManager));
    }

    @Override
    protected Object decode(ByteBuf in, byte[] original, ChannelHandlerContext ctx) {
        try {
            DeCodeHead head = new DeCodeHead(in, JttProtocolTypeEnum.JT808_2013);
            OnlineDevice device = registerManager.getDeviceManager().getDeviceByChannel(ctx.channel());
            if (Objects.isNull(device)) {
                device = new OnlineDevice();
                device.setSimcardNumber(head.getMobile());
            }
            WebSocketManager.sendMsgToSocket(device, "TH Decode: (正常)", ConverUtil.getHexBytes(original));
            T808Message msg = new T808Message();
            msg.setMsgHead(head);
            return msg;
        } finally {
            // Releasing in finally frees the frame even when header parsing throws; the returned
            // message keeps only the parsed fields.
            in.release();
        }
    }
}
