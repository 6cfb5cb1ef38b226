/*
 * Drives LicenseManager through the license-path system property: a port with no listener, a
 * listening socket whose checkouts are refused, an absent path, and parsing of host lists. The
 * property is cleared after each test so no path leaks.
 */
package com.teltavo.utils.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Multimap;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LicenseManagerTest {

    private static final String FEATURE = LicenseManager.PA_TASK;

    @AfterEach
    void clearLicensePath() {
        System.clearProperty(LicenseManager.AX_LIC_FILE);
    }

    @Test
    void checkoutFailsWhenNoHostAnswers() throws Exception {
        int port;
        // Port 0 picks a free port; closing the socket leaves nothing listening there.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        System.setProperty(LicenseManager.AX_LIC_FILE, port + "@127.0.0.1");

        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                                                  () -> LicenseManager.getInstance().checkoutFeature(FEATURE));
        assertTrue(e.getMessage().contains("No host is reachable"), e.getMessage());
    }

    @Test
    void licenceServerRefusesEveryFeature() throws Exception {
        // The socket stays open, so the failure expected is the checkout's refusal rather than an
        // unreachable host.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty(LicenseManager.AX_LIC_FILE, server.getLocalPort() + "@127.0.0.1");
            LicenseManager manager = LicenseManager.getInstance();

            IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> manager.checkoutFeature(FEATURE));
            assertTrue(e.getMessage().startsWith("Unable to checkout feature " + FEATURE), e.getMessage());
            // A refused checkout holds no licence, so checkin fails, while checkinAllLicenses must
            // not throw.
            assertFalse(manager.hasFeatureLicense(FEATURE));
            e = assertThrows(IllegalArgumentException.class, () -> manager.checkinFeature(FEATURE));
            assertTrue(e.getMessage().contains("not checked out"), e.getMessage());
            manager.checkinAllLicenses();
        }
    }

    @Test
    void missingLicensePathIsReported() {
        // Checked only when no environment variable shares the property's name.
        if (System.getenv(LicenseManager.AX_LIC_FILE) == null) {
            assertThrows(IllegalArgumentException.class, () -> new LicensePathProvider().getLicensePath());
        }
    }

    @Test
    void hostNamesAreParsedFromTheLicensePath() {
        // alpha keeps 27001 and portless beta gets ten ports, 27000 and 27009 among them; "27002@"
        // lacks a host, "x" is no number and "junk" has no @, so all three drop out.
        Multimap<String, Integer> hosts = LicenseManagerHelper.getHostNames("27001@alpha,@beta,27002@,x@gamma,junk");

        assertEquals(2, hosts.keySet().size());
        assertEquals(27001, hosts.get("alpha").iterator().next().intValue());
        assertEquals(10, hosts.get("beta").size());
        assertTrue(hosts.get("beta").contains(27000) && hosts.get("beta").contains(27009));
    }
}
