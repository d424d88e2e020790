/*
 * Stand-in for the maker's user library: the user center's answer to a valid token; the project
 * reads nothing from it.
 */
package org.meltero.user.data.dto;

public class AppSNSUserTokenVerifyOutput {
}
