/*
 * Decodes only the 808 terminal registration (0x0100) body into an OnlineDevice; any other ID
 * returns null. Field widths depend on the version: 45 or 29 bytes are skipped, then a 30- or
 * 7-byte terminal ID is read.
 */
package com.zw.protocol.t808.coder.factory;

import com.zw.common.domain.device.OnlineDevice;
import com.zw.common.protocol.t808.decode.AbstractDeCodeBody;
import com.zw.common.protocol.t808.decode.DeCodeHead;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.JttProtocolTypeEnum;
import com.zw.handle.RegisterManager;

import io.netty.buffer.ByteBuf;

import java.nio.charset.Charset;

/**
 * JT808消息体解析
 */
public class JttMsgDecoder extends T808MsgDecoder {

    public JttMsgDecoder(RegisterManager registerManager, JttProtocolTypeEnum protocolType) {
        super(registerManager, protocolType);
    }

    @Override
    protected AbstractDeCodeBody getBodyById(int msgId, ByteBuf in, DeCodeHead head, byte[] original,
                                             JttProtocolTypeEnum protocolType) {
        if (msgId != 0x0100) {
            return null;
        }
        // 终端注册: 省域、市县域、制造商、型号
        boolean v2019 = protocolType == JttProtocolTypeEnum.JT808_2019;
        // Skips the province, city, manufacturer and model fields, whose total width differs
        // between versions.
        in.skipBytes(v2019 ? 45 : 29);
        OnlineDevice device = new OnlineDevice();
        // The mobile from the head serves as the SIM number.
        device.setSimcardNumber(head.getMobile());
        device.setDeviceType(head.getDeviceType());
        // trim removes padding around the fixed-width terminal ID.
        device.setDeviceNumber(new String(CoderUtil.getBytes(in, v2019 ? 30 : 7)).trim());
        // 车牌颜色
        in.skipBytes(1);
        // Everything left except the check code and tail 7E is the plate name, decoded as GBK so
        // Chinese characters survive.
        device.setMonitorName(new String(CoderUtil.getBytes(in, in.readableBytes() - 2), Charset.forName("GBK")));
        return new AbstractDeCodeBody(device) {
        };
    }
}
