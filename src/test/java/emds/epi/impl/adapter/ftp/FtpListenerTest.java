/*
 * Runs the FTP listener against an embedded Apache FtpServer rooted at a temp directory, with
 * TestHost supplying the landscape entry, the user, the timer services and the event service.
 * Tests place files in the server's home with put, start the listener in the platform's order with
 * start, and collect every published event in a queue that next waits on. They check which files
 * fire events, how processed files are renamed, moved or removed, how a failure is reported, the
 * per-poll event limit and the timer registration. The after-each hook stops the listener and then
 * the server, so each test must leave a listener in the field.
 */
package emds.epi.impl.adapter.ftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.communicationengine.ChannelQOSLevel;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.landscape.entries.FtpServer;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;
import emds.epi.decl.server.timer.PeriodicallyTimer;
import emds.epi.decl.server.timer.TimerService;
import emds.epi.impl.adapter.comon.KpiChannelFactory;
import emds.util.Duration;
import emds.util.TimeUnit;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.namespace.QName;

import org.apache.ftpserver.impl.DefaultFtpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The inbound listener, started as the platform starts it and driven by the timer service. */
class FtpListenerTest {
    /**
     * A fresh directory for each test; it is both the FTP root and the place the assertions
     * inspect.
     */
    @TempDir
    Path home;
    private DefaultFtpServer server;
    private final TestHost host = new TestHost();
    /**
     * Both queues are filled in the publisher, time first, so the nth time belongs to the nth
     * event.
     */
    private final BlockingQueue<FiredEvent> events = new LinkedBlockingQueue<>();
    private final BlockingQueue<Long> eventTimes = new LinkedBlockingQueue<>();
    private FtpServer entry;
    private FtpListener listener;

    @BeforeEach
    void startServer() throws Exception {
        server = TestHost.startFtp(home, null, false);
        // The landscape entry points at the port the server actually bound.
        entry = host.entry("FTP", TestHost.port(server));
    }

    @AfterEach
    void stop() throws Exception {
        // Calls stop on the field directly, so a test that never assigns a listener would fail
        // here with a NullPointerException.
        listener.stop();
        server.stop();
    }

    /**
     * The id makes the name "in" + id. Without a target there is no target directory and no
     * success suffix; with one, the suffix "done" is set, which turns x.txt into
     * archive/x.txt.done under MOVE_CHANGE_EXT.
     */
    private FtpListenerConfig config(long id, String action, String target) throws Exception {
        FtpListenerConfig config = new FtpListenerConfig("s", id);
        config.setName("in" + id);
        config.onCreation(host.scenario);
        config.setPattern("*.txt");
        config.setServerReference(entry.getReference());
        config.setUserRef(host.user("demo", "demo"));
        config.setDeserializer(new MessageSerializationConfig("in.binary", "application/octet-stream"));
        // A 150 ms period keeps the waits in next short.
        config.setTiming(new PeriodicallyTimer("PeriodicallyTiming", -1, new Duration(150, TimeUnit.MILLISECOND)));
        config.setSuccessActionName(action);
        config.setSuccessTargetdir(target);
        if (target != null) {
            config.setSuccessSuffix("done");
        }
        return config;
    }

    /**
     * The same order the platform uses: name, init, event publisher, required QOS, then start.
     */
    private void start(FtpListenerConfig config) throws Exception {
        listener = new FtpListener();
        listener.setName(config.getQualifiedName());
        listener.init(config);
        // The QOS passed to the publisher is ignored; only the arrival time and the event are
        // kept.
        listener.assignEventPublisher((event, qos) -> {
            eventTimes.add(System.nanoTime());
            events.add(event);
        });
        listener.setRequiredQOS(new ChannelQOSLevel(QualityOfService.VOLATILE, false));
        listener.start();
    }

    private FiredEvent next() throws InterruptedException {
        // A bounded poll, so a missing event fails the test after 20 seconds instead of hanging.
        FiredEvent event = events.poll(20, java.util.concurrent.TimeUnit.SECONDS);
        assertNotNull(event, "no event published");
        return event;
    }

    private Object property(FiredEvent event, String name) {
        return event.getEventProperties().getVariable(name);
    }

    /**
     * The file is written under a .tmp name and then moved, so it appears under its final name
     * only once it is complete.
     */
    private void put(String name) throws Exception {
        Files.writeString(home.resolve(name + ".tmp"), "content of " + name);
        Files.move(home.resolve(name + ".tmp"), home.resolve(name));
    }

    @Test
    void pollsMatchingFilesAndRenamesThemUniquely() throws Exception {
        put("a.txt");
        put("b.txt");
        // b.txt.ok already exists, so CHANGE_EXT_UNIQUE cannot reuse that name for b.txt and picks
        // b.txt_1.ok; a.txt becomes a.txt.ok.
        put("b.txt.ok");
        // c.dat does not match *.txt and must stay untouched.
        put("c.dat");
        start(config(1, "CHANGE_EXT_UNIQUE", null));
        // Adapter state 1 means running; it drops to 0 after stop.
        assertEquals(1, listener.getState().getAdapterState());
        assertNotNull(listener.getState().getDetailInfo().get("Info/Starttime"));

        // Both files come in the same poll in no fixed order, so the expected new name depends on
        // origFilename.
        for (int i = 0; i < 2; i++) {
            FiredEvent event = next();
            String orig = (String) property(event, "origFilename");
            assertEquals("content of " + orig, new String(((Message) property(event, "MSG")).getContent(), StandardCharsets.UTF_8));
            assertEquals(orig.equals("a.txt") ? "a.txt.ok" : "b.txt_1.ok", property(event, "changedFilePath"));
            assertEquals(listener.getName(), event.getChannelName());
        }
        // A file placed after start is picked up by a later poll.
        put("d.txt");
        assertEquals("d.txt", property(next(), "origFilename"));
        // The renamed .ok files no longer match the pattern and fire no further events.
        assertTrue(events.isEmpty());
        assertTrue(Files.exists(home.resolve("a.txt.ok")) && Files.exists(home.resolve("b.txt_1.ok")));
        assertEquals("content of c.dat", Files.readString(home.resolve("c.dat")));

        // A listener started with VOLATILE QOS owns exactly one job in that timer service, and
        // stop removes it.
        TimerService timer = host.timers.lookupService(QualityOfService.VOLATILE);
        assertEquals(1, timer.getJobIds().size());
        listener.stop();
        assertTrue(timer.getJobIds().isEmpty());
        assertEquals(0, listener.getState().getAdapterState());
    }

    @Test
    void aQuestionMarkInTheSimplePatternStandsForOneCharacter() throws Exception {
        FtpListenerConfig config = config(6, "CHANGE_EXT_UNIQUE", null);
        // ?? stands for exactly two characters: ab.txt matches, and a.txt, with one, does not.
        config.setPattern("??.txt");
        put("a.txt");
        put("ab.txt");
        start(config);
        assertEquals("ab.txt", property(next(), "origFilename"));
        put("cd.txt");
        assertEquals("cd.txt", property(next(), "origFilename"));
        assertTrue(Files.exists(home.resolve("a.txt")));
    }

    @Test
    void successActionsMoveRemoveAndMoveWithExtension() throws Exception {
        // The MOVE target directory exists before the listener starts.
        Files.createDirectory(home.resolve("archive"));
        start(config(2, "MOVE", "archive"));
        put("m.txt");
        assertEquals("archive/m.txt", property(next(), "changedFilePath"));
        assertTrue(Files.exists(home.resolve("archive/m.txt")));

        // reConfigure under the same id swaps the success action while the listener keeps running.
        listener.reConfigure(config(2, "REMOVE", null));
        put("r.txt");
        FiredEvent removed = next();
        // REMOVE leaves no new path, so the event carries no changedFilePath at all.
        assertFalse(removed.getEventProperties().getVariables().containsKey("changedFilePath"));
        // The archive still holds only m.txt, and home holds only the archive directory, so r.txt
        // was deleted.
        assertEquals(1, home.resolve("archive").toFile().list().length);
        assertEquals(1, home.toFile().list().length);

        listener.reConfigure(config(2, "MOVE_CHANGE_EXT", "archive"));
        put("x.txt");
        // MOVE_CHANGE_EXT with suffix "done": x.txt becomes archive/x.txt.done.
        assertEquals("archive/x.txt.done", property(next(), "changedFilePath"));
        assertTrue(Files.exists(home.resolve("archive/x.txt.done")));
    }

    @Test
    void aFailingFileGetsTheErrorActionAndAnErrorEvent() throws Exception {
        FtpListenerConfig config = config(3, "CHANGE_EXT_UNIQUE", null);
        // An unknown serializer id makes every file fail; no error action is set, and the file is
        // expected to end up as f.txt.err.
        config.setDeserializer(new MessageSerializationConfig("in.unknown", "text/plain"));
        put("f.txt");
        start(config);
        // A failure publishes no event to the channel, so the test polls the file system against a
        // 20 second deadline instead of using next.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!Files.exists(home.resolve("f.txt.err")) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(Files.exists(home.resolve("f.txt.err")));
        // The failure goes to the host's event service as an ERROR event, sets lastError and
        // counts one failure in the channel's KPIs.
        assertEquals(EventType.ERROR, host.events.getEventClient().getEvents().get(0).getType());
        assertEquals("unknown serializer in.unknown", listener.getState().getLastError());
        assertEquals(1, KpiChannelFactory.getOrInit(config).getFailed());
        assertTrue(events.isEmpty());
    }

    @Test
    void atMostMaxEventCountEventsAPoll() throws Exception {
        FtpListenerConfig config = config(4, "CHANGE_EXT_UNIQUE", null);
        // With at most one event per poll and a 400 ms period, three files need three polls, so
        // publishing times must be more than 300 ms (300_000_000 ns) apart, leaving room for timer
        // jitter.
        config.setMaxEventCount(1);
        config.setTiming(new PeriodicallyTimer("PeriodicallyTiming", -1, new Duration(400, TimeUnit.MILLISECOND)));
        put("1.txt");
        put("2.txt");
        put("3.txt");
        start(config);
        for (int i = 0; i < 3; i++) {
            next();
        }
        // take cannot block here: each time was queued before its event, and all three events have
        // already arrived.
        long first = eventTimes.take();
        long second = eventTimes.take();
        long third = eventTimes.take();
        assertTrue(second - first > 300_000_000L && third - second > 300_000_000L);
    }

    @Test
    void deployRegistersAndUndeployRemovesTheTiming() throws Exception {
        FtpListenerConfig config = config(5, "REMOVE", null);
        // The static deploy hooks register and remove the timing under the config's qualified name
        // without any listener instance; the registered period is the config's 150.
        FtpListener.onDeploy(config);
        QName name = config.getQualifiedName();
        assertEquals(150, host.timers.getTiming(name).getPeriod().getAmount());
        FtpListener.onUnDeploy(config);
        assertNull(host.timers.getTiming(name));
        // Gives the after-each hook a listener to stop, since this test never starts one.
        listener = new FtpListener();
    }
}
