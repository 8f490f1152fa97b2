/*
 * Reads an OBD header into 808 head fields. It skips the ## start, then stores the command byte as
 * the message ID and the 17-byte VIN as the mobile.
 */
package com.zw.protocol.obd.factory;

import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.utils.CoderUtil;

import io.netty.buffer.ByteBuf;

/**
 * OBD消息头：命令单元、VIN
 */
public class DeObdHead extends T808MsgHead {

    public DeObdHead(ByteBuf in) {
        in.skipBytes(2);
        setMsgID(in.readUnsignedByte());
        setMobile(new String(CoderUtil.getBytes(in, 17)));
        // 软件版本号、加密方式、数据单元长度
        in.skipBytes(4);
    }
}
