/*
 * Decodes WeChat official-account user token strings through one codec instance shared by all
 * calls. The private constructor leaves only the static method.
 */
package org.meltero.hand.http.support;

import org.meltero.security.core.WechatOffiAccountSNSUserToken;
import org.meltero.security.core.codec.WechatOffiAccountSNSUserTokenCodec;

public class WechatUserTokenHelper {

    private static WechatOffiAccountSNSUserTokenCodec CODEC = new WechatOffiAccountSNSUserTokenCodec();

    public static WechatOffiAccountSNSUserToken decode(String tokenString) {
        return CODEC.decode(tokenString);
    }

    private WechatUserTokenHelper() {}

}
