/*
 * Stand-in for the maker's security library: the social networks a user may sign in with.
 */
package org.meltero.security.core;

public enum SNSType {
    WECHAT_OFFIACCOUNT
}
