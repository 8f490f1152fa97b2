/*
 * A connected device's identity; its fields start as empty strings, so a fresh instance has no
 * null fields.
 */
package com.zw.common.domain.device;

import lombok.Data;

/**
 * 在线设备
 */
@Data
public class OnlineDevice {

    private String deviceNumber = "";

    private String simcardNumber = "";

    /** 车牌号 */
    private String monitorName = "";

    private String deviceType = "";
}
