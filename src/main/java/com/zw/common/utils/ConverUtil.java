/*
 * Produces upper-case hex, for example bytes 1A 02 give "1A02".
 */
package com.zw.common.utils;

import io.netty.buffer.ByteBufUtil;

/**
 * 转换工具
 */
public class ConverUtil {

    /** 字节转大写十六进制 */
    public static String getHexBytes(byte[] bytes) {
        return ByteBufUtil.hexDump(bytes).toUpperCase();
    }
}
