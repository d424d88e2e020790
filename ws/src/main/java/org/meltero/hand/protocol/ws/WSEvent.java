package org.meltero.hand.protocol.ws;

/**
 * @Description websocket 事件
 */
public class WSEvent {

    /**
     * 事件类型
     */
    enum EventType {
        /**
         * 连接
         */
        CONNECTED,
        /**
         * 心跳
         */
        HEARTBEAT,
        /**
         * 断开
         */
        DISCONNECTED,
        /**
         * 发送
         */
        SEND
    }
}
