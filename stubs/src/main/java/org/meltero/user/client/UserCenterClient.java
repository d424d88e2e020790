/*
 * Stand-in for the maker's user library: the client of the user center, which verifies an app's
 * SNS and WeChat user tokens.
 */
package org.meltero.user.client;

import org.meltero.data.message.ReturnResult;
import org.meltero.user.data.dto.AppSNSUserTokenVerifyInput;
import org.meltero.user.data.dto.AppSNSUserTokenVerifyOutput;
import org.meltero.user.data.dto.AppWechatUserTokenVerifyInput;
import org.meltero.user.data.dto.AppWechatUserTokenVerifyOutput;

public interface UserCenterClient {

    ReturnResult<AppSNSUserTokenVerifyOutput> verifySNSUserToken(String app, AppSNSUserTokenVerifyInput input);

    ReturnResult<AppWechatUserTokenVerifyOutput> verifyWechatUserToken(String app, AppWechatUserTokenVerifyInput input);
}
