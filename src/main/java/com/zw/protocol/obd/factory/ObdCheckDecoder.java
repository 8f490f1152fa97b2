/*
 * Splits the OBD byte stream into frames starting with ## and checks each frame's BCC before
 * passing it to a subclass. A frame is 24 header bytes, plus the data unit length read at offset
 * 22, plus 1 BCC byte. Incomplete data waits for more bytes. Frames with a wrong BCC, or a null
 * decode, are dropped.
 */
package com.zw.protocol.obd.factory;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;
import java.util.Objects;

/**
 * OBD分帧与BCC校验
 */
public abstract class ObdCheckDecoder extends ByteToMessageDecoder {

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        while (true) {
            // 查找起始符##
            int start = in.readerIndex();
            // Bytes before ## are skipped; with no ## found, the reader stops at the last byte,
            // which may be the first #.
            while (start + 1 < in.writerIndex() && (in.getByte(start) != '#' || in.getByte(start + 1) != '#')) {
                start++;
            }
            in.readerIndex(start);
            // 起始符到数据单元长度共24字节，加校验码
            if (in.readableBytes() < 24 || in.readableBytes() < 25 + in.getUnsignedShort(start + 22)) {
                return;
            }
            // For example, a data unit length of 10 gives a 35-byte frame.
            byte[] frame = new byte[25 + in.getUnsignedShort(start + 22)];
            in.readBytes(frame);
            byte bcc = 0;
            // BCC XORs every byte after ## up to the last byte, which holds the expected value.
            for (int i = 2; i < frame.length - 1; i++) {
                bcc ^= frame[i];
            }
            Object msg = bcc == frame[frame.length - 1] ? decode(Unpooled.wrappedBuffer(frame), frame, ctx) : null;
            if (Objects.nonNull(msg)) {
                out.add(msg);
            }
        }
    }

    protected abstract Object decode(ByteBuf in, byte[] original, ChannelHandlerContext ctx);
}
