/*
 * Finds 808 frame boundaries without moving the buffer's reader index. It also turns a raw frame
 * into an unescaped copy whose check code has been verified.
 */
package com.zw.common.protocol.t808.decode;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * 808帧查找与反转义
 */
public class T808Decoder {

    private static final byte TAG = 0x7E;

    /** 头标识位置，连续7E取最后一个 */
    public static int findHeadTag(ByteBuf buf) {
        int index = buf.indexOf(buf.readerIndex(), buf.writerIndex(), TAG);
        // Among consecutive 7E bytes the last one is taken, so in 7E 7E 01 the head is the second
        // 7E.
        while (index >= 0 && index + 1 < buf.writerIndex() && buf.getByte(index + 1) == TAG) {
            index++;
        }
        return index;
    }

    /** 尾标识之后的位置 */
    public static int findTailTag(ByteBuf buf) {
        int head = findHeadTag(buf);
        // The search starts after the head, so the result is one past the closing 7E, or -1 when
        // either marker is missing.
        int index = head < 0 ? -1 : buf.indexOf(head + 1, buf.writerIndex(), TAG);
        return index < 0 ? -1 : index + 1;
    }

    /** 反转义并校验，校验码错误返回null */
    public static ByteBuf getEscapeBytes(byte[] frame) {
        ByteBuf buf = Unpooled.buffer(frame.length).writeByte(TAG);
        byte check = 0;
        for (int i = 1; i < frame.length - 1; i++) {
            // Adding 0x7C maps 7D 01 to 7D and 7D 02 to 7E.
            byte b = frame[i] == 0x7D ? (byte) (frame[++i] + 0x7C) : frame[i];
            buf.writeByte(b);
            check ^= b;
        }
        // 消息头、消息体与校验码异或为0
        if (check != 0 || buf.writerIndex() < 2) {
            buf.release();
            return null;
        }
        // The result keeps both 7E markers, so callers see the same layout as the raw frame.
        return buf.writeByte(TAG);
    }
}
