/*
 * A Spring component that gives decoders the shared DeviceManager; ThDecoder builds its own
 * instance around one instead.
 */
package com.zw.handle;

import org.springframework.stereotype.Component;

/**
 * 注册管理
 */
@Component
public class RegisterManager {

    private final DeviceManager deviceManager;

    public RegisterManager(DeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    public DeviceManager getDeviceManager() {
        return deviceManager;
    }
}
