/*
 * Tests the FTP outbound channel over FTPS against an embedded Apache FtpServer with an SSL
 * listener. It covers explicit TLS, implicit SSL, a refused PROT command and client-certificate
 * login. Each test calls start, which generates a server key store with keytool, starts the server
 * through TestHost on a free loopback port and registers a landscape entry for it. putAndGet then
 * builds a channel that uploads a message and downloads it again, returning the text it read back.
 * The stop method relies on start having set the server field.
 */
package emds.epi.impl.adapter.ftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.PasswordAuthentication;
import emds.epi.decl.modell.security.X509CertificateAuthentication;
import emds.epi.decl.server.landscape.entries.FtpServer;
import emds.epi.decl.server.message.Message;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The outbound channel over FTPS against an SSL listener of Apache FtpServer. */
class FtpsTest {
    /**
     * JUnit gives every test a fresh directory, which holds the generated key stores and the FTP
     * user's home directory.
     */
    @TempDir
    Path dir;
    /**
     * Set by start and shut down by stop after each test.
     */
    private DefaultFtpServer server;
    /**
     * Every test instance gets its own TestHost, whose constructor registers the platform
     * services.
     */
    private final TestHost host = new TestHost();

    @AfterEach
    void stop() {
        server.stop();
    }

    /**
     * Runs the JDK's own keytool, located through java.home, to write a 2048-bit RSA key pair and
     * a self-signed certificate CN=<name> into <name>.p12. The store and key passwords are both
     * "secret".
     */
    private Path keyStore(String name) throws Exception {
        Path file = dir.resolve(name + ".p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + name,
                "-validity", "2", "-storetype", "PKCS12", "-keystore", file.toString(), "-storepass", "secret",
                "-keypass", "secret").inheritIO().start();
        // A non-zero keytool exit code fails the test here, before anything tries to load the
        // store.
        assertEquals(0, keytool.waitFor());
        return file;
    }

    /** Starts the server; with a trust store it requires client certificates. */
    private FtpServer start(String securityProtocol, boolean implicit, Path trustStore, Ftplet... ftplets) throws Exception {
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(keyStore("server").toFile());
        ssl.setKeystorePassword("secret");
        // The client store doubles as trust store, so the self-signed client certificate is the
        // one the server accepts; NEED rejects clients that present no certificate.
        if (trustStore != null) {
            ssl.setTruststoreFile(trustStore.toFile());
            ssl.setTruststorePassword("secret");
            ssl.setClientAuthentication("NEED");
        }
        Path home = Files.createDirectories(dir.resolve("home"));
        // The implicit flag decides whether the listener expects TLS from the first byte or only
        // after the client asks for it.
        server = TestHost.startFtp(home, ssl.createSslConfiguration(), implicit, ftplets);
        // The listener was bound to port 0, so the entry takes the port the server actually got.
        FtpServer entry = host.entry("FTPS", TestHost.port(server));
        entry.setSecurityProtocol(securityProtocol);
        entry.setImplicitSecurityMode(implicit);
        return entry;
    }

    /**
     * Gives the channel two commands: PUT the input variable MSG to f.txt, then GET f.txt into the
     * output parameter back. It runs them once and decodes the returned message as UTF-8, so the
     * text survives only if both transfers worked.
     */
    private String putAndGet(FtpServer entry, NamedReference<Credential> user) throws Exception {
        FtpChannelConfig config = new FtpChannelConfig("s", 1);
        config.onCreation(host.scenario);
        config.setServerReference(entry.getReference());
        config.setUserRef(user);
        // Declares back as an OUTPUT message parameter, the name the GET command writes and the
        // result map is read by.
        config.getParameters().add(new emds.util.type.Parameter("back", emds.util.type.PropertyTypes.MESSAGE,
                emds.util.type.Parameter.UsagePattern.OUTPUT));
        config.getCommands().addAll(List.of(FtpOutboundChannelTest.command(FtpCommandType.PUT, "@MSG", "f.txt"),
                FtpOutboundChannelTest.command(FtpCommandType.GET, "f.txt", "@back")));
        FtpOutboundChannel channel = new FtpOutboundChannel();
        channel.init(config);
        channel.start();
        Map<String, Object> args = new HashMap<>(Map.of("MSG", new Message("secret data".getBytes(StandardCharsets.UTF_8), Map.of())));
        Message back = (Message) channel.serveMethod(args, false).get("back");
        return new String(back.getContent(), StandardCharsets.UTF_8);
    }

    @Test
    void explicitTls() throws Exception {
        FtpServer entry = start("TLS", false, null);
        // Tests the connection factory for the entry on its own before the transfer.
        host.landscape.getConnectionFactory(entry.getReference(), FTPConnectionFactory.class).testEntry();
        assertEquals("secret data", putAndGet(entry, host.user("demo", "demo")));
    }

    @Test
    void aRefusedDataProtectionFailsTheLogin() throws Exception {
        // The ftplet answers PROT with 536 instead of running it, so data protection cannot be set
        // up and the channel must fail.
        FtpServer entry = start("TLS", false, null, TestHost.refusing("PROT", 536));
        assertThrows(EpiBaseException.class, () -> putAndGet(entry, host.user("demo", "demo")));
        // A failure before the upload leaves no f.txt in the server's home directory.
        assertFalse(Files.exists(dir.resolve("home/f.txt")));
    }

    @Test
    void implicitSsl() throws Exception {
        // Implicit mode pairs with the SSL protocol setting; the listener is started with implicit
        // SSL as well.
        assertEquals("secret data", putAndGet(start("SSL", true, null), host.user("demo", "demo")));
    }

    @Test
    void certificateAuthenticationWithTheCredentialsKey() throws Exception {
        // The client store serves as the client's key and, through start, as the server's trust
        // store.
        Path clientStore = keyStore("client");
        FtpServer entry = start("TLS", false, clientStore);
        // Changed after start; putAndGet reads this same entry object.
        entry.setAuthMode(FtpServer.AuthenticationMode.FTP_CERTIFICATE);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(clientStore.toFile())) {
            keys.load(in, "secret".toCharArray());
        }
        // Builds the credential's key from the generated store, with the private key and its
        // single certificate under alias client.
        X509CertificateAuthentication key = new X509CertificateAuthentication(
                (PrivateKey) keys.getKey("client", "secret".toCharArray()),
                new X509Certificate[] { (X509Certificate) keys.getCertificate("client") });
        PasswordAuthentication password = new PasswordAuthentication("demo", "demo");
        assertEquals("secret data", putAndGet(entry, host.user("withKey", password, key)));
        // Without the key no client certificate is sent, so the NEED server refuses the handshake.
        assertThrows(EpiBaseException.class, () -> putAndGet(entry, host.user("withoutKey", password)));
    }
}
