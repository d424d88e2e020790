/*
 * Stand-in for the maker's security library: decodes a UserToken string.
 */
package org.meltero.security.core.codec;

import org.meltero.security.core.UserToken;

public class UserTokenCodec extends TokenCodec<UserToken> {

    public UserTokenCodec() {
        super(UserToken.class);
    }
}
