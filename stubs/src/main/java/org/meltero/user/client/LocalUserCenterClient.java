/*
 * Stand-in for the user center server, answering in process: a token is valid when the stand-in
 * codec decodes it and it has not expired; any other token is refused with the invalid-token code.
 */
package org.meltero.user.client;

import org.meltero.data.message.ErrorInfo;
import org.meltero.data.message.ReturnResult;
import org.meltero.security.core.ExpiringToken;
import org.meltero.security.core.codec.SNSUserTokenCodec;
import org.meltero.security.core.codec.TokenCodec;
import org.meltero.security.core.codec.WechatOffiAccountSNSUserTokenCodec;
import org.meltero.user.data.dto.AppSNSUserTokenVerifyInput;
import org.meltero.user.data.dto.AppSNSUserTokenVerifyOutput;
import org.meltero.user.data.dto.AppWechatUserTokenVerifyInput;
import org.meltero.user.data.dto.AppWechatUserTokenVerifyOutput;

public class LocalUserCenterClient implements UserCenterClient {
    private final SNSUserTokenCodec snsUserTokenCodec = new SNSUserTokenCodec();
    private final WechatOffiAccountSNSUserTokenCodec wechatUserTokenCodec = new WechatOffiAccountSNSUserTokenCodec();

    @Override
    public ReturnResult<AppSNSUserTokenVerifyOutput> verifySNSUserToken(String app, AppSNSUserTokenVerifyInput input) {
        return verify(snsUserTokenCodec, input.getToken(), "USR_ERR_SNS_USER_TOKEN_INVALID",
            new AppSNSUserTokenVerifyOutput());
    }

    @Override
    public ReturnResult<AppWechatUserTokenVerifyOutput> verifyWechatUserToken(String app, AppWechatUserTokenVerifyInput input) {
        return verify(wechatUserTokenCodec, input.getToken(), "USR_ERR_WECHAT_USER_TOKEN_INVALID",
            new AppWechatUserTokenVerifyOutput());
    }

    private static <T> ReturnResult<T> verify(TokenCodec<? extends ExpiringToken> codec, String token,
                                              String invalidCode, T output) {
        try {
            codec.decode(token).verify();
            return ReturnResult.success(output);
        } catch (RuntimeException e) {
            return ReturnResult.error(new ErrorInfo(invalidCode));
        }
    }
}
