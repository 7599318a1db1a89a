/*
 * Runs FtpServerValidator, FtpChannelValidator and FtpListenerValidator on hand-built configs and
 * checks the messages they add to a ValidationResult, grouped by type. A single FtpServer entry is
 * stored in the scenario by the constructor and referenced by every channel config. Tests change
 * its host, initial directory and auth mode, and JUnit's new instance per test keeps these changes
 * from reaching other tests.
 */
package emds.epi.impl.adapter.ftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.server.landscape.entries.FtpServer;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.decl.validation.ValidationType;
import emds.epi.decl.server.timer.PeriodicallyTimer;
import emds.epi.decl.modell.MessageSerializationConfig;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The validators as the platform runs them. */
class ValidatorTest {
    private final ProcessScenario scenario = new ProcessScenario("s");
    /**
     * Mutable entry shared by the channel configs of one test.
     */
    private final FtpServer server = new FtpServer("srv", 1);

    ValidatorTest() {
        scenario.store(server.getReference(), server);
    }

    /**
     * Keeps the messages of one type in the order the validator added them.
     */
    private static List<String> messages(ValidationResult result, ValidationType type) {
        return result.getEntries().stream().filter(e -> e.type == type).map(e -> e.message).collect(Collectors.toList());
    }

    /**
     * The user reference names a credential the scenario does not hold. The commands go into a
     * modifiable list.
     */
    private FtpChannelConfig channel(FtpCommand... commands) {
        FtpChannelConfig config = new FtpChannelConfig("s", 2);
        config.setName("out");
        config.setServerReference(server.getReference());
        config.setUserRef(new NamedReference<>("user"));
        config.setCommands(new java.util.ArrayList<>(List.of(commands)));
        return config;
    }

    /**
     * Argument 0 is the pattern, possibly null, and argument 1 the message variable MSG for the
     * result; simple selects wildcard instead of regular-expression matching.
     */
    private static FtpCommand list(FtpArgument pattern, boolean simple) {
        FtpCommand list = new FtpCommand(FtpCommandType.LIST);
        list.setArgument(0, pattern);
        list.setArgument(1, FtpArgument.makeMessageReference("MSG"));
        list.setSimplePattern(simple);
        return list;
    }

    private ValidationResult validateServer(FtpServer entry) {
        ValidationResult result = new ValidationResult();
        new FtpServerValidator().validateEnvironmentEntry(entry, result);
        return result;
    }

    @Test
    void serverEntryNeedsNameHostAndPortAndAnAbsoluteDirectory() {
        FtpServer bad = new FtpServer("", 3);
        bad.setPort(0);
        // An empty name, port 0 and no host give three errors.
        assertEquals(3, messages(validateServer(bad), ValidationType.ERROR).size());

        server.setHost("h");
        server.setInitialDirectory("rel/dir");
        // With a host set, a relative initial directory gives a single warning and no error.
        assertEquals(List.of("Initial directory should denote an absolute path"),
                messages(validateServer(server), ValidationType.WARNING));
        // An empty directory, a Unix absolute path and a Windows drive path all pass without any
        // entry.
        for (String dir : new String[] { "", "/abs", "C:\\abs" }) {
            server.setInitialDirectory(dir);
            assertTrue(validateServer(server).getEntries().isEmpty(), dir);
        }
    }

    @Test
    void outboundChannelChecksNameServerUserAndCommands() {
        ValidationResult result = new ValidationResult();
        FtpChannelConfig empty = new FtpChannelConfig("s", 4);
        new FtpChannelValidator().validateChannel(scenario, empty, result);
        // An empty config gives three errors.
        assertEquals(3, messages(result, ValidationType.ERROR).size());

        FtpChannelConfig noUser = channel(list(FtpArgument.makeStringLiteral("*.txt"), true));
        noUser.setUserRef(null);
        result = new ValidationResult();
        new FtpChannelValidator().validateChannel(scenario, noUser, result);
        // With password authentication, a missing user is only a warning.
        assertEquals(List.of("no user selected"), messages(result, ValidationType.WARNING));
        assertTrue(messages(result, ValidationType.ERROR).isEmpty());

        // The entry is shared, so certificate mode now applies to noUser's server as well, and the
        // missing user is no longer reported.
        server.setAuthMode(FtpServer.AuthenticationMode.FTP_CERTIFICATE);
        result = new ValidationResult();
        new FtpChannelValidator().validateChannel(scenario, noUser, result);
        assertTrue(result.getEntries().isEmpty());
    }

    @Test
    void listAndMgetPatternsMustBeRegularExpressions() {
        FtpCommand mget = new FtpCommand(FtpCommandType.MGET);
        mget.setArgument(0, FtpArgument.makeStringLiteral("a(b"));
        mget.setArgument(1, FtpArgument.makeMessageReference("L"));
        // Only MGET's literal a(b, matched as a regular expression, is invalid. The variable
        // pattern, the simple *.txt, the null pattern and the simple a(b pass, so one MGET error
        // remains.
        FtpChannelConfig config = channel(mget, list(FtpArgument.makeStringReference("patternVar"), false),
                list(FtpArgument.makeStringLiteral("*.txt"), true), list(null, false),
                list(FtpArgument.makeStringLiteral("a(b"), true));
        ValidationResult result = new ValidationResult();
        new FtpChannelValidator().validateChannel(scenario, config, result);
        assertEquals(1, result.getEntries().size());
        assertEquals("MGET", result.getEntries().get(0).commandName);
        assertEquals(ValidationType.ERROR, result.getEntries().get(0).type);
    }

    @Test
    void listenerChecksItsFieldsAndTheSuffixesItsActionsNeed() throws Exception {
        FtpListenerConfig config = new FtpListenerConfig("s", 5);
        config.setName("in");
        config.setServerReference(server.getReference());
        config.setUserRef(new NamedReference<>("user"));
        // Zero simultaneous events triggers the fourth of the five expected errors.
        config.setMaxEventCount(0);
        ValidationResult result = new ValidationResult();
        new FtpListenerValidator().validateChannel(scenario, config, result);
        assertEquals(List.of("missing file pattern", "polling is invalid", "missing work suffix",
                "At least one maximal simultaneous event expected", "message de-serializer not specified"),
                messages(result, ValidationType.ERROR));

        config.setPattern("*.txt");
        config.setTiming(new PeriodicallyTimer("PeriodicallyTiming", -1, new emds.util.Duration(1, emds.util.TimeUnit.SECOND)));
        config.setWorkSuffix("wrk");
        config.setMaxEventCount(1);
        config.setDeserializer(new MessageSerializationConfig("in.binary", "application/octet-stream"));
        // Each row holds an action name and the fields it needs. Success and error actions share
        // the name, so every missing field is reported twice: 0 for REMOVE, 2 each for
        // CHANGE_EXT_UNIQUE and MOVE, and 4 for MOVE_CHANGE_EXT.
        String[][] cases = { { "REMOVE" }, { "CHANGE_EXT_UNIQUE", "suffix" }, { "MOVE", "archive directory" },
                { "MOVE_CHANGE_EXT", "suffix", "archive directory" } };
        for (String[] c : cases) {
            config.setSuccessActionName(c[0]);
            config.setErrorActionName(c[0]);
            result = new ValidationResult();
            new FtpListenerValidator().validateChannel(scenario, config, result);
            List<String> errors = messages(result, ValidationType.ERROR);
            assertEquals(2 * (c.length - 1), errors.size(), c[0] + ": " + errors);
            for (int i = 1; i < c.length; i++) {
                assertTrue(errors.contains("Missing success " + c[i]) && errors.contains("Missing error " + c[i]), c[0]);
            }
        }
    }
}
