/*
 * Plays the host platform in the adapter tests. The constructor registers fresh service instances
 * under fixed names in ServiceRegistry, and every new TestHost registers again under the same
 * names. entry and user put each landscape entry and credential into both the platform service and
 * the shared scenario, where channel configs look them up. The static helpers start an embedded
 * Apache FtpServer, build refusing ftplets and read the bound port.
 */
package emds.epi.impl.adapter.ftp;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.security.AuthenticationData;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.CredentialType;
import emds.epi.decl.modell.security.PasswordAuthentication;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.landscape.entries.FtpServer;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.decl.server.timer.TimerFactory;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfiguration;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/** Plays the host platform in the tests: its services, a scenario, entries, credentials and an FTP server. */
final class TestHost {
    /**
     * Holds every entry and credential created here, so channel configs that call onCreation with
     * it can resolve them.
     */
    final ProcessScenario scenario = new ProcessScenario("s");
    final SecurityService security = new SecurityService();
    final LandscapeDirectory landscape = new LandscapeDirectory();
    final EventService events = new EventService();
    final TimerFactory timers = new TimerFactory();
    final EnvironmentSettingsService settings = new EnvironmentSettingsService();
    /**
     * Next entry id; each call of entry uses one.
     */
    private long ids = 1;

    TestHost() {
        ServiceRegistry.register("SecurityService", security);
        ServiceRegistry.register("LandscapeDirectory", landscape);
        ServiceRegistry.register("MessageStore", new MessageStore());
        ServiceRegistry.register("EventEngine", events);
        ServiceRegistry.register("TimerService", timers);
        ServiceRegistry.register("EnvironmentSettingsService", settings);
    }

    FtpServer entry(String protocol, int port) {
        // The name uses the current id before the increment: the first call gives srv1 with id 1,
        // the next srv2 with id 2.
        FtpServer entry = new FtpServer("srv" + ids, ids++);
        entry.setProtocol(protocol);
        entry.setHost("127.0.0.1");
        entry.setPort(port);
        landscape.addEntry(entry);
        scenario.store(entry.getReference(), entry);
        return entry;
    }

    /**
     * The authentication data may be empty, as for the keyless credential that relies on
     * installation settings.
     */
    NamedReference<Credential> user(String name, AuthenticationData... data) {
        Credential credential = new Credential(name, CredentialType.TECHNICAL_LOGIN);
        security.addCredential(credential, data);
        scenario.addCredential(credential);
        return credential.getNamedReference();
    }

    NamedReference<Credential> user(String userName, String password) {
        // The credential name combines both values, so user("demo", "secret") is named
        // cred-demo-secret.
        return user("cred-" + userName + "-" + password, new PasswordAuthentication(userName, password));
    }

    /** Starts Apache FtpServer on a free loopback port; user demo/demo may write in home. */
    static DefaultFtpServer startFtp(Path home, SslConfiguration ssl, boolean implicit, Ftplet... ftplets) throws Exception {
        FtpServerFactory serverFactory = new FtpServerFactory();
        // Insertion order is kept, and each ftplet is named by the count before it: ftplet0,
        // ftplet1 and so on.
        Map<String, Ftplet> named = new LinkedHashMap<>();
        for (Ftplet ftplet : ftplets) {
            named.put("ftplet" + named.size(), ftplet);
        }
        serverFactory.setFtplets(named);
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 takes a free port; port reads back the one actually bound.
        listener.setPort(0);
        listener.setSslConfiguration(ssl);
        // Implicit SSL expects TLS from the connection's first byte; otherwise TLS starts after
        // the client asks for it.
        listener.setImplicitSsl(implicit);
        serverFactory.addListener("default", listener.createListener());
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        serverFactory.setUserManager(users.createUserManager());
        BaseUser user = new BaseUser();
        user.setName("demo");
        user.setPassword("demo");
        user.setHomeDirectory(home.toString());
        // Write permission lets demo upload, rename and delete in home.
        user.setAuthorities(List.of(new WritePermission()));
        serverFactory.getUserManager().save(user);
        // The cast gives access to getListener, which port uses.
        DefaultFtpServer server = (DefaultFtpServer) serverFactory.createServer();
        server.start();
        return server;
    }

    /** Makes the server refuse a command: it answers with the reply code, or with 0 drops the connection. */
    static Ftplet refusing(String command, int replyCode) {
        return new DefaultFtplet() {
            @Override
            public FtpletResult beforeCommand(org.apache.ftpserver.ftplet.FtpSession session, FtpRequest request) throws FtpException {
                // Any other command runs normally.
                if (!request.getCommand().equals(command)) {
                    return FtpletResult.DEFAULT;
                }
                if (replyCode == 0) {
                    return FtpletResult.DISCONNECT;
                }
                // Sends the refusal reply, and SKIP keeps the server from running the command. For
                // example, refusing("PROT", 536) answers PROT with 536 refused.
                session.write(new DefaultFtpReply(replyCode, "refused"));
                return FtpletResult.SKIP;
            }
        };
    }

    static int port(DefaultFtpServer server) {
        // Reads the listener registered by startFtp under the name default.
        return server.getListener("default").getPort();
    }
}
