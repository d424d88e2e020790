/*
 * Stand-in for the user web server, answering in process: the authorize URI is
 * <base>/<app>/authorize with the SNS type, the key, the redirect URI and, when asked for, the
 * scope as query parameters.
 */
package org.meltero.user.client;

import java.util.Optional;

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
            .queryParamIfPresent("scope", Optional.ofNullable(input.getScope()))
            .encode()
            .buildAndExpand(input.getType(), input.getKey(), input.getRedirectUri())
            .toUriString());
    }
}
