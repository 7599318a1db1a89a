/*
 * Tests the wizard page that edits an FtpServer entry. activate follows the wizard's call order:
 * init, then getPanelComponent to build the components, then onActivate to load the entry into
 * them. The tests change components directly and read either the fields, getEntry's result, or the
 * entry after onDeactivate writes back. state joins every edited property into one string, so a
 * single assertEquals covers them all.
 */
package emds.epi.impl.adapter.ftp;

import static emds.epi.impl.adapter.ftp.GuiAccess.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.landscape.entries.FtpServer;
import emds.epi.decl.server.landscape.entries.ProxyServerData;
import emds.util.swing.JEnvironmentPanel;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** The FTP server page of the platform's entry wizard. */
class FTPPanelDescriptorTest {
    private final ProcessScenario scenario = new ProcessScenario("s");
    private final FTPPanelDescriptor panel = new FTPPanelDescriptor();

    private FtpServer activate(FtpServer entry) {
        panel.init(null, entry, scenario);
        // The component must be built before onActivate fills it; the returned component itself is
        // not needed.
        panel.getPanelComponent();
        panel.onActivate();
        return entry;
    }

    private static String state(FtpServer s) {
        return String.join("|", s.getHost(), "" + s.getPort(), s.getProtocol(), s.getSecurityProtocol(),
                "" + s.isImplicitSecurityMode(), s.getInitialDirectory(), "" + s.getAuthMode(), "" + s.isActiveMode(),
                "" + s.isDisconnectAfterUse(), s.getConnectTimeout() + " " + s.getDataTimeout() + " "
                        + s.getCommandTimeout(), "" + s.getProxy());
    }

    private String port() {
        return ((JTextField) get(panel, "portField")).getText();
    }

    /**
     * The two value sets differ in every property, so any field the page fails to carry shows up
     * as a mismatch.
     */
    private static void fill(FtpServer s, boolean on) {
        s.setHost(on ? "h" : "");
        s.setPort(on ? 2990 : 21);
        s.setProtocol(on ? "FTPS" : "FTP");
        s.setSecurityProtocol(on ? "SSL" : "TLS");
        s.setImplicitSecurityMode(on);
        s.setInitialDirectory(on ? "in" : "");
        // The choice between the first and second AuthenticationMode relies on the enum's
        // declaration order.
        s.setAuthMode(FtpServer.AuthenticationMode.values()[on ? 1 : 0]);
        s.setActiveMode(on);
        s.setDisconnectAfterUse(on);
        s.setConnectTimeout(on ? 1 : 0);
        s.setDataTimeout(on ? 2 : 0);
        s.setCommandTimeout(on ? 3 : 0);
        // Id 7 matches the ProxyServerData that the first test stores in the scenario.
        s.setProxy(on ? new Reference<>(null, 7L) : null);
    }

    @Test
    void activateAndDeactivateCarryEveryField() {
        ProxyServerData proxy = new ProxyServerData("proxy", 7L, "HTTP", "p", 8080, null, null);
        scenario.store(proxy.getReference(), proxy);
        FtpServer entry = new FtpServer("a", 1L);
        fill(entry, true);
        // The snapshot is taken before activation; afterwards the entry is overwritten with the
        // other value set, so only onDeactivate writing the fields back can restore it.
        String shown = state(entry);
        activate(entry);
        fill(entry, false);
        panel.onDeactivate();
        assertEquals(shown, state(entry));
    }

    @Test
    void plainFtpForcesPasswordAndDisablesTheProxy() {
        FtpServer entry = new FtpServer("a", 1L);
        entry.setProtocol("SFTP");
        entry.setAuthMode(FtpServer.AuthenticationMode.FTP_CERTIFICATE);
        activate(entry);
        JComboBox<?> authentication = get(panel, "authentication");
        JEnvironmentPanel<?> proxy = get(panel, "proxyPanel");
        assertTrue(authentication.isEnabled() && proxy.isEnabled());

        ((JComboBox<?>) get(panel, "protocolNameBox")).setSelectedItem("FTP");
        assertEquals(FtpServer.AuthenticationMode.FTP_USER_PASSOWRD, panel.getEntry().getAuthMode());
        assertFalse(authentication.isEnabled() || proxy.isEnabled());
    }

    @Test
    void protocolAndModeSetTheDefaultPortWhileTheEntryStaysAsItWas() {
        FtpServer entry = activate(new FtpServer("a", 1L));
        // The port is changed on the entry after activation, so the field still shows the loaded
        // value until the protocol changes it.
        entry.setPort(2121);
        JComboBox<?> protocol = get(panel, "protocolNameBox");
        JComboBox<?> mode = get(panel, "implicitSecurity");
        protocol.setSelectedItem("SFTP");
        assertEquals("22", port());
        protocol.setSelectedItem("FTPS");
        assertEquals("21", port());
        // Index 1 of the mode box is implicit security, which moves the FTPS default from 21 to
        // 990.
        mode.setSelectedIndex(1);
        assertEquals("990", port());
        FtpServer result = panel.getEntry();
        assertEquals(990, result.getPort());
        assertTrue(result.isImplicitSecurityMode());
        // getEntry does not write into the entry given to init; the earlier test shows
        // onDeactivate does.
        assertEquals(2121, entry.getPort());
        assertEquals("FTP", entry.getProtocol());
    }
}
