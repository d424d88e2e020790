/*
 * Stand-in for the maker's security library: a user's login token for one app.
 */
package org.meltero.security.core;

public class UserToken extends ExpiringToken {
    private long uid;
    private String appId;

    public long getUid() {
        return uid;
    }

    public String getAppId() {
        return appId;
    }
}
