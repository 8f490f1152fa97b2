/*
 * Holds a decoded message body as an Object; decoders return empty anonymous subclasses wrapping,
 * for example, an OnlineDevice.
 */
package com.zw.common.protocol.t808.decode;

import io.netty.buffer.ByteBuf;

/**
 * 解析后的消息体
 */
public abstract class AbstractDeCodeBody {

    private final Object body;

    protected AbstractDeCodeBody(Object body) {
        this.body = body;
    }

    public Object getBody() {
        return body;
    }

    /** 跳过剩余数据 */
    public void discardBuf(ByteBuf in) {
        in.skipBytes(in.readableBytes());
    }
}
