/*
 * T808MsgHandler set up with TH message handling and the TH title; all behaviour comes from the
 * superclass.
 */
package com.zw.protocol.th.factory;

import com.zw.handle.DeviceManager;
import com.zw.handle.th.ThMsgHandler;
import com.zw.protocol.t808.coder.factory.T808MsgHandler;

/**
 * TH协议处理
 */
public class ThServerHandler extends T808MsgHandler {

    public ThServerHandler(ThMsgHandler thMsgHandler, DeviceManager deviceManager) {
        super(thMsgHandler, deviceManager, "TH");
    }
}
