/*
 * Turns each unescaped T808 frame into a T808Message. It parses the head and drops or rejects
 * frames by mobile, length and receive permission. Every accepted frame is reported to the web
 * socket and to the decode log, then its body is decoded directly or after split packages are
 * reassembled. Raw frames are also forwarded through T808ForwardedClientManager, so both setters
 * must be called before traffic arrives. Body layouts come from the subclass's getBodyById, and
 * missing subpackages trigger a reissue request written back on the same channel.
 */
package com.zw.protocol.t808.coder.factory;

import com.zw.common.domain.device.OnlineDevice;
import com.zw.common.domain.device.t808.SubPackageData;
import com.zw.common.domain.t808.T808Message;
import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.domain.t808.body.ReissueSubpackage;
import com.zw.common.protocol.t808.decode.AbstractDeCodeBody;
import com.zw.common.protocol.t808.decode.DeCodeHead;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.ConverUtil;
import com.zw.common.utils.JttProtocolTypeEnum;
import com.zw.handle.RegisterManager;
import com.zw.handle.t808.SubPackageDataManager;
import com.zw.handle.t808.T808ForwardedClientManager;
import com.zw.handle.web.WebSocketManager;
import com.zw.pcommon.PublicVariable;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.ReferenceCountUtil;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName T808MsgDecoder
 * @Desc T808消息解析
 */
public abstract class T808MsgDecoder extends T808CheckDecoder {

    private static final Logger log = LoggerFactory.getLogger(T808MsgDecoder.class);

    private T808ForwardedClientManager t808ForwardedClientManager;

    private SubPackageDataManager subPackageDataManager;

    /**
     * Starts as the configured type but is overwritten by the type each parsed head reports, so
     * later frames on this decoder start from the last detected type.
     */
    private JttProtocolTypeEnum protocolType;

    public T808MsgDecoder(RegisterManager registerManager, JttProtocolTypeEnum protocolType) {
        super(registerManager);
        this.protocolType = protocolType;
    }

    /**
     * Returns this so the two setters can be chained after construction.
     */
    public T808MsgDecoder setT808ForwardedClientManager(T808ForwardedClientManager t808ForwardedClientManager) {
        this.t808ForwardedClientManager = t808ForwardedClientManager;
        return this;
    }

    public T808MsgDecoder setSubPackageDataManager(SubPackageDataManager subPackageDataManager) {
        this.subPackageDataManager = subPackageDataManager;
        return this;
    }

    @Override
    protected Object decode(ByteBuf in, byte[] original, ChannelHandlerContext ctx) {

        if (in == null) {
            return null;
        }

        String msgHex = ConverUtil.getHexBytes(original);
        String remoteAddress = ctx.channel().remoteAddress().toString();

        try {
            //数据头部信息解析
            DeCodeHead head = new DeCodeHead(in, protocolType);
            protocolType = head.getProtocolType();

            log.info("[{}]T808Decode:{}|{}", remoteAddress, protocolType.getName(), msgHex);

            // A frame without a mobile is dropped silently, before any socket or decode-log
            // report.
            if (StringUtils.isBlank(head.getMobile())) {
                return null;
            }

            // 消息长度异常
            if (!head.isValidity()) {
                messageToSocket(null, head, "消息长度异常", msgHex);
                return null;
            }

            Integer msgId = head.getMsgID();
            // When no online device is registered under this mobile and type, device stays null
            // and messageToSocket builds a placeholder for its report.
            OnlineDevice device = registerManager.getDeviceManager().getOnlineDeviceByIdentAndType(head.getMobile(), head.getDeviceType());

            if (!PublicVariable.checkAllowReceive(device, msgId)) {
                messageToSocket(device, head, "系统拒绝接收数据", msgHex);
                // A refused frame closes the connection after its report has been sent.
                ctx.channel().close();
                return null;
            }

            messageToSocket(device, head, "正常", msgHex);

            //消息体
            AbstractDeCodeBody body;
            // A package sum of 0 marks an unsplit message. Otherwise the frame is one part of a
            // split message, and getBodyBySub yields a body only once the last part arrives.
            if (head.getPackageSum() == 0) {
                body = getBodyById(msgId, in, head, original, head.getProtocolType());
            } else {
                body = getBodyBySub(in, head, ctx.channel());
            }

            // 转发消息
            t808ForwardedClientManager.sendMsg(head.getMobile(), head.getDeviceType(), original, ctx.channel());

            // The raw frame has already been forwarded at this point even when body is null, so
            // each part of a split message is forwarded on its own.
            T808Message msg = new T808Message();
            msg.setMsgHead(head);

            // The body is attached only when one was decoded, so an intermediate subpackage still
            // yields a message carrying just its head.
            if (Objects.nonNull(body)) {
                body.discardBuf(in);
                msg.setMsgBody(body.getBody());
            }

            return msg;
        } catch (NegativeArraySizeException ex) {
            log.error("T808-[{}]消息解码异常({}):{}", this.protocolType.getName(), remoteAddress, msgHex, ex);
        } catch (Exception ex) {
            // Messages naming both readerIndex and writerIndex come from Netty's bounds checks on
            // a short buffer and are logged as decode errors; anything else is logged as an
            // illegal message.
            if (StringUtils.isNotBlank(ex.getMessage())
                    && ex.getMessage().contains("readerIndex") && ex.getMessage().contains("writerIndex")) {
                log.error("T808-[{}]消息解码异常({}):{}", this.protocolType.getName(), remoteAddress, msgHex, ex);
            } else {
                log.error("T808-[{}]接入非法消息:{};", this.protocolType.getName(), msgHex, ex);
            }
        } finally {
            // This decoder owns the unescaped buffer it received, so the buffer is released here
            // on every path unless its count has already reached zero.
            if (in.refCnt() > 0) {
                ReferenceCountUtil.release(in);
            }
        }

        return null;
    }

    private void messageToSocket(OnlineDevice device, T808MsgHead head, String errMsg, String msgHex) {

        // A placeholder with the mobile as its SIM card number lets WebSocketManager still match a
        // subscription by mobile when no online device exists.
        if (Objects.isNull(device)) {
            device = new OnlineDevice();
            device.setDeviceNumber("");
            device.setSimcardNumber(head.getMobile());
            device.setMonitorName("");
        }

        WebSocketManager.sendMsgToSocket(device, "T808Decode: (" + errMsg + ")", msgHex);
        registerManager.getDeviceManager().saveDecodeInstruct(head, device, msgHex);

    }

    private AbstractDeCodeBody getBodyBySub(ByteBuf in, DeCodeHead head, Channel channel) {
        ByteBuf temp = null;
        byte[] original = null;
        ByteBuf bodyBuf = null;
        try {
            //消息包 总包数 分包序列号
            int packageSum = head.getPackageSum();
            int packageNo = head.getPackageNO();
            int msgId = head.getMsgID();
            // Mobile 100, device type 1, message 2049 and 3 packages give the key 100_1_2049_3.
            // Parts of one split message share a cache entry only while all four values agree.
            StringBuilder packageKey = new StringBuilder();
            //sim卡号_设备类型_消息Id_总包数
            packageKey.append(head.getMobile()).append("_");
            packageKey.append(head.getDeviceType()).append("_");
            packageKey.append(msgId).append("_").append(packageSum);
            //消息包 缓存数据
            SubPackageData data = subPackageDataManager.getData(packageKey.toString());
            //组包容器
            if (Objects.isNull(data)) {
                //数据包长度
                data = new SubPackageData(packageSum);
                // Whichever part arrives first creates the container, sized by the package sum.
                // Its package number and serial number are stored along with the container, and no
                // body is returned.
                data.addT808(in, head);
                subPackageDataManager.put(packageKey.toString(), data, packageNo, head.getMsgSN());
                return null;
            }
            //不是最后一包则继续缓存
            if (packageSum != packageNo) {
                // Only the part numbered packageSum triggers assembly; any other part is added and
                // waits.
                data.addT808(in, head);
                return null;
            }
            //最后一包消息处理
            data.addT808(in, head);
            // A non-null buffer means the container produced the joined body; a null one leads to
            // the reissue path below.
            bodyBuf = data.getBuff();

            if (Objects.nonNull(bodyBuf)) {
                //数据体长度
                int bodySize = bodyBuf.readableBytes();
                // 消息内容
                original = CoderUtil.getBytes(bodyBuf, bodySize);
                // 拼装完整的消息
                temp = channel.alloc().buffer(bodySize + 2);
                // The joined body is copied into a buffer two bytes longer, and the short 0xFF7E
                // is appended big-endian as 0xFF then 0x7E. The buffer passed to getBodyById
                // therefore ends with those two bytes after the body.
                temp.writeBytes(original);
                // 补齐结束符
                temp.writeShort(0xFF7E);
                // The cache entry is removed before decoding, so a failure inside getBodyById
                // leaves no reassembled entry behind.
                subPackageDataManager.remove(packageKey.toString());
                return getBodyById(msgId, temp, head, original, head.getProtocolType());
            }

            // 计算这条消息的msgSN
            int initialMsgSn = head.getMsgSN();
            if (packageNo != 1) {
                // Back-calculates the serial number of part 1, assuming consecutive serials, and
                // wraps it into the 16-bit range. Serial 10 as part 3 gives 10-3+1 = 8. Serial 2
                // as part 5 gives 2-5 = -3, which is below -1, so the result is -3+1+65536 =
                // 65534.
                initialMsgSn = initialMsgSn - packageNo < -1 ? (initialMsgSn - packageNo) + 1 + 65536 : (initialMsgSn - packageNo) + 1;
            }
            /**
             *优先使用缓存的初始流水号，避免多次补传的消息包无法获取
             */
            int tempMsgSn = subPackageDataManager.getSubPackageInitMsgSn(packageKey.toString());
            // A stored initial serial takes precedence, with 0 treated as none, so repeated
            // reissue rounds keep pointing at the same first serial.
            initialMsgSn = tempMsgSn == 0 ? initialMsgSn : tempMsgSn;

            reissueSubpackage(initialMsgSn, data, head, channel);
            return null;
        } finally {
            // The temporary frame and the joined body buffer are released on every return path,
            // including the early returns where both are still null.
            if (Objects.nonNull(temp) && temp.refCnt() > 0) {
                ReferenceCountUtil.release(temp);
            }
            if (Objects.nonNull(bodyBuf) && bodyBuf.refCnt() > 0) {
                ReferenceCountUtil.release(bodyBuf);
            }
            if (Objects.nonNull(original)) {
                ReferenceCountUtil.release(original);
            }
        }
    }

    /**
     * 部分补传消息处理
     */
    private void reissueSubpackage(int initialMsgSn, SubPackageData data, DeCodeHead deCodeHead, Channel channel) {
        List<Integer> reissueIds = data.getReissueIds();
        // Nothing is sent when the container reports no missing package numbers.
        if (reissueIds == null || reissueIds.size() == 0) {
            return;
        }
        T808Message msg = new T808Message();
        T808MsgHead head = new T808MsgHead();
        // The request ID is 0x8003, or 0x8e10 when answering a 0x0E10 message. The head echoes the
        // mobile and the serial of the part that just arrived.
        head.setMsgID(0x8003);
        if (deCodeHead.getMsgID() == 0x0E10) {
            head.setMsgID(0x8e10);
        }
        head.setMobile(deCodeHead.getMobile());
        head.setMsgSN(deCodeHead.getMsgSN());

        msg.setMsgHead(head);
        ReissueSubpackage subpackage = new ReissueSubpackage();
        subpackage.setInitialMsgSN(initialMsgSn);
        subpackage.setReissueIDs(reissueIds);
        // The body carries the initial serial, the missing package numbers and their count.
        subpackage.setSum(reissueIds.size());
        msg.setMsgBody(subpackage);
        // Written and flushed on the channel the part arrived on, so the request goes back to the
        // same connection.
        channel.writeAndFlush(msg);
    }


    /**
     * Subclasses map a message ID to its body parser; a null result leaves the T808Message with
     * only a head.
     */
    protected abstract AbstractDeCodeBody getBodyById(int msgId, ByteBuf in, DeCodeHead head, byte[] original, JttProtocolTypeEnum protocolType);

}
