/*
 * Reassembles an 808 message that arrives in several packets. Each packet's body is stored under
 * its 1-based packet number. The missing numbers can be listed for a reissue request, and the
 * bodies are joined in order only once every slot is filled.
 */
package com.zw.common.domain.device.t808;

import com.zw.common.protocol.t808.decode.DeCodeHead;
import com.zw.common.utils.CoderUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

/**
 * 808分包缓存
 */
public class SubPackageData {

    /** 各包消息体，下标为包序号-1 */
    private final byte[][] bodies;

    public SubPackageData(int packageSum) {
        bodies = new byte[packageSum][];
    }

    /** 保存消息体(去掉校验码和7E) */
    public void addT808(ByteBuf in, DeCodeHead head) {
        // Packet number n goes into slot n-1, and a repeated number overwrites the earlier body.
        // Reading readableBytes-2 leaves the check code and closing 7E unread.
        bodies[head.getPackageNO() - 1] = CoderUtil.getBytes(in, in.readableBytes() - 2);
    }

    /** 按序拼接，缺包返回null */
    public ByteBuf getBuff() {
        // Wraps the bodies without copying; for example, slots 1..3 give body1+body2+body3 in one
        // buffer.
        return getReissueIds().isEmpty() ? Unpooled.wrappedBuffer(bodies) : null;
    }

    /** 缺失的包序号 */
    public List<Integer> getReissueIds() {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < bodies.length; i++) {
            if (bodies[i] == null) {
                ids.add(i + 1);
            }
        }
        return ids;
    }
}
