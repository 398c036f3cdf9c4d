/*
 * Read-only view of an OAuth 2 client's id, name and application type.
 */
package com.okta.sdk.oauth2;

import com.okta.sdk.resource.ExtensibleResource;

public interface OAuth2Client extends ExtensibleResource {
    String getId();

    String getName();

    String getApplicationType();
}
