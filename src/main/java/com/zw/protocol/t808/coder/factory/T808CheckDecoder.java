/*
 * Frames T808 traffic on a Netty stream. It scans the accumulated bytes for head and tail markers,
 * cuts each frame out and unescapes it. The result goes to the subclass decode, and any non-null
 * object it returns is added to the pipeline output.
 */
package com.zw.protocol.t808.coder.factory;

import com.zw.common.protocol.t808.decode.T808Decoder;
import com.zw.handle.RegisterManager;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.EmptyByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.util.ReferenceCountUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName T808CheckDecoder
 * @Desc T808解析译码器解析器
 */
public abstract class T808CheckDecoder extends ByteToMessageDecoder {

    private static final Logger log = LoggerFactory.getLogger(T808CheckDecoder.class);


    protected RegisterManager registerManager;

    public T808CheckDecoder(RegisterManager registerManager) {
        this.registerManager = registerManager;
    }


    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf buffer, List<Object> out) {
        byte[] original = null;
        try {
            if (!(buffer instanceof EmptyByteBuf) && buffer.readableBytes() >= 0) {
                // Fifteen bytes is treated as the shortest possible frame. Shorter remainders stay
                // in the cumulation buffer, which ByteToMessageDecoder keeps and extends on the
                // next read.
                while (buffer.readableBytes() >= 15) {

                    int headTagIndex = T808Decoder.findHeadTag(buffer);
                    int tailTagIndex = T808Decoder.findTailTag(buffer);
                    //检查头标志位，找不到标识数据不全直接返回等数据全 最短15个元数据
                    if (headTagIndex == -1) {
                        // Without a head marker nothing is consumed, so the bytes wait for more
                        // data.
                        break;
                    }
                    //修改读取位置到头标志位
                    buffer.readerIndex(headTagIndex);
                    //检查尾标志位，找不到标识数据不全直接返回等数据全
                    if (tailTagIndex == -1) {
                        // The reader index was already moved to the head marker, so bytes before
                        // it are discarded even when the tail has not arrived yet.
                        break;
                    }
                    //读取整包的数据
                    original = getOriginal(buffer, tailTagIndex - headTagIndex);
                    ByteBuf deCodeBuf = checkValidity(original);

                    Object obj = null;
                    if (deCodeBuf != null) {

                        // The unescaped buffer is copied from index 0 to its writer index, so the
                        // subclass gets both the ByteBuf to parse and a byte copy of the same
                        // frame.
                        byte[] originals = new byte[deCodeBuf.writerIndex()];
                        deCodeBuf.getBytes(0, originals);
                        obj = decode(deCodeBuf, originals, ctx);

                    }

                    if (obj != null) {
                        out.add(obj);
                    }
                }

                //检查最大接收字节数,防止发送错误指令长度过大
                if (buffer.readableBytes() > 8000) {
                    buffer.skipBytes(buffer.readableBytes());
                    log.debug("T808接收单条数据超过最大值，疑为垃圾数据，抛弃此部分数据！");
                }
            }
        } catch (Exception ex) {
            // Any failure, including reading past the end in getOriginal, is logged and swallowed;
            // the channel is left open.
            log.error("解析消息：异常:{}", ex.getMessage(), ex);
        } finally {
            if (original != null) {
                ReferenceCountUtil.release(original);
            }
        }
    }

    public byte[] getOriginal(ByteBuf in, int length) {
        byte[] bytes = new byte[length];
        in.readBytes(bytes);
        return bytes;
    }


    /**
     * 检查有效性，返回字节流
     */
    private ByteBuf checkValidity(byte[] original) {
        return T808Decoder.getEscapeBytes(original);
    }


    protected abstract Object decode(ByteBuf in, byte[] original, ChannelHandlerContext ctx);

}
