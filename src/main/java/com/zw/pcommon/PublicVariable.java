/*
 * Accepts known devices, plus 0x0100 and 0x0102 from unknown ones; for example, an unknown 0x0200
 * is refused.
 */
package com.zw.pcommon;

import com.zw.common.domain.device.OnlineDevice;

import java.util.Objects;

/**
 * 公共判断
 */
public class PublicVariable {

    /** 设备在线，或终端注册/鉴权，才接收 */
    public static boolean checkAllowReceive(OnlineDevice device, int msgId) {
        return Objects.nonNull(device) || msgId == 0x0100 || msgId == 0x0102;
    }
}
