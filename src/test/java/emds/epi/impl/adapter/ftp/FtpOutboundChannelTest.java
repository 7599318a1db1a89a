/*
 * Runs FtpOutboundChannel against an embedded Apache FtpServer rooted at a temp directory, started
 * the way the platform starts it. config starts the server and builds the channel config with
 * declared output variables; command turns short strings into typed arguments, and each test runs
 * the whole command list through one serveMethod call. The tests check the returned variable map
 * and the files left on the server: every command type in one pass, simple-pattern matching,
 * stopping at the first failure, state reporting and reset, and reConfigure before and after stop.
 * The server starts inside config, so each test must call config once before the after-each hook
 * stops it.
 */
package emds.epi.impl.adapter.ftp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.landscape.entries.FtpServer;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;
import emds.util.type.Parameter;
import emds.util.type.Parameter.UsagePattern;
import emds.util.type.PropertyTypes;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.ftpserver.impl.DefaultFtpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The outbound channel over FTP, started as the platform starts it. */
class FtpOutboundChannelTest {
    @TempDir
    Path home;
    private DefaultFtpServer server;
    private final TestHost host = new TestHost();

    @AfterEach
    void stop() {
        server.stop();
    }

    static FtpCommand command(FtpCommandType type, String... args) {
        FtpCommand command = new FtpCommand(type);
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            command.setArgument(i, a.startsWith("$") ? FtpArgument.makeStringReference(a.substring(1))
                    : a.startsWith("@") ? FtpArgument.makeMessageReference(a.substring(1)) : FtpArgument.makeStringLiteral(a));
        }
        // GET and MGET read with the in.binary serializer and PUT and APP write with out.binary;
        // the other types carry no serialization config.
        if (type == FtpCommandType.GET || type == FtpCommandType.MGET) {
            command.setSerializationConfig(new MessageSerializationConfig("in.binary", "application/octet-stream"));
        } else if (type == FtpCommandType.PUT || type == FtpCommandType.APP) {
            command.setSerializationConfig(new MessageSerializationConfig("out.binary", "application/octet-stream"));
        }
        return command;
    }

    /** The config as the designer leaves it, pointing at a fresh server entry. */
    FtpChannelConfig config(String... outputs) throws Exception {
        // Stores the new server in the field for the after-each hook; a second call would replace
        // it and leave the first one running.
        server = TestHost.startFtp(home, null, false);
        FtpServer entry = host.entry("FTP", TestHost.port(server));
        FtpChannelConfig config = new FtpChannelConfig("s", 100);
        config.setName("out");
        config.onCreation(host.scenario);
        config.setServerReference(entry.getReference());
        config.setUserRef(host.user("demo", "demo"));
        // Each output name becomes a STRING OUTPUT parameter, and the test reads the value under
        // that name from the map serveMethod returns.
        for (String out : outputs) {
            config.getParameters().add(new Parameter(out, PropertyTypes.STRING, UsagePattern.OUTPUT));
        }
        return config;
    }

    private static Message message(String text) {
        // A message with no properties.
        return new Message(text.getBytes(StandardCharsets.UTF_8), Map.of());
    }

    @Test
    void runsTheWholeCommandListInOneCall() throws Exception {
        FtpChannelConfig config = config("got", "listing", "all", "uniq1", "uniq2", "moved");
        for (String name : new String[] { "x.txt", "y.txt", "z.txt", "z.dat" }) {
            Files.writeString(home.resolve(name), name);
        }
        // PUT creates work/sub/a.txt and APP appends, giving hellohello; LIST and MGET see x, y
        // and z .txt but not z.dat; RENAME_UNIQUE finds work/y.txt taken and yields work/y_1.txt;
        // CHANGE_EXT_UNIQUE finds z.txt taken and yields z_1.txt; MOVE_CHANGE_EXT turns z.txt into
        // work/z.bak; REMOVE and RMDIR then clear z_1.txt and tmpdir.
        config.getCommands().addAll(java.util.List.of(command(FtpCommandType.MKDIR, "tmpdir"),
                command(FtpCommandType.PUT, "@MSG", "work/sub/a.txt"), command(FtpCommandType.APP, "@MSG", "work/sub/a.txt"),
                command(FtpCommandType.GET, "work/sub/a.txt", "@got"), command(FtpCommandType.LIST, "*.txt", "@listing"),
                command(FtpCommandType.MGET, "*.txt", "@all"), command(FtpCommandType.RENAME, "x.txt", "work/x2.txt"),
                command(FtpCommandType.MOVE, "y.txt", "work"), command(FtpCommandType.RENAME_UNIQUE, "work/x2.txt", "y.txt", "$uniq1"),
                command(FtpCommandType.CHANGE_EXT_UNIQUE, "z.dat", "txt", "$uniq2"),
                command(FtpCommandType.MOVE_CHANGE_EXT, "z.txt", "work", "bak", "$moved"),
                command(FtpCommandType.REMOVE, "z_1.txt"), command(FtpCommandType.RMDIR, "tmpdir")));
        // Indices 4 and 5 are LIST and MGET, so "*.txt" is read as a wildcard.
        config.getCommands().get(4).setSimplePattern(true);
        config.getCommands().get(5).setSimplePattern(true);
        FtpOutboundChannel channel = new FtpOutboundChannel();
        channel.init(config);
        channel.start();

        // The input map is a mutable HashMap around the immutable Map.of.
        Map<String, Object> out = channel.serveMethod(new HashMap<>(Map.of("MSG", message("hello"))), false);

        Message got = (Message) out.get("got");
        assertEquals("hellohello", new String(got.getContent(), StandardCharsets.UTF_8));
        // GET tags the message with the bare file name, without its directory.
        assertEquals("a.txt", got.getProperties().get("FILENAME"));
        String listing = new String(((Message) out.get("listing")).getContent(), StandardCharsets.UTF_8);
        // The listing is XML in the dir namespace with a filecount attribute; z.dat is not in it
        // because it does not match.
        assertTrue(listing.contains("filecount=\"3\"") && listing.contains("<dir:entry>x.txt</dir:entry>")
                && listing.contains("xmlns:dir=\"directory.vendor.example\"") && !listing.contains("z.dat"), listing);
        MessageList all = (MessageList) out.get("all");
        assertEquals(3, all.size());
        assertEquals("x.txt", new String(all.get(0).getContent(), StandardCharsets.UTF_8).substring(0, 5));
        // The per-message properties and the list's properties at the same index hold the same
        // file name.
        assertEquals(all.get(0).getProperties().get("FILENAME"), all.getProperties(0).get("FILENAME"));
        assertEquals("work/y_1.txt", out.get("uniq1"));
        assertEquals("z_1.txt", out.get("uniq2"));
        assertEquals("work/z.bak", out.get("moved"));
        // Only work remains in home, because every other file or directory was moved, renamed or
        // removed.
        assertArrayEquals(new String[] { "work" }, home.toFile().list());
        assertEquals("hellohello", Files.readString(home.resolve("work/sub/a.txt")));
        assertEquals("x.txt", Files.readString(home.resolve("work/y_1.txt")));
        assertEquals("y.txt", Files.readString(home.resolve("work/y.txt")));
        assertEquals("z.txt", Files.readString(home.resolve("work/z.bak")));
    }

    @Test
    void simplePatternsTakeRegexCharactersLiterallyAndQuestionMarkAsOneCharacter() throws Exception {
        FtpChannelConfig config = config("listing", "all");
        // Only r(1).txt matches r(?).txt: the parentheses are literal and ? is exactly one
        // character, so r1.txt, r.txt and r(12).txt are excluded.
        for (String name : new String[] { "r(1).txt", "r1.txt", "r.txt", "r(12).txt" }) {
            Files.writeString(home.resolve(name), name);
        }
        config.getCommands().add(command(FtpCommandType.LIST, "r(?).txt", "@listing"));
        config.getCommands().add(command(FtpCommandType.MGET, "r(?).txt", "@all"));
        config.getCommands().forEach(c -> c.setSimplePattern(true));
        FtpOutboundChannel channel = new FtpOutboundChannel();
        channel.init(config);
        channel.start();

        // Neither command needs input variables.
        Map<String, Object> out = channel.serveMethod(new HashMap<>(), false);
        String listing = new String(((Message) out.get("listing")).getContent(), StandardCharsets.UTF_8);
        assertTrue(listing.contains("filecount=\"1\"") && listing.contains("<dir:entry>r(1).txt</dir:entry>"), listing);
        MessageList all = (MessageList) out.get("all");
        assertEquals(1, all.size());
        assertEquals("r(1).txt", new String(all.get(0).getContent(), StandardCharsets.UTF_8));
    }

    @Test
    void aFailingCommandStopsTheListAndIsReportedInTheState() throws Exception {
        FtpChannelConfig config = config();
        // GET of a file that does not exist fails, so the MKDIR after it must never run.
        config.getCommands().add(command(FtpCommandType.GET, "missing.txt", "@got"));
        config.getCommands().add(command(FtpCommandType.MKDIR, "never"));
        FtpOutboundChannel channel = new FtpOutboundChannel();
        channel.init(config);
        channel.start();

        assertThrows(EpiBaseException.class, () -> channel.serveMethod(new HashMap<>(), false));
        assertFalse(Files.exists(home.resolve("never")));
        AdapterState state = channel.getState();
        // The channel stays started (1) after the failure; the detail info names the failing
        // command by its toString, and lastError begins with the message key.
        assertEquals(1, state.getAdapterState());
        assertEquals(config.getCommands().get(0).toString(), state.getDetailInfo().get("Info/Last command"));
        assertTrue(state.getLastError().startsWith("exception.could_not_read_data_from_ftp_server"), state.getLastError());

        // Reset clears lastError and the detail info, and the channel keeps running.
        channel.resetAdapterState();
        state = channel.getState();
        assertNull(state.getLastError());
        assertTrue(state.getDetailInfo().isEmpty());

        // the connection went back to its session: the next call gets a working one
        config.getCommands().remove(0);
        // With the failing GET gone, the same channel runs MKDIR successfully.
        channel.serveMethod(new HashMap<>(), false);
        assertTrue(Files.isDirectory(home.resolve("never")));

        FtpChannelConfig other = new FtpChannelConfig("s", 101);
        // While the channel is running, reConfigure replaces the config object itself.
        channel.reConfigure(other);
        assertSame(other, channel.getConfig());
        channel.stop();
        assertEquals(0, channel.getState().getAdapterState());
        // After stop (state 0), reConfigure has no effect and the previous config stays.
        channel.reConfigure(config);
        assertSame(other, channel.getConfig());
    }
}
