package org.meltero.hand.protocol.ws;

/**
 * 推送协议
 */
public class WSPush {

	/**
	 * 推送类型
	 */
	public enum Target {
		/**
		 * 全部
		 */
		ALL,
		/**
		 * 分组
		 */
		GROUP,
		/**
		 * 单独客户端
		 */
		CLIENT,
		/**
		 * TAG标签
		 */
		TAG;
	}

}
