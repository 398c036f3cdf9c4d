/*
 * Exposes a domain name and its domain controllers as string identifiers.
 */
package com.lanvovel.updater.agent.account;

import java.util.List;

public interface IDCListAware {
    String getDomain();
    List<String> getDomainControllers();
}
