/*
 * A device number and text that WebSocketQueue serializes to JSON for every connected client.
 */
package com.zw.common.domain;

import lombok.Data;

/**
 * WebSocket推送消息
 */
@Data
public class WebSocketMsg {

    private String deviceNumber;

    private String msg;
}
