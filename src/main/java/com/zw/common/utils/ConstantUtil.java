/*
 * Holds the channel attribute that DeviceManager sets on a connection replaced by a newer one for
 * the same device, and a helper that logs a connection error with the remote address and closes
 * the channel.
 */
package com.zw.common.utils;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 常量
 */
public class ConstantUtil {

    private static final Logger log = LoggerFactory.getLogger(ConstantUtil.class);

    /** 通道切换中 */
    public static final AttributeKey<Boolean> ATTR_CHANNEL_CHANGE = AttributeKey.valueOf("channelChange");

    public static void linkErrorClose(String title, Channel channel, Throwable cause) {
        log.error("[{}]{}连接异常,关闭:{}", title, channel.remoteAddress(), cause.getMessage());
        channel.close();
    }
}
