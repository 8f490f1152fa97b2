/*
 * The 808 protocol versions; DeCodeHead stores the chosen version's code on the head as its device
 * type.
 */
package com.zw.common.utils;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 808协议版本，code为设备类型
 */
@Getter
@AllArgsConstructor
public enum JttProtocolTypeEnum {

    JT808_2013("1", "JT808-2013"),
    JT808_2019("11", "JT808-2019");

    private final String code;

    private final String name;
}
