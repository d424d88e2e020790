/*
 * Stand-in for the user web server, answering in process: the authorize URI is
 * <base>/<app>/authorize with the SNS type, the key and the redirect URI as query parameters.
 */
package org.meltero.user.client;

import org.meltero.data.message.ReturnResult;
import org.meltero.user.client.dto.SNSAuthorizeUriCreateInput;
import org.springframework.web.util.UriComponentsBuilder;

public class LocalUserWebClient implements UserWebClient {
    private final String baseUri;

    public LocalUserWebClient(String baseUri) {
        this.baseUri = baseUri;
    }

    @Override
    public ReturnResult<String> authorizeUri(String app, SNSAuthorizeUriCreateInput input) {
        return ReturnResult.success(UriComponentsBuilder.fromUriString(baseUri)
            .pathSegment(app, "authorize")
            .query("type={type}&key={key}&redirect_uri={redirectUri}")
            .encode()
            .buildAndExpand(input.getType(), input.getKey(), input.getRedirectUri())
            .toUriString());
    }
}
