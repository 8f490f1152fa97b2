/*
 * Header fields of an 808 message, shared by decoded heads and by the reply heads built for
 * encoding.
 */
package com.zw.common.domain.t808;

import lombok.Data;

/**
 * 808消息头
 */
@Data
public class T808MsgHead {

    private int msgID;

    private String mobile;

    /** 流水号 */
    private int msgSN;

    private String deviceType;
}
