package com.lanvovel.client;

import com.lanvovel.nf2sl.web.entity.VersionElement;

/**
 * A session with an NFO controller's REST API.
 */
public interface INfiClient {

    void login();

    void logout();

    VersionElement getVersion();
}
