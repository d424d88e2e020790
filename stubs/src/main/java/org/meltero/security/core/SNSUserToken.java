/*
 * Stand-in for the maker's security library: a social-network user's token, naming the SNS app
 * that issued it.
 */
package org.meltero.security.core;

public class SNSUserToken extends ExpiringToken {
    private String appid;

    public String getAppid() {
        return appid;
    }
}
