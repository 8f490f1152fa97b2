/*
 * An 808 encoder whose WebSocket output is labeled TH; encoding is inherited unchanged.
 */
package com.zw.protocol.th.factory;

import com.zw.handle.DeviceManager;
import com.zw.protocol.t808.coder.factory.T808MsgEncoder;

/**
 * TH消息编码
 */
public class ThEncoder extends T808MsgEncoder {

    public ThEncoder(DeviceManager deviceManager) {
        super(deviceManager, "TH");
    }
}
