/*
 * Tests the model side of both channel configs. It checks what onCreation puts into the scenario
 * and the config, and what copyState shares or copies. It also checks how the listener's success
 * and error action names become FtpCommands, and which references and named references each config
 * reports. Each test works against the scenario field, which JUnit creates fresh for every test
 * instance.
 */
package emds.epi.impl.adapter.ftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.CredentialType;
import emds.epi.decl.server.landscape.entries.FtpServer;
import emds.epi.decl.server.timer.PeriodicallyTimer;
import emds.util.TimeUnit;
import emds.util.type.Parameter;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Creation, copy and references of the channel configurations. */
class ConfigTest {
    private final ProcessScenario scenario = new ProcessScenario("s");

    @Test
    void outboundCreationAndIndependentCopy() throws Exception {
        FtpChannelConfig config = new FtpChannelConfig("s", 1);
        config.onCreation(scenario);
        // The default operation is only a reference; onCreation must have stored a
        // ServiceInterface under it in the scenario for this load to work.
        ServiceInterface operation = (ServiceInterface) scenario.load(config.getDefaultOperation());
        assertEquals("DEFAULT_INTERFACE", operation.getName());
        Parameter msg = config.getParameters().get(0);
        assertEquals("MSG", msg.getName());
        assertEquals(Parameter.UsagePattern.IN_OUT, msg.getUsagePattern());

        FtpCommand put = new FtpCommand(FtpCommandType.PUT);
        put.setArgument(0, FtpArgument.makeMessageReference("MSG"));
        put.setArgument(1, FtpArgument.makeStringLiteral("a.txt"));
        put.setSerializationConfig(new MessageSerializationConfig("out.binary", "text/plain"));
        put.setSimplePattern(true);
        config.getCommands().add(put);
        config.setServerReference(new FtpServer("srv", 7).getReference());
        config.setUserRef(new NamedReference<>("user"));

        // The copy target is a separate config with its own id 2, and copyState fills it from
        // config.
        FtpChannelConfig copy = new FtpChannelConfig("s", 2);
        config.copyState(scenario, copy);
        assertEquals(put.toString(), copy.getCommands().get(0).toString());
        assertTrue(copy.getCommands().get(0).isSimplePattern());
        // The server and user references are shared as the same objects, while the commands and
        // parameters are checked below to be independent.
        assertSame(config.getServerReference(), copy.getServerReference());
        assertSame(config.getUserRef(), copy.getUserRef());
        // Changing the copy's argument, its serialization config and its parameter list must leave
        // the original's command text and its single parameter as they were.
        copy.getCommands().get(0).setArgument(1, FtpArgument.makeStringLiteral("b.txt"));
        copy.getCommands().get(0).getSerializationConfig().setDefaultContentType("x/y");
        copy.getParameters().clear();
        // The command text lists the command name, then $(var) for a reference and a quoted string
        // for a literal, then as plus the content type.
        assertEquals("PUT $(MSG) \"a.txt\" as text/plain", config.getCommands().get(0).toString());
        assertEquals(1, config.getParameters().size());
    }

    @Test
    void listenerDefaultsCopyAndActions() throws Exception {
        FtpListenerConfig config = new FtpListenerConfig("s", 3);
        config.onCreation(scenario);
        assertEquals("*.*", config.getPattern());
        assertTrue(config.isSimplePattern());
        assertEquals(10, config.getTiming().getPeriod().getAmount());
        assertEquals(TimeUnit.SECOND, config.getTiming().getPeriod().getUnit());
        assertEquals(20, config.getMaxEventCount());
        assertEquals("wrk", config.getWorkSuffix());
        // By default a processed file's extension is changed uniquely to ok on success and to err
        // on error, with changedFilePath as both source and result variable.
        assertEquals("CHANGE_EXT_UNIQUE $(changedFilePath) \"ok\" $(changedFilePath)", config.getSuccessAction().toString());
        assertEquals("CHANGE_EXT_UNIQUE $(changedFilePath) \"err\" $(changedFilePath)", config.getErrorAction().toString());
        ServiceInterface operation = (ServiceInterface) scenario.load(config.getDefaultOperation());
        // The listener's default operation has exactly these three parameters in this order.
        assertEquals(List.of("MSG", "origFilename", "changedFilePath"),
                operation.getParameters().stream().map(Parameter::getName).collect(Collectors.toList()));

        // A 5 minute period replaces the 10 second default, and assertNotSame shows that the copy
        // gets its own timer object rather than sharing it.
        config.setTiming(new PeriodicallyTimer("PeriodicallyTiming", -1, new emds.util.Duration(5, TimeUnit.MINUTE)));
        FtpListenerConfig copy = new FtpListenerConfig("s", 4);
        config.copyState(scenario, copy);
        assertNotSame(config.getTiming(), copy.getTiming());
        assertEquals(5, copy.getTiming().getPeriod().getAmount());

        // The target directory is set before the action names so that the MOVE variants pick it
        // up; REMOVE ignores it.
        config.setSuccessTargetdir("archive");
        config.setSuccessActionName("REMOVE");
        assertEquals("REMOVE $(changedFilePath)", config.getSuccessAction().toString());
        config.setSuccessActionName("MOVE");
        // MOVE is built as MOVE_CHANGE_EXT with an empty extension, whereas MOVE_CHANGE_EXT keeps
        // the ok extension.
        assertEquals("MOVE_CHANGE_EXT $(changedFilePath) \"archive\" \"\" $(changedFilePath)", config.getSuccessAction().toString());
        config.setSuccessActionName("MOVE_CHANGE_EXT");
        assertEquals("MOVE_CHANGE_EXT $(changedFilePath) \"archive\" \"ok\" $(changedFilePath)", config.getSuccessAction().toString());
        config.setErrorActionName("RENAME");
        // RENAME yields no error action at all.
        assertNull(config.getErrorAction());
    }

    @Test
    void referencesOfServerCredentialSerializerAndSteps() throws Exception {
        Credential user = new Credential("user", CredentialType.TECHNICAL_LOGIN);
        scenario.addCredential(user);
        Reference<?> schema = new Reference<>("s", 50);
        Reference<?> stepTarget = new Reference<>("s", 51);
        NamedReference<Credential> stepUser = new NamedReference<>("stepUser");
        FtpListenerConfig listener = new FtpListenerConfig("s", 5);
        listener.onCreation(scenario);
        listener.setServerReference(new FtpServer("srv", 7).getReference());
        listener.setUserRef(user.getNamedReference());
        MessageSerializationConfig deserializer = new MessageSerializationConfig("in.binary", "text/plain");
        deserializer.setSchemaReference(schema);
        listener.setDeserializer(deserializer);
        listener.getInboundSteps().add(new StreamStepConfig("unzip", stepTarget, stepUser));

        List<Reference<?>> references = new ArrayList<>();
        // getReferenceElements appends to the list passed in; containsAll allows extra entries and
        // any order, and the list is printed on failure.
        listener.getReferenceElements(scenario, references);
        // The credential shows up as the scenario's resolved reference for user, not as its named
        // reference.
        assertTrue(references.containsAll(List.of(listener.getDefaultOperation(), listener.getServerReference(),
                scenario.resolveCredential("user"), schema, stepTarget)), references.toString());
        List<NamedReference<?>> named = new ArrayList<>();
        listener.getNamedReferences(scenario, named);
        // Named references come exactly in this order: the listener's user, then the step's user.
        assertEquals(List.of(user.getNamedReference(), stepUser), named);

        // This outbound config has no onCreation and no user set, so the only named reference it
        // reports comes from its GET command's stream step.
        FtpChannelConfig outbound = new FtpChannelConfig("s", 6);
        FtpCommand get = new FtpCommand(FtpCommandType.GET);
        get.getStreamSteps().add(new StreamStepConfig("unzip", stepTarget, stepUser));
        outbound.getCommands().add(get);
        named.clear();
        outbound.getNamedReferences(scenario, named);
        assertEquals(List.of(stepUser), named);
    }
}
