/*
 * Stand-in for the organisation service, answering in process: the users it was given belong to
 * the organisation, and any other uid is answered with an error.
 */
package org.meltero.admin.organ;

import java.util.Set;

import org.meltero.data.message.ErrorInfo;
import org.meltero.data.message.ReturnResult;

public class LocalOrganClient implements OrganClient {
    private final Set<Long> memberUids;

    public LocalOrganClient(Set<Long> memberUids) {
        this.memberUids = memberUids;
    }

    @Override
    public ReturnResult<Long> authenticate(long uid) {
        if (memberUids.contains(uid)) return ReturnResult.success(uid);
        return ReturnResult.error(new ErrorInfo("ORGAN_ERR_NOT_MEMBER"));
    }
}
