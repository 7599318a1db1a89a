/*
 * Tests FTPConnectionFactory against an embedded Apache FtpServer that is rooted in a temporary
 * directory and restarted for every test. TestHost provides the landscape directory, an entry
 * pointing at the server's port and the demo credential. The tests cover reuse of released
 * connections, disconnect-after-use, entering the initial directory, replacing connections the
 * server dropped, cleanup when the server drops at QUIT or NOOP, and testEntry.
 */
package emds.epi.impl.adapter.ftp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.landscape.entries.FtpServer;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.impl.FtpIoSession;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The connection factory of an FTP server entry, as the landscape directory creates it. */
class FtpConnectionFactoryTest {
    @TempDir
    Path home;
    private DefaultFtpServer server;
    private final TestHost host = new TestHost();
    private FtpServer entry;
    private NamedReference<Credential> user;

    @BeforeEach
    void start() throws Exception {
        // The server starts first so that its actual port can be put into the entry.
        server = TestHost.startFtp(home, null, false);
        entry = host.entry("FTP", TestHost.port(server));
        user = host.user("demo", "demo");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private FTPConnectionFactory factory() throws EpiBaseException {
        return host.landscape.getConnectionFactory(entry.getReference(), FTPConnectionFactory.class);
    }

    @Test
    void keptConnectionsAreReusedAndReleaseAllClosesThem() throws Exception {
        FTPConnectionFactory factory = factory();
        // The same entry reference yields the same factory instance, so its kept connections are
        // shared across lookups.
        assertSame(factory, factory());
        Connection first = factory.getConnection(user);
        Connection second = factory.getConnection(user);
        // Only first is released and handed out again; releaseAll must still close second, which
        // was never released.
        factory.release(first);
        assertSame(first, factory.getConnection(user));
        factory.releaseAll();
        assertFalse(first.checkConnection());
        assertFalse(second.checkConnection());
    }

    @Test
    void disconnectAfterUseClosesTheReleasedConnection() throws Exception {
        // Set on the entry before the factory is fetched.
        entry.setDisconnectAfterUse(true);
        FTPConnectionFactory factory = factory();
        Connection connection = factory.getConnection(user);
        factory.release(connection);
        assertFalse(connection.checkConnection());
        assertNotSame(connection, factory.getConnection(user));
    }

    @Test
    void theInitialDirectoryIsEnteredAndAMissingOneFails() throws Exception {
        Files.createDirectories(home.resolve("in"));
        Files.writeString(home.resolve("in/a.txt"), "a");
        entry.setInitialDirectory("in");
        FTPConnectionFactory factory = factory();
        Connection connection = factory.getConnection(user);
        // Names are listed relative to the initial directory, so the connection starts inside in.
        assertArrayEquals(new String[] { "a.txt" }, connection.listNames());
        factory.release(connection);

        // The change to the same entry takes effect on the next getConnection, which must throw;
        // the test also expects the earlier released connection to be closed afterwards.
        entry.setInitialDirectory("missing");
        assertThrows(EpiBaseException.class, () -> factory.getConnection(user));
        assertFalse(connection.checkConnection());
    }

    @Test
    void aConnectionDroppedByTheServerIsReplaced() throws Exception {
        FTPConnectionFactory factory = factory();
        Connection connection = factory.getConnection(user);
        factory.release(connection);
        // The server closes every session, so the kept connection is dead and the factory must
        // notice that and open a new one.
        for (FtpIoSession session : server.getListener("default").getActiveSessions()) {
            session.closeNow().awaitUninterruptibly();
        }
        Connection replaced = factory.getConnection(user);
        assertNotSame(connection, replaced);
        assertTrue(replaced.checkConnection());
    }

    /**
     * The restarted server listens on a new port, so the port is updated on the same entry object
     * the factory uses.
     */
    private void restartWith(Ftplet ftplet) throws Exception {
        server.stop();
        server = TestHost.startFtp(home, null, false, ftplet);
        entry.setPort(TestHost.port(server));
    }

    @Test
    void aServerThatDropsConnectionsLeavesNoSocketOpenAndFailsTheCall() throws Exception {
        // With a server that drops at QUIT, releasing with disconnect-after-use must still leave
        // the private client disconnected.
        restartWith(TestHost.refusing("QUIT", 0));
        entry.setDisconnectAfterUse(true);
        FTPConnectionFactory factory = factory();
        Connection connection = factory.getConnection(user);
        factory.release(connection);
        assertFalse(((FTPClient) GuiAccess.get(connection, "client")).isConnected());

        restartWith(TestHost.refusing("NOOP", 0));
        // With a server that drops at NOOP, getConnection must fail with a TechnicalException
        // within 30 seconds instead of hanging.
        TechnicalException e = assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> assertThrows(TechnicalException.class, () -> factory.getConnection(user)));
        assertEquals("exception.failed_to_open_connection", e.getMessage());
    }

    @Test
    void testEntryChecksTheHostAndTheLogin() throws Exception {
        FTPConnectionFactory factory = factory();
        factory.testEntry();
        factory.testEntry(user);
        // A wrong password gives the same message key as an unreachable host.
        EpiBaseException e = assertThrows(EpiBaseException.class, () -> factory.testEntry(host.user("demo", "wrong")));
        assertEquals("exception.host_not_reachable", e.getMessage());
        // Port 0 picks a free port, and closing the socket at the end of the block leaves the
        // entry pointing at a port where nothing listens.
        try (ServerSocket closed = new ServerSocket(0)) {
            entry.setPort(closed.getLocalPort());
        }
        e = assertThrows(EpiBaseException.class, factory::testEntry);
        assertEquals("exception.host_not_reachable", e.getMessage());
    }
}
