/*
 * Stand-in for the WeChat service, answering in process: the OAuth authorize URL is the base URL
 * with the app id, the redirect URI, the code response type and the scope (snsapi_base when none
 * is given) as query parameters.
 */
package org.meltero.sns.wechat.client;

import org.meltero.data.message.ReturnResult;
import org.springframework.web.util.UriComponentsBuilder;

public class LocalSNSWechatClient implements SNSWechatClient {
    private final String authorizeBaseUrl;

    public LocalSNSWechatClient(String authorizeBaseUrl) {
        this.authorizeBaseUrl = authorizeBaseUrl;
    }

    @Override
    public ReturnResult<String> authorizeUrl(String appId, String callback) {
        return authorizeUrl(appId, callback, null);
    }

    @Override
    public ReturnResult<String> authorizeUrl(String appId, String callback, String scope) {
        return ReturnResult.success(UriComponentsBuilder.fromUriString(authorizeBaseUrl)
            .query("appid={appId}&redirect_uri={callback}&response_type=code&scope={scope}")
            .fragment("wechat_redirect")
            .encode()
            .buildAndExpand(appId, callback, scope == null ? "snsapi_base" : scope)
            .toUriString());
    }
}
