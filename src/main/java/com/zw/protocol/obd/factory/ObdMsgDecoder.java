/*
 * Decodes one OBD packet into a T808Message. It logs the raw bytes as hex, parses the header with
 * DeObdHead and tags it with the configured device type. It then mirrors the hex to the web socket
 * and lets a subclass pick the body decoder by message id. The buffer is released once parsing
 * starts, and failures are logged and yield null.
 */
package com.zw.protocol.obd.factory;

import com.zw.common.domain.device.OnlineDevice;
import com.zw.common.domain.t808.T808Message;
import com.zw.common.protocol.t808.decode.AbstractDeCodeBody;
import com.zw.common.utils.ConverUtil;
import com.zw.handle.RegisterManager;
import com.zw.handle.web.WebSocketManager;
import com.zw.protocol.t808.coder.factory.T808MsgDecoder;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName ObdMsgDecoder
 * @Desc OBD消息解析
 */
public abstract class ObdMsgDecoder extends ObdCheckDecoder {

    /**
     * Log lines are written under T808MsgDecoder's logger name, not this class's.
     */
    private static final Logger log = LoggerFactory.getLogger(T808MsgDecoder.class);


    private final String title;


    private final String deviceType;

    private final RegisterManager registerManager;

    public ObdMsgDecoder(RegisterManager registerManager, String deviceType) {
        this.deviceType = deviceType;
        this.registerManager = registerManager;
        // Only "97" gives the 国标OBD label; any other value, null included, gives 杭州OBD, and the
        // label is used only in log lines.
        this.title = Objects.equals(deviceType, "97") ? "国标OBD" : "杭州OBD";
    }

    @Override
    protected Object decode(ByteBuf in, byte[] original, ChannelHandlerContext ctx) {

        // A null buffer returns here, before the try, so the finally release is never reached.
        if (in == null) {
            return null;
        }

        String msgHex = ConverUtil.getHexBytes(original);
        String remoteAddress = ctx.channel().remoteAddress().toString();

        try {

            log.info("[{}]Decode:{}|{}", remoteAddress, title, msgHex);
            //数据头部信息解析
            DeObdHead head = new DeObdHead(in);

            Integer msgId = head.getMsgID();
            head.setDeviceType(deviceType);

            // An unregistered channel gets a throwaway device with empty number and name, keyed
            // only by the header's SIM number, so the socket mirror still works.
            OnlineDevice device = registerManager.getDeviceManager().getDeviceByChannel(ctx.channel());

            // 终端未注册
            if (Objects.isNull(device)) {
                device = new OnlineDevice();
                device.setDeviceNumber("");
                device.setSimcardNumber(head.getMobile());
                device.setMonitorName("");
            }

            WebSocketManager.sendMsgToSocket(device, "OBD Decode: (正常)", msgHex);
            //消息体
            AbstractDeCodeBody body = getBodyById(msgId, in, head, original);

            T808Message msg = new T808Message();
            msg.setMsgHead(head);

            // When no body decoder is returned, the message still goes out carrying only the
            // header.
            if (Objects.nonNull(body)) {
                body.discardBuf(in);
                msg.setMsgBody(body.getBody());
            }

            return msg;
        } catch (Exception ex) {
            // Netty bounds errors name both indexes, as when a packet is shorter than the fields
            // read. These are logged as a protocol mismatch without a stack trace.
            if (StringUtils.isNotBlank(ex.getMessage())
                    && ex.getMessage().contains("readerIndex") && ex.getMessage().contains("writerIndex")) {
                log.error("[{}]消息与协议不符({}):{}", title, remoteAddress, msgHex);
            } else {
                log.error("[{}]接入非法消息:{}", title, msgHex, ex);
            }
        } finally {
            // The release runs after success and failure alike, so callers must not read or
            // release the buffer afterwards.
            in.release();
        }

        return null;
    }

    /**
     * Subclasses return the body decoder for msgId, which reads from the buffer after the header,
     * or null.
     */
    protected abstract AbstractDeCodeBody getBodyById(int msgId, ByteBuf in, DeObdHead head, byte[] original);

}
