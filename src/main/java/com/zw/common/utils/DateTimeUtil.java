/*
 * Current time as epoch milliseconds from the system clock.
 */
package com.zw.common.utils;

/**
 * 时间工具
 */
public class DateTimeUtil {

    public static long getNowTimestamp() {
        return System.currentTimeMillis();
    }
}
