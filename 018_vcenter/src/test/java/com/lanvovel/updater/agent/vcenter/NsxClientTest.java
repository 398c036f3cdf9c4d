/*
 * Runs NsxClient against the server at StandIns.NSX in two checks: the port groups of all pages
 * come back as one set, and a wrong password ends in an NsxException with a fixed message.
 */
package com.lanvovel.updater.agent.vcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanvovel.updater.agent.vcenter.netops.vmware.nsx.NsxClient;
import com.lanvovel.updater.agent.vcenter.netops.vmware.nsx.NsxException;

import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The NSX client against the NSX stand-in: three virtual wires served two a page.
 */
class NsxClientTest {

    @Test
    void readsThePortGroupsOfEveryPage() {
        // Set equality ignores order, so the check holds however the pages are merged; a missing
        // id would mean a page went unread.
        assertEquals(Set.of("dvportgroup-101", "dvportgroup-102", "dvportgroup-13"),
                new NsxClient("https://" + StandIns.NSX, StandIns.NSX_USER, StandIns.NSX_PASSWORD).getVirtualWiresPortGroups());
    }

    @Test
    void aWrongPasswordIsRefused() {
        NsxException e = assertThrows(NsxException.class,
                () -> new NsxClient(StandIns.NSX, StandIns.NSX_USER, "wrong").getVirtualWiresPortGroups());
        assertEquals("Invalid NSX user name or password", e.getMessage());
    }
}
