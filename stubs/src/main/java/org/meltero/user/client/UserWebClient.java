/*
 * Stand-in for the maker's user library: the client of the user web, which gives an app's SNS
 * authorize URIs.
 */
package org.meltero.user.client;

import org.meltero.data.message.ReturnResult;
import org.meltero.user.client.dto.SNSAuthorizeUriCreateInput;

public interface UserWebClient {

    ReturnResult<String> authorizeUri(String app, SNSAuthorizeUriCreateInput input);
}
