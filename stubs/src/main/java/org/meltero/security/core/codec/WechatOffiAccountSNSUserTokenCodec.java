/*
 * Stand-in for the maker's security library: decodes a WechatOffiAccountSNSUserToken string.
 */
package org.meltero.security.core.codec;

import org.meltero.security.core.WechatOffiAccountSNSUserToken;

public class WechatOffiAccountSNSUserTokenCodec extends TokenCodec<WechatOffiAccountSNSUserToken> {

    public WechatOffiAccountSNSUserTokenCodec() {
        super(WechatOffiAccountSNSUserToken.class);
    }
}
