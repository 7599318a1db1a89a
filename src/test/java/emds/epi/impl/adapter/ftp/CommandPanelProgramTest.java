/*
 * Runs the manual program CommandPanelTest.main and closes its dialogs with a Swing timer. Every
 * 200 ms the timer records each showing dialog's title and the texts of all its text fields, then
 * hides the dialog. The test is skipped without a display and expects three dialogs in the order
 * shown.
 */
package emds.epi.impl.adapter.ftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;

/** The manual command-panel program; the test closes each of its dialogs (needs a display). */
class CommandPanelProgramTest {
    private static String texts(Container container) {
        StringBuilder sb = new StringBuilder();
        // The JTextField test must come before the Container test, because a JTextField is itself
        // a Container and would otherwise be searched instead of read; other leaves add nothing.
        for (Component c : container.getComponents()) {
            sb.append(c instanceof JTextField ? "[" + ((JTextField) c).getText() + "]"
                    : c instanceof Container ? texts((Container) c) : "");
        }
        return sb.toString();
    }

    @Test
    void showsThePutPanelThenTheRenameCommandThenTheFirstAgain() {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        // The timer adds entries on the event thread while the test thread reads the list
        // afterwards, hence a thread-safe list.
        List<String> shown = new CopyOnWriteArrayList<>();
        Timer closer = new Timer(200, e -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    shown.add(((JDialog) w).getTitle() + " " + texts((JDialog) w));
                    // Hiding the dialog is what lets main continue to its next window if that
                    // dialog's display blocks.
                    w.setVisible(false);
                }
            }
        });
        closer.start();
        CommandPanelTest.main(new String[0]);
        closer.stop();
        // Each entry is the title followed by one bracketed text per field in component order; for
        // example, test2 has an empty field, then file.txt, then application/octet-stream.
        assertEquals(List.of("test1 [][][]", "test2 [][file.txt][application/octet-stream]",
                "test3 [][][application/octet-stream]"), shown);
    }
}
