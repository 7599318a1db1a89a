/*
 * Opens the FTP outbound channel editor on configs built as the designer builds them, reaches its
 * widgets by field name through GuiAccess.get, and checks what save writes back. It covers the
 * command list keeping its order, variables written both to the config and to the scenario's
 * default operation, buttons enabled by the list selection, the add-command wizard building a
 * command from its panels, and a chosen server and user being shown and stored. Each test creates
 * its own editor, and init runs before any widget is read.
 */
package emds.epi.impl.adapter.ftp;

import static emds.epi.impl.adapter.ftp.GuiAccess.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.CredentialType;
import emds.epi.decl.server.landscape.entries.FtpServer;
import emds.epi.graph.PositionedWindow;
import emds.epi.graph.dialogs.LinkedPanelSet;
import emds.epi.graph.dialogs.PropertiesPanelDescriptor;
import emds.epi.graph.dialogs.Wizard;
import emds.util.swing.JEnvironmentPanel;
import emds.util.swing.JSecurityComboBox;
import emds.util.type.Parameter;
import emds.util.type.Parameter.UsagePattern;
import emds.util.type.PropertyTypes;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** The outbound channel editor as the designer opens and saves it. */
class FtpOutboundEditorTest {
    /**
     * Holds the servers, credentials and default operation that the editor reads and writes during
     * one test.
     */
    private final ProcessScenario scenario = new ProcessScenario("s");

    private FtpChannelConfig newConfig() throws Exception {
        FtpChannelConfig config = new FtpChannelConfig("s", scenario.newId());
        config.onCreation(scenario);
        config.setName("out");
        return config;
    }

    /**
     * Each argument goes to the position of its index.
     */
    private static FtpCommand command(FtpCommandType type, FtpArgument... args) {
        FtpCommand c = new FtpCommand(type);
        for (int i = 0; i < args.length; i++) {
            c.setArgument(i, args[i]);
        }
        return c;
    }

    @Test
    void readsCommandsAndWritesThemInListOrderWithVariablesAndInterface() throws Exception {
        FtpChannelConfig config = newConfig();
        FtpCommand rename = command(FtpCommandType.RENAME, FtpArgument.makeStringLiteral("a"),
                FtpArgument.makeStringLiteral("b"));
        FtpCommand mkdir = command(FtpCommandType.MKDIR, FtpArgument.makeStringLiteral("d"));
        config.setCommands(new ArrayList<>(List.of(rename, mkdir)));
        FtpOutboundEditor editor = new FtpOutboundEditor();
        editor.init(scenario, config);
        JList<?> list = get(editor, "commandList");
        // The list shows the config's command objects in config order.
        assertEquals(List.of(rename, mkdir), List.of(list.getModel().getElementAt(0), list.getModel().getElementAt(1)));
        // Reading the channel state again neither adds nor drops rows.
        editor.readChannelState(false);
        assertEquals(2, list.getModel().getSize());

        PropertiesPanelDescriptor variables = get(editor, "variablesPanel");
        // Starts from the parameters onCreation gave the config and appends a STRING INPUT
        // variable "file".
        List<Parameter> vars = new ArrayList<>(config.getParameters());
        vars.add(new Parameter("file", PropertyTypes.STRING, UsagePattern.INPUT));
        variables.setProperties(vars);
        editor.save();

        assertEquals(List.of(rename, mkdir), config.getCommands());
        // MSG comes first, from onCreation, and the added variable follows in panel order.
        assertEquals(List.of("MSG", "file"), config.getParameters().stream().map(Parameter::getName).toList());
        // save also writes the default operation into the scenario, with the same parameter list
        // as the config.
        ServiceInterface operation = (ServiceInterface) scenario.load(config.getDefaultOperation());
        assertEquals(config.getParameters().toString(), operation.getParameters().toString());
    }

    @Test
    void selectedRowEnablesEditAndRemoveAndShowsItsDescription() throws Exception {
        FtpChannelConfig config = newConfig();
        // Commands without arguments are enough for selection checks.
        config.setCommands(new ArrayList<>(List.of(new FtpCommand(FtpCommandType.RENAME),
                new FtpCommand(FtpCommandType.MKDIR))));
        FtpOutboundEditor editor = new FtpOutboundEditor();
        editor.init(scenario, config);
        JList<?> list = get(editor, "commandList");
        JButton edit = get(editor, "editButton");
        JButton remove = get(editor, "removeButton");
        // With no row selected, edit and remove are both disabled.
        assertFalse(edit.isEnabled() || remove.isEnabled());

        list.setSelectedIndex(1);
        assertTrue(edit.isEnabled() && remove.isEnabled());
        // The info field shows the description of the selected command's type.
        assertEquals(FtpCommandType.MKDIR.getDescription(), ((JTextField) get(editor, "infoField")).getText());

        // Removes row 1, the MKDIR; the selection is then empty, so both buttons disable again.
        remove.doClick();
        editor.save();
        assertEquals("RENAME", config.getCommands().get(0).getName());
        assertEquals(1, config.getCommands().size());
        assertFalse(edit.isEnabled() || remove.isEnabled());
    }

    @Test
    void addWizardYieldsTheChosenCommandWithTheEnteredArguments() {
        // The wizard offers MSG as an IN_OUT message and name as a STRING input.
        List<Parameter> vars = List.of(new Parameter("MSG", PropertyTypes.MESSAGE, UsagePattern.IN_OUT),
                new Parameter("name", PropertyTypes.STRING, UsagePattern.INPUT));
        SelectCommandDescriptor select = new SelectCommandDescriptor(scenario, vars);
        Wizard wizard = new Wizard(null, PositionedWindow.ADD_FTP_COMMAND, "add", new LinkedPanelSet(select));
        wizard.begin();
        // The type is chosen before next, because the next panel's rows depend on it.
        select.getPanelComponent().setSelection(FtpCommandType.PUT);
        wizard.next();
        // Row 1 is the text field for PUT's second argument.
        CommandPanelBuilder builder = get(select.getNext(), "commandPanelBuilder");
        List<FtpParameterComponents> rows = get(builder, "parCompList");
        GuiAccess.type(rows.get(1).textField, "out.txt");
        // finish returns true once the entered command is accepted.
        assertTrue(wizard.finish());

        FtpCommand command = select.getCommand();
        // Row 0 was left untouched yet became a message reference to MSG, shown as $(MSG); the
        // literal is quoted, and the content type comes from the default out.binary config.
        assertEquals("PUT $(MSG) \"out.txt\" as application/octet-stream", command.toString());
        assertTrue(command.getArgument(0).isMessage());
        assertEquals("out.binary", command.getSerializationConfig().getSerializerId());
    }

    @Test
    void chosenServerIsShownAndWrittenBackWithTheUser() throws Exception {
        FtpServer plain = new FtpServer("plain", scenario.newId());
        // cert carries every field the panel shows; plain carries none of them.
        FtpServer cert = new FtpServer("cert", scenario.newId());
        cert.setHost("h");
        cert.setPort(2222);
        cert.setProtocol("SFTP");
        cert.setDescription("backup");
        cert.setAuthMode(FtpServer.AuthenticationMode.FTP_CERTIFICATE);
        scenario.store(plain.getReference(), plain);
        scenario.store(cert.getReference(), cert);
        // One technical and one personal login in the scenario.
        scenario.addCredential(new Credential("ftpuser", CredentialType.TECHNICAL_LOGIN));
        scenario.addCredential(new Credential("person", CredentialType.PERSONAL_LOGIN));
        FtpChannelConfig config = newConfig();
        FtpOutboundEditor editor = new FtpOutboundEditor();
        editor.init(scenario, config);

        JEnvironmentPanel<FtpServer> servers = get(editor, "serverEntryPanel");
        // Index 1 shows cert, as the assertions on URL, description and authentication method
        // confirm.
        servers.getComboBox().setSelectedIndex(1);
        assertEquals("sftp://h:2222", ((JTextField) get(editor, "urlField")).getText());
        assertEquals("backup", ((JTextField) get(editor, "description")).getText());
        // FTP_CERTIFICATE is shown as "Certificate".
        assertEquals("Certificate", ((JTextField) get(editor, "authenticationMethod")).getText());
        JSecurityComboBox users = get(editor, "userBox");
        // The user box offers exactly two entries for this scenario, and ftpuser is then chosen by
        // name.
        assertEquals(2, users.getItemCount());
        users.setSelectedItem("ftpuser");
        editor.save();

        // save writes back both the selected server's reference and the chosen user.
        assertEquals(cert.getReference(), config.getServerReference());
        assertEquals("ftpuser", config.getUserRef().getName());
    }
}
