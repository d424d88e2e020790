package org.meltero.hand.protocol.ws;

/**
 * @Description 协议类型 事件，推送
 */
public enum WSType {
    /**
     * 事件
     */
    EVENT,
    /**
     * 推送
     */
    PUSH
}
