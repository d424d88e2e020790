/*
 * Stand-in for the maker's user library: the kinds of identity a token can be verified against.
 */
package org.meltero.user.core;

public enum AuthenticationKey {
    WECHAT_OFFIACCOUNT
}
