/*
 * Drives the SFTP path of the FTP adapter from J2sshSession on, against an embedded Apache MINA
 * SSHD server that serves a temporary directory. The tests cover password, keyboard-interactive
 * and public-key login, pooled and per-use connections, an HTTP CONNECT proxy and the outbound
 * command list. start installs an authenticator chosen by the caller, starts the server on a free
 * port and registers a landscape entry for it. connect builds sessions directly and records them,
 * so stop can release every session before it closes the proxy sockets and stops the server. The
 * last test shows FTPConnectionFactory itself still refuses to be built because of the licence
 * check.
 */
package emds.epi.impl.adapter.ftp;

import static emds.epi.impl.adapter.ftp.FtpOutboundChannelTest.command;
import static org.junit.jupiter.api.Assertions.*;

import com.maverick.ssh.SshConnector;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.PasswordAuthentication;
import emds.epi.decl.modell.security.SSHCertificateAuthentication;
import emds.epi.decl.server.landscape.entries.FtpServer;
import emds.epi.decl.server.landscape.entries.ProxyServerData;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;
import emds.epi.impl.processengine.LocalVars;
import emds.epi.impl.security.TwoWayPassword;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.util.security.SecurityUtils;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.keyboard.InteractiveChallenge;
import org.apache.sshd.server.auth.keyboard.KeyboardInteractiveAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.io.TempDir;

/** SFTP from J2sshSession on, against Apache MINA SSHD (the licence check stays in force). */
class SftpTest {
    /**
     * Classpath path of an encrypted ECDSA private key. The server derives its only accepted
     * public key from it, and the client uses it through a credential or the installation
     * settings.
     */
    private static final String KEY = "/sftp/id_ecdsa"; // ssh-keygen -t ecdsa, passphrase "pass"
    /**
     * Exposed by the server as its file system root, so the tests can check uploads on disk
     * directly.
     */
    @TempDir
    Path root;
    private final TestHost host = new TestHost();
    /**
     * Proxy sockets, some opened on background threads, hence a list that tolerates concurrent
     * adds; all are closed after each test.
     */
    private final List<Closeable> open = new CopyOnWriteArrayList<>();
    private final List<J2sshSession> sessions = new ArrayList<>();
    private SshServer server;

    @AfterEach
    void stop() throws IOException {
        // Sessions are released first, then sockets closed, then the server stopped.
        sessions.forEach(J2sshSession::releaseAll);
        for (Closeable c : open) {
            c.close();
        }
        if (server != null) {
            server.stop(true);
        }
    }

    /**
     * Port 0 lets the server pick a free port, which getPort reports after start. The host key is
     * generated, and the caller's consumer installs the authenticator before the server starts.
     */
    private FtpServer start(Consumer<SshServer> auth) throws IOException {
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(root));
        auth.accept(server);
        server.start();
        return host.entry("SFTP", server.getPort());
    }

    private FtpServer startWithPassword() throws IOException {
        // Accepts only user demo with password secret.
        return start(s -> s.setPasswordAuthenticator((u, p, ss) -> "demo".equals(u) && "secret".equals(p)));
    }

    /** As FTPConnectionFactory would, past its licence check. */
    private J2sshSession connect(FtpServer entry, NamedReference<Credential> user) throws Exception {
        // The session is recorded before connecting, so stop releases it even when connect throws.
        J2sshSession session = new J2sshSession(SshConnector.createInstance(), entry, user);
        sessions.add(session);
        session.connect();
        return session;
    }

    private static Set<String> names(String[] listed) {
        // SFTP listings may include . and ..; dropping them and collecting into a set makes the
        // comparisons independent of order.
        return Arrays.stream(listed).filter(n -> !n.equals(".") && !n.equals("..")).collect(Collectors.toSet());
    }

    /**
     * Polls every 10 ms and fails after 10 seconds, since 10_000_000_000 ns is 10 s.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < end, "timed out");
            Thread.sleep(10);
        }
    }

    @Test
    void passwordLoginAndFileOperations() throws Exception {
        J2sshSession session = connect(startWithPassword(), host.user("demo", "secret"));
        Connection c = session.openConnection();
        // 70,000 bytes from a fixed seed give the same content on every run.
        byte[] data = new byte[70_000];
        new Random(4).nextBytes(data);

        // Creates the whole nested path a/b/c.
        c.ensureDirectoryExists("a/b/c");
        try (OutputStream out = c.put("a/b/c/f.bin")) {
            out.write(data);
        }
        // Checks the upload on the server's disk, independently of the channel's own get.
        assertArrayEquals(data, Files.readAllBytes(root.resolve("a/b/c/f.bin")));
        try (InputStream in = c.get("a/b/c/f.bin")) {
            assertArrayEquals(data, in.readAllBytes());
        }
        assertEquals(Set.of("f.bin"), names(c.listNames("a/b/c")));
        // The rename also moves the file up into directory a.
        c.rename("a/b/c/f.bin", "a/g.bin");
        c.changeDirectory("a");
        c.mkdir("d");
        // After changing into a, listNames without an argument lists a: b, the new d and the
        // renamed g.bin.
        assertEquals(Set.of("b", "d", "g.bin"), names(c.listNames()));
        c.remove("g.bin");
        c.rmdir("d");
        // After the remove and rmdir, only b is left in a on disk.
        assertEquals(Set.of("b"), names(root.resolve("a").toFile().list()));
        // Appending is not offered over SFTP and is reported as a configuration error.
        assertThrows(ConfigurationException.class, () -> c.append("g.bin"));

        session.releaseConnection(c); // pooled: the same connection comes back
        assertSame(c, session.openConnection());
    }

    @Test
    void outboundCommandListOverSftp() throws Exception {
        FtpServer entry = startWithPassword();
        NamedReference<Credential> user = host.user("demo", "secret");
        Files.writeString(root.resolve("x.txt"), "x");
        Files.writeString(root.resolve("y.txt"), "y");
        FtpChannelConfig config = new FtpChannelConfig("s", 100);
        config.setName("out");
        config.onCreation(host.scenario);
        config.setServerReference(entry.getReference());
        config.setUserRef(user);
        FtpOutboundChannel channel = new FtpOutboundChannel();
        channel.init(config);
        channel.connection = connect(entry, user).openConnection();
        LocalVars vars = new LocalVars();
        vars.setVariable("MSG", new Message("hello".getBytes(), Map.of()));
        FtpCommand mget = command(FtpCommandType.MGET, "*.txt", "@all");
        // Treats *.txt as a simple wildcard rather than a regular expression.
        mget.setSimplePattern(true);

        // Trace: PUT writes in/a.txt and GET reads it into got. MGET collects x.txt and y.txt from
        // the root into all. RENAME_UNIQUE targets a.txt in the source's directory, which is
        // taken, so uniq becomes in/a_1.txt. REMOVE deletes x.txt.
        for (FtpCommand command : List.of(command(FtpCommandType.PUT, "@MSG", "in/a.txt"),
                command(FtpCommandType.GET, "in/a.txt", "@got"), mget,
                command(FtpCommandType.RENAME_UNIQUE, "in/a.txt", "a.txt", "$uniq"),
                command(FtpCommandType.REMOVE, "x.txt"))) {
            channel.execute(command, vars, false);
        }

        assertEquals("hello", new String(((Message) vars.getVariable("got")).getContent()));
        MessageList all = (MessageList) vars.getVariable("all");
        assertEquals(2, all.size());
        // The order of the collected messages is not fixed, so their contents are compared as a
        // set.
        assertEquals(Set.of("x", "y"), Set.of(new String(all.get(0).getContent()), new String(all.get(1).getContent())));
        assertEquals("in/a_1.txt", vars.getVariable("uniq"));
        assertEquals("hello", Files.readString(root.resolve("in/a_1.txt")));
        assertEquals(Set.of("a_1.txt"), names(root.resolve("in").toFile().list()));
        assertEquals(Set.of("in", "y.txt"), names(root.toFile().list()));
    }

    /**
     * Offers only keyboard-interactive login with a single non-echoed prompt; it succeeds only for
     * user demo answering exactly one response, secret.
     */
    private FtpServer startWithKeyboardInteractiveOnly() throws IOException {
        return start(s -> s.setKeyboardInteractiveAuthenticator(new KeyboardInteractiveAuthenticator() {
            @Override
            public InteractiveChallenge generateChallenge(ServerSession session, String user, String lang, String sub) {
                InteractiveChallenge challenge = new InteractiveChallenge();
                challenge.addPrompt("Password: ", false);
                return challenge;
            }

            @Override
            public boolean authenticate(ServerSession session, String user, List<String> responses) {
                return "demo".equals(user) && List.of("secret").equals(responses);
            }
        }));
    }

    @Test
    void keyboardInteractiveLogin() throws Exception {
        // The credential's password answers the server's prompt.
        J2sshSession session = connect(startWithKeyboardInteractiveOnly(), host.user("demo", "secret"));
        assertEquals(Set.of(), names(session.openConnection().listNames()));
    }

    @Test
    void keyboardInteractiveWithWrongPasswordIsAConfigurationError() throws Exception {
        FtpServer entry = startWithKeyboardInteractiveOnly();
        ConfigurationException e = assertThrows(ConfigurationException.class,
                () -> connect(entry, host.user("demo", "wrong")));
        assertEquals("SSH authentication using keyboard-interactive failed", e.getMessage());
        // Waits until the server has dropped the failed session.
        await(() -> server.getActiveSessions().isEmpty());
    }

    /** The server accepts user demo with the resource key only. */
    private FtpServer startWithKey() throws Exception {
        // Decrypts the resource key with its passphrase and keeps the public half; the
        // authenticator accepts user demo only with a key equal to it.
        PublicKey expected = SecurityUtils.loadKeyPairIdentities(null, NamedResource.ofName("key"),
                new ByteArrayInputStream(key()), FilePasswordProvider.of("pass")).iterator().next().getPublic();
        FtpServer entry = start(s -> s.setPublickeyAuthenticator((u, k, ss) -> "demo".equals(u) && KeyUtils.compareKeys(expected, k)));
        // Certificate mode makes the client log in with a key instead of a password.
        entry.setAuthMode(FtpServer.AuthenticationMode.FTP_CERTIFICATE);
        return entry;
    }

    private static byte[] key() throws IOException {
        return SftpTest.class.getResourceAsStream(KEY).readAllBytes();
    }

    @Test
    void certificateLoginWithTheCredentialsKey() throws Exception {
        FtpServer entry = startWithKey();
        // The credential carries the SSH key with its encrypted passphrase, and a password entry
        // that supplies the user name demo. Its password is never checked, because this server has
        // no password authenticator.
        NamedReference<Credential> user = host.user("keyed",
                new SSHCertificateAuthentication(key(), TwoWayPassword.encrypt("pass")),
                new PasswordAuthentication("demo", "unused"));
        assertEquals(Set.of(), names(connect(entry, user).openConnection().listNames()));
    }

    @Test
    void certificateLoginWithTheInstallationsSshKey() throws Exception {
        FtpServer entry = startWithKey();
        // The SSHSecurity group supplies key store path, encrypted passphrase and user name. The
        // keyless credential has no authentication data, so only these settings can log in.
        host.settings.setGroup("SSHSecurity", Map.of("KEYSTORE", KEY, "KEYSTORE.PASSWORD",
                TwoWayPassword.encrypt("pass"), "SSHUSER", "demo"));
        assertEquals(Set.of(), names(connect(entry, host.user("keyless")).openConnection().listNames()));
    }

    @ParameterizedTest
    @ValueSource(booleans = { false, true })
    void loginThroughAnHttpProxy(boolean disconnectAfterUse) throws Exception {
        FtpServer entry = startWithPassword();
        entry.setDisconnectAfterUse(disconnectAfterUse);
        List<String> request = new CopyOnWriteArrayList<>();
        ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        open.add(proxy);
        background(() -> {
            Socket client = proxy.accept();
            open.add(client);
            InputStream in = client.getInputStream();
            // The loop also ends at end of stream, because line returns "" there.
            for (String line = line(in); !line.isEmpty(); line = line(in)) {
                request.add(line);
            }
            Socket target = new Socket("127.0.0.1", server.getPort());
            open.add(target);
            // The status line ends with an empty line; after it, everything is the tunnelled SSH
            // stream.
            client.getOutputStream().write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes());
            background(() -> target.getInputStream().transferTo(client.getOutputStream()));
            in.transferTo(target.getOutputStream());
        });
        // The proxy entry carries user puser and password ppass, which should appear as Basic
        // proxy authorization.
        ProxyServerData proxyData = new ProxyServerData("proxy", 900, "HTTP", "127.0.0.1", proxy.getLocalPort(), "puser", "ppass");
        host.landscape.addEntry(proxyData);
        entry.setProxy(proxyData.getReference());

        J2sshSession session = connect(entry, host.user("demo", "secret"));
        assertEquals(Set.of(), names(session.openConnection().listNames()));

        String target = "127.0.0.1:" + server.getPort();
        assertTrue(request.get(0).startsWith("CONNECT " + target + " "), request.get(0));
        // Basic authorization is the Base64 encoding of user:password, here puser:ppass.
        String basic = Base64.getEncoder().encodeToString("puser:ppass".getBytes());
        assertTrue(request.contains("Proxy-Authorization: Basic " + basic), request::toString);
        assertTrue(request.contains("Host: " + target), request::toString);
    }

    private interface IoTask {
        void run() throws IOException;
    }

    /**
     * Runs the task on a daemon thread, so a blocked socket read cannot keep the JVM alive.
     */
    private static void background(IoTask task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (IOException e) { // the test closes the sockets
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** One header line, read byte by byte so no tunnelled byte is consumed; "" at end of stream. */
    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        // Reads one byte at a time up to the newline and drops carriage returns, so "Host: x\r\n"
        // yields "Host: x". Bytes are taken as single characters.
        for (int b = in.read(); b >= 0 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.append((char) b);
            }
        }
        return line.toString();
    }

    @Test
    void disconnectAfterUseConnectsPerConnection() throws Exception {
        FtpServer entry = startWithPassword();
        entry.setDisconnectAfterUse(true);
        J2sshSession session = connect(entry, host.user("demo", "secret"));
        assertTrue(server.getActiveSessions().isEmpty());

        Connection c = session.openConnection();
        assertEquals(1, server.getActiveSessions().size());
        assertEquals(Set.of(), names(c.listNames()));
        session.releaseConnection(c);
        await(() -> server.getActiveSessions().isEmpty());
        // A released connection is no longer usable once its session has closed.
        assertFalse(c.checkConnection());
    }

    @Test
    void theConnectionFactoryStaysBehindTheLicenceCheck() throws Exception {
        // No server listens behind this entry; the constructor is expected to fail on the licence
        // before it is used.
        FtpServer entry = host.entry("SFTP", 22);
        ConfigurationException e = assertThrows(ConfigurationException.class, () -> new FTPConnectionFactory(entry));
        assertEquals("exception.could_not_load_maverick_license", e.getMessage());
    }
}
