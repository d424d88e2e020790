/*
 * Gives static, non-instantiable access to one shared UserTokenCodec for decoding user token
 * strings.
 */
package org.meltero.hand.http.support;

import org.meltero.security.core.UserToken;
import org.meltero.security.core.codec.UserTokenCodec;

public class UserTokenHelper {

    private static UserTokenCodec CODEC = new UserTokenCodec();

    public static UserToken decode(String tokenString) {
        return CODEC.decode(tokenString);
    }

    private UserTokenHelper() {}

}
