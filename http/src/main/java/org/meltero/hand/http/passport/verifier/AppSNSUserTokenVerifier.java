/*
 * Verifies an SNS user token in two stages: it first decodes the string locally, then asks the
 * user center client to confirm it for the configured app and authentication key. Every failure
 * becomes an InsufficientAuthenticationException inside an error Mono. Only a token that both
 * decodes and passes the remote check is emitted.
 */
package org.meltero.hand.http.passport.verifier;

import org.meltero.data.message.ReturnResult;
import org.meltero.hand.http.support.SNSUserTokenHelper;
import org.meltero.security.core.SNSUserToken;
import org.meltero.user.client.UserCenterClient;
import org.meltero.user.core.AuthenticationKey;
import org.meltero.user.data.dto.AppSNSUserTokenVerifyInput;
import org.meltero.user.data.dto.AppSNSUserTokenVerifyOutput;
import org.springframework.security.authentication.InsufficientAuthenticationException;

import reactor.core.publisher.Mono;

public class AppSNSUserTokenVerifier implements TokenVerifier<SNSUserToken> {

    private String app;
    protected AuthenticationKey authenticationKey;

    private UserCenterClient userClient;

    public AppSNSUserTokenVerifier(String app, AuthenticationKey authenticationKey, UserCenterClient userClient) {
        this.app = app;
        this.authenticationKey = authenticationKey;
        this.userClient = userClient;
    }

    @Override
    public Mono<SNSUserToken> verify(String token) {
        SNSUserToken userToken;
        // Decoding first rejects malformed strings without a remote call, and any codec exception
        // is wrapped with its cause kept.
        try {
            userToken = SNSUserTokenHelper.decode(token);
        } catch (Exception e) {
            return Mono.error(new InsufficientAuthenticationException("SNSUserToken is invalid", e));
        }

        AppSNSUserTokenVerifyInput input = new AppSNSUserTokenVerifyInput();
        input.setKey(authenticationKey);
        input.setToken(token);

        // This call runs as soon as verify is invoked, not when the returned Mono is subscribed.
        ReturnResult<AppSNSUserTokenVerifyOutput> result = userClient.verifySNSUserToken(app, input);
        if (result.hasError()) {
            // Only these two codes produce the "verify error" message, and any other error code
            // gets the generic "verify exception" message.
            if (result.isError("USR_ERR_SNS_USER_TOKEN_INVALID") || result.isError("USR_ERR_INVALID_TOKEN")) {
                return Mono.error(new InsufficientAuthenticationException("SNSUserToken verify error"));
            }

            return Mono.error(new InsufficientAuthenticationException("SNSUserToken verify exception"));
        }

        return Mono.just(userToken);
    }

}
