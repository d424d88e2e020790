/*
 * Stand-in for the maker's user library: the kinds of identity a user may hold.
 */
package org.meltero.user.core;

public enum IdentityType {
    WECHAT_OFFIACCOUNT
}
