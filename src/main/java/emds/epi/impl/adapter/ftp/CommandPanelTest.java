/*
 * Builds a PUT command editor from three input parameters and shows it in one modal dialog three
 * times: first empty, then filled from a RENAME command, then filled from the command read after
 * the first showing. Each setVisible call blocks until the dialog is closed, so every later step
 * sees the values edited before that close.
 */
package emds.epi.impl.adapter.ftp;

import emds.util.type.Parameter;
import emds.util.type.Parameter.UsagePattern;
import emds.util.type.PropertyTypes;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class CommandPanelTest {
    private JDialog testDialog;
    private JPanel panel;

    public CommandPanelTest() {
        // initialize test data
        List<Parameter> pars = new ArrayList<>();
        pars.add(new Parameter("MSG", PropertyTypes.MESSAGE, UsagePattern.INPUT));
        pars.add(new Parameter("file", PropertyTypes.STRING, UsagePattern.INPUT));
        pars.add(new Parameter("myFilename", PropertyTypes.STRING, UsagePattern.INPUT));

        // initialize the panel
		CommandPanelBuilder builder = new CommandPanelBuilder(null, FtpCommandType.PUT, pars);

        // display the panel and create a command
        testDialog = new JDialog();
        testDialog.setModal(true);
        testDialog.setTitle("test1");
        panel = builder.getPanel();
        testDialog.add(panel);

        try {
            JDialog.setDefaultLookAndFeelDecorated(true);
            UIManager.setLookAndFeel("com.jgoodies.looks.plastic.PlasticLookAndFeel");
            SwingUtilities.updateComponentTreeUI(testDialog);
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
        }
        testDialog.pack();
        testDialog.setVisible(true);
        // No command was passed to initComponents, so getCommand creates a PUT command, caches it
        // and copies the edited arguments into it.
        FtpCommand cmd1 = builder.getCommand();

        // display the panel initialized with another command
        FtpCommand cmd2 = new FtpCommand(FtpCommandType.RENAME);
        cmd2.setArgument(0, FtpArgument.makeStringReference("myFilename"));
        cmd2.setArgument(1, FtpArgument.makeStringLiteral("file.txt"));
        // The rows still belong to PUT, and initComponents matches the RENAME arguments to them by
        // index only.
        builder.initComponents(cmd2);

        testDialog.setTitle("test2");
        testDialog.pack();
        testDialog.setVisible(true);

        // Shows the values read at the first close again, and makes cmd1 the builder's command
        // once more.
        builder.initComponents(cmd1);
        testDialog.setTitle("test3");
        testDialog.pack();
        testDialog.setVisible(true);

        testDialog.dispose();
    }

    public static final void main(String[] args) {
        new CommandPanelTest();
    }
}
