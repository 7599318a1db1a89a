/*
 * Drives the FTP adapter's design-time windows by hand and prints what each one produced. It first
 * builds a scenario holding a technical-login credential and an HTTP proxy entry. It then runs the
 * entry wizard on a new FtpServer, followed by the outbound and listener editors on new channel
 * configs. The scenario is the shared state: the wizard page and both editors are initialised with
 * it, and the server goes into it only when the wizard finishes. With --auto, a repeating Swing
 * timer presses the default button of every showing dialog every three seconds.
 */
package emds.epi.impl.adapter.ftp;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.CredentialType;
import emds.epi.decl.server.landscape.entries.FtpServer;
import emds.epi.decl.server.landscape.entries.ProxyServerData;
import emds.epi.graph.FormChannelEditor;
import emds.epi.graph.PositionedWindow;
import emds.epi.graph.dialogs.LinkedPanelSet;
import emds.epi.graph.dialogs.Wizard;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

/**
 * Plays the designer: the entry wizard with the FTP page for a new server entry, then the outbound
 * and the listener editor for new channels, each in a window with OK and Cancel. Prints what they
 * produced. With the argument --auto, each window is confirmed after 3 seconds (for runs without a
 * person, e.g. under xvfb-run).
 */
public final class DesignerExample {
    private DesignerExample() {
    }

    public static void main(String[] args) throws Exception {
        // Only a first argument of exactly --auto switches on auto-confirm; any other arguments
        // are ignored.
        if (args.length > 0 && args[0].equals("--auto")) {
            new Timer(3000, e -> {
                for (Window w : Window.getWindows()) {
                    // A showing dialog without a default button is left open, so a window that
                    // sets none still waits for a person.
                    if (w.isShowing() && w instanceof JDialog d && d.getRootPane().getDefaultButton() != null) {
                        d.getRootPane().getDefaultButton().doClick();
                    }
                }
            }).start();
        }
        // The credential and the proxy are put into the scenario before any page or editor is
        // initialised with it, so they are already present when those read the scenario.
        ProcessScenario scenario = new ProcessScenario("designer");
        scenario.addCredential(new Credential("ftpuser", CredentialType.TECHNICAL_LOGIN));
        // The proxy takes its id from scenario.newId() and is stored under its own reference; host
        // proxy, port 3128, with the last two values null.
        ProxyServerData proxy = new ProxyServerData("http-proxy", scenario.newId(), "HTTP", "proxy", 3128, null, null);
        scenario.store(proxy.getReference(), proxy);

        FtpServer server = new FtpServer("ftp-server", scenario.newId());
        FTPPanelDescriptor page = new FTPPanelDescriptor();
        // The page must be initialised with the entry and scenario before the wizard shows it; the
        // first argument is passed as null here.
        page.init(null, server, scenario);
        // The server is stored only when start() returns true; if the wizard is cancelled, the
        // scenario holds no server entry when the channel editors open below.
        if (new Wizard(null, PositionedWindow.NEW_ENVIRONMENT_ENTRY, "New entry", new LinkedPanelSet(page)).start()) {
            scenario.store(server.getReference(), server);
            System.out.println("entry " + server.getName() + ": " + server.getProtocol() + " " + server.getHost() + ":"
                    + server.getPort() + " dir=" + server.getInitialDirectory() + " auth=" + server.getAuthMode()
                    + " security=" + server.getSecurityProtocol() + (server.isImplicitSecurityMode() ? " implicit" : "")
                    + " active=" + server.isActiveMode() + " disconnectAfterUse=" + server.isDisconnectAfterUse()
                    + " timeouts=" + server.getConnectTimeout() + "/" + server.getDataTimeout() + "/"
                    + server.getCommandTimeout() + " proxy=" + server.getProxy());
        }

        // Each config takes the scenario's id plus a fresh id. onCreation runs before editing, and
        // per ConfigTest it stores a default operation and adds the MSG parameter.
        FtpChannelConfig outbound = new FtpChannelConfig(scenario.getId(), scenario.newId());
        outbound.onCreation(scenario);
        outbound.setName("ftp-out");
        if (edit(new FtpOutboundEditor(), scenario, outbound)) {
            System.out.println("outbound " + outbound.getName() + " server=" + outbound.getServerReference() + " user="
                    + outbound.getUserRef() + " variables=" + outbound.getParameters());
            // Each command is printed through its toString on its own indented line.
            outbound.getCommands().forEach(c -> System.out.println("  " + c));
        }

        FtpListenerConfig listener = new FtpListenerConfig(scenario.getId(), scenario.newId());
        listener.onCreation(scenario);
        listener.setName("ftp-in");
        if (edit(new FtpListenerEditor(), scenario, listener)) {
            System.out.println("listener " + listener.getName() + " server=" + listener.getServerReference()
                    + " pattern=" + listener.getPattern() + (listener.isSimplePattern() ? " (simple)" : "") + " every "
                    + listener.getTiming().getPeriod().getAmount() + " " + listener.getTiming().getPeriod().getUnit()
                    + " max=" + listener.getMaxEventCount() + " work=" + listener.getWorkSuffix() + " deserializer="
                    + listener.getDeserializer().getSerializerId());
            System.out.println("  on success: " + listener.getSuccessAction());
            System.out.println("  on error: " + listener.getErrorAction());
        }
        // The AWT event thread, and with --auto the repeating timer, would otherwise keep the JVM
        // running after the last window.
        System.exit(0);
    }

    /** Shows the editor until it saves or is cancelled. @return true when saved */
    private static boolean edit(FormChannelEditor editor, ProcessScenario scenario, Channel channel) {
        // The form is built once and shown again after a failed save, so what the user typed
        // survives the error message.
        Object form = editor.init(scenario, channel);
        // OK tries to save, and a failed save shows the exception message and loops back to the
        // form; Cancel or closing the window leaves the loop with false.
        while (JOptionPane.showConfirmDialog(null, form, channel.getName(), JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            try {
                editor.save();
                return true;
            } catch (EpiBaseException e) {
                JOptionPane.showMessageDialog(null, e.getMessage());
            }
        }
        return false;
    }
}
