/*
 * Stand-in for the maker's WeChat library: the client of the WeChat service, which gives OAuth
 * authorize URLs for a WeChat app.
 */
package org.meltero.sns.wechat.client;

import org.meltero.data.message.ReturnResult;

public interface SNSWechatClient {

    ReturnResult<String> authorizeUrl(String appId, String callback);

    ReturnResult<String> authorizeUrl(String appId, String callback, String scope);
}
