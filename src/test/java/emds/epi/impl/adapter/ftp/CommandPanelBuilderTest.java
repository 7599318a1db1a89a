/*
 * Tests CommandPanelBuilder, which keeps one row of components per command argument in its private
 * parCompList and offers the channel's variables in each row's combo box. Private fields are read
 * by name through GuiAccess.get. The tests drive the components directly, by clicking check boxes,
 * typing text or calling initComponents. They then read back the FtpArguments, the simple-pattern
 * flag and the command the builder returns.
 */
package emds.epi.impl.adapter.ftp;

import static emds.epi.impl.adapter.ftp.GuiAccess.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.util.type.Parameter;
import emds.util.type.Parameter.UsagePattern;
import emds.util.type.PropertyTypes;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;

/** The panel that edits one command's arguments. */
class CommandPanelBuilderTest {
    private static List<FtpParameterComponents> rows(CommandPanelBuilder builder) {
        // The field is read by name, so renaming parCompList in the builder breaks these tests.
        return get(builder, "parCompList");
    }

    private static List<Object> items(JComboBox<?> box) {
        List<Object> result = new ArrayList<>();
        // Items are collected by index, so the comparison also checks the order in which the combo
        // box offers them.
        for (int i = 0; i < box.getItemCount(); i++) {
            result.add(box.getItemAt(i));
        }
        return result;
    }

    @Test
    void listPanelGivesVariableArgumentsAndSimplePattern() {
        // The first argument is passed as null; LIST gets a LOCAL string variable and an OUTPUT
        // message variable to choose from.
        CommandPanelBuilder builder = new CommandPanelBuilder(null, FtpCommandType.LIST,
                List.of(new Parameter("pat", PropertyTypes.STRING, UsagePattern.LOCAL),
                        new Parameter("names", PropertyTypes.MESSAGE, UsagePattern.OUTPUT)));
        // Only row 0 is clicked over to a variable; the assertions still expect argument 1 to
        // reference names as a message.
        rows(builder).get(0).checkBox.doClick();
        ((FtpWildcardComponents) get(builder, "wildcardComponent")).checkBox.doClick();

        List<FtpArgument> args = builder.getArguments();
        assertEquals("pat", args.get(0).getVarname());
        assertFalse(args.get(0).isMessage());
        assertEquals("names", args.get(1).getVarname());
        assertTrue(args.get(1).isMessage());
        assertTrue(builder.isSimplePattern());
    }

    @Test
    void initComponentsShowsTheCommandsValues() {
        CommandPanelBuilder builder = new CommandPanelBuilder(null, FtpCommandType.MGET,
                List.of(new Parameter("a", PropertyTypes.STRING, UsagePattern.INPUT),
                        new Parameter("b", PropertyTypes.STRING, UsagePattern.INPUT)));
        FtpCommand command = new FtpCommand(FtpCommandType.MGET);
        command.setArgument(0, FtpArgument.makeStringReference("b"));
        command.setSimplePattern(true);
        // A command whose argument 0 is a reference must show in the row as a ticked check box
        // with a visible combo box selecting b, and its simple-pattern flag must reach the
        // builder.
        builder.initComponents(command);
        FtpParameterComponents pattern = rows(builder).get(0);
        assertTrue(pattern.checkBox.isSelected() && pattern.comboBox.isVisible());
        assertEquals("b", pattern.comboBox.getSelectedItem());
        assertTrue(builder.isSimplePattern());

        command = new FtpCommand(FtpCommandType.MGET);
        command.setArgument(0, FtpArgument.makeStringLiteral("*.txt"));
        // The same builder and row objects are reused, so this second initComponents must clear
        // the tick and the simple flag left by the first.
        builder.initComponents(command);
        assertFalse(pattern.checkBox.isSelected() || builder.isSimplePattern());
        assertEquals("*.txt", pattern.textField.getText());
        assertTrue(builder.getArguments().get(0).isLiteral());
        // Typing writes into the command that was passed to initComponents, and getCommand returns
        // that same instance, so edits change it in place.
        GuiAccess.type(pattern.textField, "*.csv");
        assertSame(command, builder.getCommand());
        assertEquals("*.csv", command.getArgument(0).getStr());
    }

    @Test
    void variablesAreOfferedByTypeAndDirection() {
        CommandPanelBuilder builder = new CommandPanelBuilder(null, FtpCommandType.RENAME_UNIQUE,
                List.of(new Parameter("in", PropertyTypes.STRING, UsagePattern.INPUT),
                        new Parameter("msg", PropertyTypes.MESSAGE, UsagePattern.IN_OUT),
                        new Parameter("out", PropertyTypes.STRING, UsagePattern.OUTPUT),
                        new Parameter("both", PropertyTypes.STRING, UsagePattern.IN_OUT)));
        // Row 0 offers STRING variables used as INPUT or IN_OUT and row 2 those used as OUTPUT or
        // IN_OUT; msg is left out of both by its MESSAGE type, and the declared order is kept.
        assertEquals(List.of("in", "both"), items(rows(builder).get(0).comboBox));
        assertEquals(List.of("out", "both"), items(rows(builder).get(2).comboBox));
    }
}
