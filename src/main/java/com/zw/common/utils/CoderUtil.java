/*
 * Byte helpers for the 808 coders: reading fixed-length fields, converting BCD digit strings, and
 * framing content between 7E markers with escaping.
 */
package com.zw.common.utils;

import io.netty.buffer.ByteBuf;

/**
 * 编解码工具
 */
public class CoderUtil {

    /**
     * Advances the reader index by length and throws IndexOutOfBoundsException when fewer bytes
     * remain.
     */
    public static byte[] getBytes(ByteBuf in, int length) {
        byte[] bytes = new byte[length];
        in.readBytes(bytes);
        return bytes;
    }

    /** 读BCD码 */
    public static String readBcd(ByteBuf in, int length) {
        return ConverUtil.getHexBytes(getBytes(in, length));
    }

    /** 写BCD码 */
    public static void writeBcd(ByteBuf out, String digits) {
        for (int i = 0; i < digits.length(); i += 2) {
            // Digits are taken two at a time as hex, so "013912345678" writes 01 39 12 34 56 78;
            // an odd length makes substring throw.
            out.writeByte(Integer.parseInt(digits.substring(i, i + 2), 16));
        }
    }

    /** 写标识位和转义后的内容: 7E->7D02, 7D->7D01 */
    public static ByteBuf escape(ByteBuf out, byte[] src, int from, int to) {
        out.writeByte(0x7E);
        for (int i = from; i < to; i++) {
            if (src[i] == 0x7E || src[i] == 0x7D) {
                // 7E minus 0x7C gives 02 and 7D minus 0x7C gives 01, the reverse of the mapping in
                // T808Decoder.
                out.writeByte(0x7D).writeByte(src[i] - 0x7C);
            } else {
                out.writeByte(src[i]);
            }
        }
        return out.writeByte(0x7E);
    }
}
