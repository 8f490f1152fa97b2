/*
 * Keeps subscription records in three caches and uses them to decide which device traffic is
 * pushed to the web socket queue. The caches are bounded in size, expire after access, and are
 * keyed by device number, by mobile (SIM card) number and by plate number. Callers register with
 * addSubscription. sendMsgToSocket with a device then resolves its device number, runs checkDevice
 * against the stored subscription and, on a match, stamps the text and enqueues it. The caches are
 * static but built in the bean's @PostConstruct, so every static method needs the Spring bean to
 * have been initialised first.
 */
package com.zw.handle.web;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.zw.common.domain.SubscriptionMsg;
import com.zw.common.domain.WebSocketMsg;
import com.zw.common.domain.device.OnlineDevice;
import com.zw.queue.WebSocketQueue;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class WebSocketManager {

    /**
     * Millisecond pattern for the prefix on each pushed message; DateTimeFormatter is immutable,
     * so one static instance is shared by all threads.
     */
    private final static DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    @Value("${caffeine.size}")
    private Integer caffeineSize;
    @Value("${caffeine.monitorAlarmTime}")
    private Integer monitorAlarmTime;

    /**
     * Lookup by device number. Like the two caches below, its loader returns null, so get on a
     * missing key yields null instead of storing an entry.
     */
    private static LoadingCache<String, SubscriptionMsg> deviceMap;

    private static LoadingCache<String, SubscriptionMsg> mobileMap;


    private static LoadingCache<String, SubscriptionMsg> plateNumberMap;



    @PostConstruct
    public void initMap(){

        // Each cache holds at most caffeine.size entries. An entry is dropped
        // caffeine.monitorAlarmTime minutes after its last read or write, so an unused
        // subscription lapses without being removed explicitly.
        deviceMap = Caffeine.newBuilder().maximumSize(caffeineSize).expireAfterAccess(monitorAlarmTime,TimeUnit.MINUTES)
                .build(k -> null);

        mobileMap = Caffeine.newBuilder().maximumSize(caffeineSize).expireAfterAccess(monitorAlarmTime,TimeUnit.MINUTES)
                .build(k -> null);

        plateNumberMap = Caffeine.newBuilder().maximumSize(caffeineSize).expireAfterAccess(monitorAlarmTime,TimeUnit.MINUTES)
                .build(k -> null);
    }

    /**
     * Indexes one subscription under every non-empty key it carries. Because of putIfAbsent, the
     * first subscription stored for a key wins, and a later one with the same key is ignored until
     * the first expires or is evicted.
     */
    public static void addSubscription(SubscriptionMsg msg){

        // 根据deviceNumber保存
        String deviceNumber =msg.getDeviceNumber();
        if (StringUtils.isNotEmpty(deviceNumber)){
            deviceMap.asMap().putIfAbsent(deviceNumber,msg);
        }

        // 根据mobile保存
        String mobile = msg.getMobile();
        if (StringUtils.isNotEmpty(mobile)){
            mobileMap.asMap().putIfAbsent(mobile,msg);
        }

        // 根据车牌号保存
        String plateNumber = msg.getPlateNumber();
        if (StringUtils.isNotEmpty(plateNumber)){
            plateNumberMap.asMap().putIfAbsent(plateNumber,msg);
        }

    }

    /**
     * Looks up by device number first and falls back to the mobile cache only on a miss. Returns
     * null when the mobile is null or neither cache has an entry.
     */
    public static SubscriptionMsg getSubscription(String deviceNumber,String mobile){

        // 根据deviceNumber查找
        SubscriptionMsg subscription = deviceMap.get(deviceNumber);

        if (subscription != null){
            return subscription;
        }
        if (mobile == null){
            return null;
        }
        return mobileMap.get(mobile);
    }

    /**
     * Finds the subscription by device number or mobile, then accepts if any one of mobile, device
     * number or plate number equals the stored value. For example, a subscription stored as device
     * D1 with mobile M1 accepts checkDevice("D1", "M2", null): the mobiles differ, but the device
     * numbers are equal.
     */
    public static boolean checkDevice(String deviceNumber,String mobile,String plateNumber){

        // 没有devicenumber和mobile，直接返回false
        if (StringUtils.isEmpty(deviceNumber) && StringUtils.isEmpty(mobile)){
            return Boolean.FALSE;
        }

        // 没有subscription，直接返回false
        SubscriptionMsg msg = getSubscription(deviceNumber, mobile);
        if (Objects.isNull(msg)){
            return Boolean.FALSE;
        }

        // 比较mobile
        if (Objects.equals(msg.getMobile(),mobile)){

            return Boolean.TRUE;
        }

        // 比较deviceNumber
        if (Objects.equals(msg.getDeviceNumber(),deviceNumber)){
            return Boolean.TRUE;
        }

        // 比较plateNumber
        if (Objects.equals(msg.getPlateNumber(),plateNumber)){
            return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }

    public static void sendMsgToSocket(OnlineDevice device,String title, String message){
        String deviceNumber = retrieveDeviceNumber(device);
        // The device's SIM card number is checked as the mobile and its monitor name as the plate
        // number. A null message or a failed check drops the push.
        if (Objects.isNull(message) || !checkDevice(device.getDeviceNumber(),device.getSimcardNumber(),device.getMonitorName())) {
            return;
        }

        sendMsgToSocket(title, message, deviceNumber);

    }

    /***
     * 返回设备的终端序列号
     */
    private static String retrieveDeviceNumber(OnlineDevice device) {
        if (device == null) {
            return "";
        }
        String deviceNumber = device.getDeviceNumber();
        if (StringUtils.isNotEmpty(deviceNumber)) {
            return deviceNumber;
        }
        // Without a device number, the SIM card number is used to find the subscription in the
        // mobile cache, and that subscription's device number is returned; an empty string results
        // when nothing is cached.
        String simcardNumber = device.getSimcardNumber();
        SubscriptionMsg subscriptionMsg = mobileMap.get(simcardNumber);
        if (subscriptionMsg  == null) {
            return "";
        }
        return subscriptionMsg.getDeviceNumber();
    }


    public static void sendMsgToSocket(String title, String message, String deviceNumber) {
        String time = formatter.format(LocalDateTime.now());
        WebSocketMsg webSocketMsg = new WebSocketMsg();
        webSocketMsg.setDeviceNumber(deviceNumber);
        // The text is the timestamp, a hyphen, then the title immediately followed by the message
        // with no separator between them.
        webSocketMsg.setMsg(time  + "-" + title + message);
        WebSocketQueue.sendMsg(webSocketMsg);
    }

}
