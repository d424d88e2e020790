/*
 * Stand-in for the maker's admin library: the client of the organisation service, which answers
 * whether a user belongs to the organisation.
 */
package org.meltero.admin.organ;

import org.meltero.data.message.ReturnResult;

public interface OrganClient {

    ReturnResult<Long> authenticate(long uid);
}
