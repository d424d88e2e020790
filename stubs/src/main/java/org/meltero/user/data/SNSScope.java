/*
 * Stand-in for the maker's user library: how much of a social-network profile is asked for.
 */
package org.meltero.user.data;

public enum SNSScope {
    BASE,
    USERINFO
}
