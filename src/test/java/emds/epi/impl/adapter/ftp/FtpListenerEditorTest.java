/*
 * Round-trips an FTP listener config through the listener editor the way the designer opens and
 * saves it, and drives the editor's widgets, which it reaches by field name through GuiAccess.get.
 * The state helper flattens every setting the editor can change into one string, so a full round
 * trip is checked with one assertion. Each test builds its own editor, and init must run before
 * save or before any widget is read.
 */
package emds.epi.impl.adapter.ftp;

import static emds.epi.impl.adapter.ftp.GuiAccess.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.timer.PeriodicallyTimer;
import emds.util.Duration;
import emds.util.TimeUnit;

import java.util.List;
import java.util.function.Function;

import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** The listener editor as the designer opens and saves it. */
class FtpListenerEditorTest {
    /**
     * One scenario per test instance; JUnit 5 makes a new instance for each test method, so ids
     * from newId never collide across tests.
     */
    private final ProcessScenario scenario = new ProcessScenario("s");

    private FtpListenerConfig newConfig() throws Exception {
        // The id comes from the same scenario that is later passed to editor.init, so the editor
        // sees a config that belongs to it.
        FtpListenerConfig config = new FtpListenerConfig("s", scenario.newId());
        config.onCreation(scenario);
        config.setName("in");
        return config;
    }

    /**
     * Timing becomes amount and unit, for example "5 MINUTE", and the deserializer becomes id plus
     * content type, for example "in.binary text/csv"; only the first inbound step's name is
     * compared.
     */
    private static String state(FtpListenerConfig c) {
        Function<MessageSerializationConfig, String> ser = s -> s.getSerializerId() + " " + s.getDefaultContentType();
        // The "" + conversions are needed because String.join takes only CharSequence; a null
        // element is written as "null", so unset suffixes still compare equal.
        return String.join("|", c.getName(), c.getPattern(), "" + c.isSimplePattern(),
                c.getTiming().getPeriod().getAmount() + " " + c.getTiming().getPeriod().getUnit(),
                "" + c.getMaxEventCount(), c.getWorkSuffix(), ser.apply(c.getDeserializer()),
                c.getInboundSteps().get(0).getName(), c.getSuccessActionName(), c.getSuccessSuffix(),
                c.getSuccessTargetdir(), c.getErrorActionName(), c.getErrorSuffix(), c.getErrorTargetdir());
    }

    @Test
    void configIsReadAndWrittenBackUnchanged() throws Exception {
        FtpListenerConfig config = newConfig();
        // Each setter gets a value other than its default, so a widget that drops or rewrites a
        // value changes the state string.
        config.setPattern("a.*");
        config.setSimplePattern(false);
        config.setTiming(new PeriodicallyTimer("PeriodicallyTiming", -1, new Duration(5, TimeUnit.MINUTE)));
        config.setMaxEventCount(7);
        config.setDeserializer(new MessageSerializationConfig("in.binary", "text/csv"));
        config.setInboundSteps(List.of(new StreamStepConfig("unzip", null, null)));
        config.setSuccessActionName(FtpCommandType.MOVE.getName());
        config.setSuccessTargetdir("done");
        config.setErrorActionName(FtpCommandType.MOVE_CHANGE_EXT.getName());
        config.setErrorTargetdir("failed");
        // The snapshot is taken before init, because save writes back into this same object.
        String before = state(config);
        FtpListenerEditor editor = new FtpListenerEditor();
        editor.init(scenario, config);
        // Saving without touching any widget must reproduce every value exactly.
        editor.save();
        assertEquals(before, state(config));
    }

    @Test
    void chosenActionEnablesOnlyTheFieldsItUses() throws Exception {
        FtpListenerEditor editor = new FtpListenerEditor();
        editor.init(scenario, newConfig());
        // The success and error sections follow one naming scheme, so the same checks run on both.
        for (String section : new String[] { "success", "error" }) {
            JComboBox<?> action = get(editor, section + "Action");
            JTextField suffix = get(editor, section + "Suffix");
            JTextField archive = get(editor, section + "Archive");
            // The entry at position 2 uses neither suffix nor archive, and the entry at position 3
            // uses both, as the two assertions require.
            action.setSelectedIndex(2);
            // The section name is the failure message, so a failure shows which section broke.
            assertFalse(suffix.isEnabled() || archive.isEnabled(), section);
            action.setSelectedIndex(3);
            assertTrue(suffix.isEnabled() && archive.isEnabled(), section);
        }
    }

    @Test
    void newConfigGetsInBinaryAndAnEmptyEventCountIsWrittenAs10() throws Exception {
        // newConfig sets no deserializer, so the in.binary asserted below is one that init or save
        // supplies.
        FtpListenerConfig config = newConfig();
        FtpListenerEditor editor = new FtpListenerEditor();
        editor.init(scenario, config);
        ((JFormattedTextField) get(editor, "maxEventCount")).setValue(null);
        // An empty event count field is saved as 10, not as null or 0.
        editor.save();
        assertEquals("in.binary", config.getDeserializer().getSerializerId());
        assertEquals(10, config.getMaxEventCount());
    }
}
