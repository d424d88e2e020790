/*
 * Gives static, non-instantiable access to one shared SNSUserTokenCodec for decoding SNS user
 * token strings.
 */
package org.meltero.hand.http.support;

import org.meltero.security.core.SNSUserToken;
import org.meltero.security.core.codec.SNSUserTokenCodec;

public class SNSUserTokenHelper {

    private static SNSUserTokenCodec CODEC = new SNSUserTokenCodec();

    public static SNSUserToken decode(String tokenString) {
        return CODEC.decode(tokenString);
    }

    private SNSUserTokenHelper() {}

}
