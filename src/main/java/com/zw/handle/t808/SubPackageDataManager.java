/*
 * Caches reassembly data for split 808 messages by key, together with the serial number of each
 * message's first package; the two are stored and removed together.
 */
package com.zw.handle.t808;

import com.zw.common.domain.device.t808.SubPackageData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * 808分包缓存管理
 */
@Component
public class SubPackageDataManager {

    private final Map<String, SubPackageData> dataMap = new ConcurrentHashMap<>();

    /** 第一包流水号 */
    private final Map<String, Integer> initMsgSnMap = new ConcurrentHashMap<>();

    public SubPackageData getData(String key) {
        return dataMap.get(key);
    }

    public void put(String key, SubPackageData data, int packageNo, int msgSN) {
        dataMap.put(key, data);
        // Assumes consecutive serials and wraps in 16 bits: msgSN 10 with packageNo 3 gives 8, and
        // msgSN 1 with packageNo 3 gives 65535.
        initMsgSnMap.put(key, (msgSN - packageNo + 1 + 65536) % 65536);
    }

    public void remove(String key) {
        dataMap.remove(key);
        initMsgSnMap.remove(key);
    }

    public int getSubPackageInitMsgSn(String key) {
        // Returns 0 when nothing is stored for the key.
        return initMsgSnMap.getOrDefault(key, 0);
    }
}
