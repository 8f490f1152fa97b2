/*
 * Tracks online devices in two concurrent maps kept in step: channel to device, and a
 * simcard-plus-type key to channel, so a device can be found from either side. online adds or
 * replaces entries and closes a channel displaced by a newer one for the same key. removeByChannel
 * undoes the entries on disconnect, and getOnlineDeviceByIdentAndType reads both maps in turn.
 * Decoded messages go to the separate instruct logger.
 */
package com.zw.handle;

import com.zw.common.domain.device.OnlineDevice;
import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.utils.ConstantUtil;

import io.netty.channel.Channel;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 在线设备管理
 */
@Component
public class DeviceManager {

    private static final Logger log = LoggerFactory.getLogger(DeviceManager.class);

    private static final Logger instructLog = LoggerFactory.getLogger("instruct");

    private final Map<Channel, OnlineDevice> channelMap = new ConcurrentHashMap<>();

    /** 标识_设备类型 -> 通道 */
    private final Map<String, Channel> identMap = new ConcurrentHashMap<>();

    public void channelActive(String title, Channel channel) {
        log.info("[{}]{}连接", title, channel.remoteAddress());
    }

    public void online(String title, OnlineDevice device, Channel channel) {
        // A channel that registers again as another device drops the old key only while that key
        // still points to this channel.
        OnlineDevice old = channelMap.put(channel, device);
        if (Objects.nonNull(old)) {
            identMap.remove(key(old), channel);
        }
        // A displaced channel leaves channelMap before it is closed, so its later removeByChannel
        // finds nothing and the new channel stays online; the attribute marks it as replaced.
        Channel oldChannel = identMap.put(key(device), channel);
        // 同一设备新连接上线，关闭旧连接
        if (Objects.nonNull(oldChannel) && oldChannel != channel) {
            channelMap.remove(oldChannel);
            oldChannel.attr(ConstantUtil.ATTR_CHANNEL_CHANGE).set(true);
            oldChannel.close();
        }
        log.info("[{}]{}上线:{}", title, channel.remoteAddress(), device);
    }

    public void removeByChannel(String title, Channel channel) {
        OnlineDevice device = channelMap.remove(channel);
        if (Objects.nonNull(device)) {
            identMap.remove(key(device), channel);
            log.info("[{}]{}下线:{}", title, channel.remoteAddress(), device);
        }
    }

    public OnlineDevice getDeviceByChannel(Channel channel) {
        return channelMap.get(channel);
    }

    public OnlineDevice getOnlineDeviceByIdentAndType(String ident, String deviceType) {
        // Same format as key(): ident 013900000001 with type 1 gives 013900000001_1.
        Channel channel = identMap.get(ident + "_" + deviceType);
        return Objects.isNull(channel) ? null : channelMap.get(channel);
    }

    /** 记录指令 */
    public void saveDecodeInstruct(T808MsgHead head, OnlineDevice device, String msgHex) {
        // %04x prints the message ID as four hex digits, e.g. 0x200 as 0200.
        instructLog.info("{}|{}|{}|{}", device.getSimcardNumber(), device.getDeviceNumber(),
                String.format("%04x", head.getMsgID()), msgHex);
    }

    private String key(OnlineDevice device) {
        return device.getSimcardNumber() + "_" + device.getDeviceType();
    }
}
