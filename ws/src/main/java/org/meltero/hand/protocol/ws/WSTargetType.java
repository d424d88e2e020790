package org.meltero.hand.protocol.ws;

/**
 * @Description WS 目标
 */
public enum WSTargetType {
    /**
     * 所有
     */
    ALL,
    /**
     * 群组
     */
    GROUP,
    /**
     * 单独链接
     */
    CLIENT,
    /**
     * 标签
     */
    TAG
}
