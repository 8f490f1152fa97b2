package com.zw.handle.th;

import com.zw.handle.t808.T808ServerHandler;

import org.springframework.stereotype.Component;

/**
 * TH消息处理
 */
@Component
public class ThMsgHandler extends T808ServerHandler {
}
