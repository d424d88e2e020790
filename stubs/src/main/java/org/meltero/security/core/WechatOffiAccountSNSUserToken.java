/*
 * Stand-in for the maker's security library: a WeChat official-account user's token, naming the
 * WeChat app that issued it.
 */
package org.meltero.security.core;

public class WechatOffiAccountSNSUserToken extends ExpiringToken {
    private String appId;

    public String getAppId() {
        return appId;
    }
}
