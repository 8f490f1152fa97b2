/*
 * Parses an unescaped 808 frame header, starting at its leading 7E. It picks the 2013 or 2019
 * layout, reads the packet fields only for split messages, and checks the declared body length.
 */
package com.zw.common.protocol.t808.decode;

import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.JttProtocolTypeEnum;

import io.netty.buffer.ByteBuf;

import lombok.Getter;

/**
 * 808消息头解析
 */
@Getter
public class DeCodeHead extends T808MsgHead {

    private final JttProtocolTypeEnum protocolType;

    /** 消息体长度与实际一致 */
    private final boolean validity;

    private int packageSum;

    private int packageNO;

    public DeCodeHead(ByteBuf in, JttProtocolTypeEnum type) {
        in.skipBytes(1);
        setMsgID(in.readUnsignedShort());
        int attr = in.readUnsignedShort();
        // Bit 0x4000 forces the 2019 layout; otherwise the caller's type is kept.
        protocolType = (attr & 0x4000) == 0 ? type : JttProtocolTypeEnum.JT808_2019;
        boolean v2019 = protocolType == JttProtocolTypeEnum.JT808_2019;
        if (v2019) {
            // 协议版本号
            in.skipBytes(1);
        }
        // The mobile is BCD: 10 bytes (20 digits) in 2019, 6 bytes (12 digits) in 2013.
        setMobile(CoderUtil.readBcd(in, v2019 ? 10 : 6));
        setMsgSN(in.readUnsignedShort());
        if ((attr & 0x2000) != 0) {
            packageSum = in.readUnsignedShort();
            packageNO = in.readUnsignedShort();
        }
        setDeviceType(protocolType.getCode());
        // The low 10 bits give the body length, and the last 2 readable bytes are the check code
        // and tail 7E. For example, attr 0x0005 with 7 bytes left is valid.
        validity = (attr & 0x3FF) == in.readableBytes() - 2;
    }
}
