/*
 * Decodes only OBD vehicle login (command 0x01) into an OnlineDevice; any other command returns
 * null.
 */
package com.zw.protocol.obd.factory;

import com.zw.common.domain.device.OnlineDevice;
import com.zw.common.protocol.t808.decode.AbstractDeCodeBody;
import com.zw.common.utils.CoderUtil;
import com.zw.handle.RegisterManager;

import io.netty.buffer.ByteBuf;

/**
 * 国标OBD消息体解析
 */
public class GbObdMsgDecoder extends ObdMsgDecoder {

    public GbObdMsgDecoder(RegisterManager registerManager, String deviceType) {
        super(registerManager, deviceType);
    }

    @Override
    protected AbstractDeCodeBody getBodyById(int msgId, ByteBuf in, DeObdHead head, byte[] original) {
        if (msgId != 0x01) {
            return null;
        }
        // 车辆登入: 数据采集时间、登入流水号、ICCID
        in.skipBytes(8);
        OnlineDevice device = new OnlineDevice();
        // The 20-byte ICCID becomes the SIM number, and the VIN held in the head becomes the
        // device number.
        device.setSimcardNumber(new String(CoderUtil.getBytes(in, 20)));
        device.setDeviceNumber(head.getMobile());
        device.setDeviceType(head.getDeviceType());
        // An empty anonymous subclass, needed because AbstractDeCodeBody is abstract.
        return new AbstractDeCodeBody(device) {
        };
    }
}
