/*
 * One WebSocket client's subscription request, parsed from JSON text frames by WebServerStart.
 */
package com.zw.common.domain;

import lombok.Data;

/**
 * WebSocket订阅消息
 */
@Data
public class SubscriptionMsg {

    private String deviceNumber;

    private String mobile;

    private String plateNumber;
}
