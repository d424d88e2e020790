/*
 * Stand-in for the maker's security library: decodes a SNSUserToken string.
 */
package org.meltero.security.core.codec;

import org.meltero.security.core.SNSUserToken;

public class SNSUserTokenCodec extends TokenCodec<SNSUserToken> {

    public SNSUserTokenCodec() {
        super(SNSUserToken.class);
    }
}
