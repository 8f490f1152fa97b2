/*
 * Boots the Spring application, whose ApplicationRunner components then start the device and
 * WebSocket TCP servers.
 */
package com.zw;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 协议网关启动类
 */
@SpringBootApplication
public class ProtocolApplication {

    public static void main(String[] args) {
        SpringApplication.run(ProtocolApplication.class, args);
    }
}
