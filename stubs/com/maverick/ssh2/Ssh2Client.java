// Replacement of the Maverick SSH library's Ssh2Client: hands on to Apache MINA SSHD's client.
package com.maverick.ssh2;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.sshd.client.auth.keyboard.UserAuthKeyboardInteractiveFactory;
import org.apache.sshd.client.auth.keyboard.UserInteraction;
import org.apache.sshd.client.auth.password.UserAuthPasswordFactory;
import org.apache.sshd.client.auth.pubkey.UserAuthPublicKeyFactory;
import org.apache.sshd.client.config.hosts.HostConfigEntryResolver;
import org.apache.sshd.client.future.AuthFuture;
import org.apache.sshd.client.future.ConnectFuture;
import org.apache.sshd.client.session.ClientConnectionServiceFactory;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.client.session.ClientSession.ClientSessionEvent;
import org.apache.sshd.client.session.ClientUserAuthService;
import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.Service;
import org.apache.sshd.common.ServiceFactory;
import org.apache.sshd.common.SshConstants;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.keyprovider.KeyIdentityProvider;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.helpers.SessionHelper;
import org.apache.sshd.common.signature.Signature;
import org.apache.sshd.common.util.buffer.Buffer;
import org.apache.sshd.core.CoreModuleProperties;

import com.maverick.ssh.HostKeyVerification;
import com.maverick.ssh.PasswordAuthentication;
import com.maverick.ssh.PublicKeyAuthentication;
import com.maverick.ssh.SshAuthentication;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshException;
import com.maverick.ssh.SshTransport;

/**
 * An SSH2 connection. Each instance runs its own MINA client; MINA talks to a loopback socket whose
 * bytes are relayed to and from the transport.
 */
public class Ssh2Client implements SshClient {
    /** Authentication result: complete. */
    public static final int COMPLETE = 1;
    /** Authentication result: refused. */
    public static final int FAILED = 2;
    /** Authentication result: accepted, but the server wants a further method. */
    public static final int FURTHER_AUTHENTICATION_REQUIRED = 3;
    /** Authentication result: cancelled by the keyboard-interactive handler. */
    public static final int CANCELLED = 4;

    private static final long CONNECT_TIMEOUT_MS = 60_000L;
    private static final long AUTH_TIMEOUT_MS = 180_000L;

    private final org.apache.sshd.client.SshClient client;
    private final Relay relay;
    private final ClientSession session;
    private volatile AuthService authService;

    /**
     * Connects over the transport (see {@code SshConnector.connect}); the transport is closed on failure.
     */
    public Ssh2Client(SshTransport transport, String username, Ssh2Context context) throws SshException {
        AtomicBoolean hostKeyRefused = new AtomicBoolean();
        // Each connection starts its own Apache MINA SSHD client, which the close method stops
        // again. The Maverick Ssh2Client instead runs the SSH protocol itself over the transport's
        // streams, with no second SSH library underneath.
        client = org.apache.sshd.client.SshClient.setUpDefaultClient();
        relay = new Relay(transport);
        ClientSession created = null;
        try {
            configure(context, transport.getHost(), hostKeyRefused);
            client.start();
            created = open(username == null ? "" : username);
            Set<ClientSessionEvent> events = created.waitFor(
                    EnumSet.of(ClientSessionEvent.WAIT_AUTH, ClientSessionEvent.CLOSED), CONNECT_TIMEOUT_MS);
            if (hostKeyRefused.get()) {
                throw new SshException("The host key of " + transport.getHost() + " was refused",
                        SshException.HOST_KEY_REJECTED);
            }
            if (events.contains(ClientSessionEvent.CLOSED) || !events.contains(ClientSessionEvent.WAIT_AUTH)) {
                throw new SshException("The SSH handshake with " + transport.getHost() + " failed",
                        SshException.CONNECTION_LOST, new IOException("SSH session closed or timed out: " + events));
            }
        } catch (SshException e) {
            close(created);
            throw e;
        } catch (IOException e) {
            close(created);
            throw lost("Connecting to " + transport.getHost() + " failed", e);
        } catch (RuntimeException e) {
            close(created);
            throw e;
        }
        session = created;
    }

    public boolean isConnected() {
        return session.isOpen() && !relay.closed.get();
    }

    @Override
    public void disconnect() {
        close(session);
    }

    /**
     * Asks the server which user authentication methods it accepts for the user (by a "none" request).
     *
     * @return the method names from the server's answer; empty if the server accepted "none"
     */
    public String[] getAuthenticationMethods(String username) throws SshException {
        if (session.isAuthenticated()) {
            return new String[0];
        }
        AuthFuture future = runAuth(username, null);
        if (future.isSuccess()) {
            return new String[0];
        }
        List<String> methods = authService.serverMethods;
        if (methods == null) {
            throw lost("The server did not answer the authentication request", future.getException());
        }
        return methods.toArray(new String[0]);
    }

    /**
     * Tries one authentication method.
     *
     * @return {@link #COMPLETE}, {@link #FAILED}, {@link #FURTHER_AUTHENTICATION_REQUIRED} or {@link #CANCELLED}
     */
    public int authenticate(SshAuthentication auth) throws SshException {
        if (session.isAuthenticated()) {
            return COMPLETE;
        }
        String password = null;
        KeyPair keyPair = null;
        Prompter prompter = null;
        if (auth instanceof PasswordAuthentication) {
            password = ((PasswordAuthentication) auth).getPassword();
        } else if (auth instanceof PublicKeyAuthentication) {
            PublicKeyAuthentication pk = (PublicKeyAuthentication) auth;
            PublicKey pub = pk.getPublicKey() == null ? null : pk.getPublicKey().toPublicKey();
            if (pub != null && pk.getPrivateKey() != null) {
                keyPair = new KeyPair(pub, pk.getPrivateKey());
            }
        } else if (auth instanceof KBIAuthentication) {
            prompter = new Prompter(((KBIAuthentication) auth).getKBIRequestHandler());
        } else {
            throw new IllegalArgumentException("Unsupported authentication: " + auth);
        }
        if (password != null) {
            session.addPasswordIdentity(password);
        }
        if (keyPair != null) {
            session.addPublicKeyIdentity(keyPair);
        }
        session.setUserInteraction(prompter);
        try {
            AuthFuture future = runAuth(auth.getUsername(), auth.getMethod());
            if (future.isSuccess()) {
                return COMPLETE;
            }
            if (prompter != null && prompter.cancelled) {
                return CANCELLED;
            }
            return authService.partialSuccess ? FURTHER_AUTHENTICATION_REQUIRED : FAILED;
        } finally {
            if (password != null) {
                session.removePasswordIdentity(password);
            }
            if (keyPair != null) {
                session.removePublicKeyIdentity(keyPair);
            }
            session.setUserInteraction(null);
        }
    }

    /** @return the MINA session (for opening channels) */
    public ClientSession getSession() {
        return session;
    }

    /** Runs one MINA authentication round that may use only the given method (none when null). */
    private AuthFuture runAuth(String username, String method) throws SshException {
        if (username != null) {
            ((SessionHelper) session).setUsername(username);
        }
        AuthService service = authService;
        service.allowOnly(method);
        AuthFuture future;
        try {
            future = session.auth();
            if (!future.await(AUTH_TIMEOUT_MS)) {
                future.cancel();
                disconnect();
                throw lost("Authentication timed out", null);
            }
        } catch (InterruptedIOException e) {
            throw new SshException("Authentication was interrupted", SshException.INTERRUPTED, e);
        } catch (IOException e) {
            throw lost("Authentication failed", e);
        }
        if (!future.isSuccess() && !session.isOpen()) {
            throw lost("The connection was closed during authentication", future.getException());
        }
        return future;
    }

    private void configure(Ssh2Context context, String host, AtomicBoolean hostKeyRefused) {
        HostKeyVerification verification = context.getHostKeyVerification();
        client.setServerKeyVerifier((ClientSession s, SocketAddress address, PublicKey key) -> {
            boolean accepted;
            try {
                accepted = verification != null && verification.verifyHost(host, () -> key);
            } catch (RuntimeException e) {
                accepted = false;
            }
            if (!accepted) {
                hostKeyRefused.set(true);
            }
            return accepted;
        });
        // no idle disconnect: an idle pooled connection stays usable
        CoreModuleProperties.IDLE_TIMEOUT.set(client, Duration.ZERO);
        client.setHostConfigEntryResolver(HostConfigEntryResolver.EMPTY);
        client.setKeyIdentityProvider(KeyIdentityProvider.EMPTY_KEYS_PROVIDER);
        client.setUserAuthFactories(Arrays.asList(UserAuthPasswordFactory.INSTANCE,
                UserAuthKeyboardInteractiveFactory.INSTANCE, UserAuthPublicKeyFactory.INSTANCE));
        ServiceFactory userAuth = new ServiceFactory() {
            @Override
            public String getName() {
                return "ssh-userauth";
            }

            @Override
            public Service create(Session s) throws IOException {
                AuthService service = new AuthService(s);
                authService = service;
                return service;
            }
        };
        client.setServiceFactories(Arrays.asList(userAuth, ClientConnectionServiceFactory.INSTANCE));
        String preferred = context.getPreferredPublicKey();
        if (preferred != null) {
            // offer the host key algorithms of the preferred key type first; keep all others
            String type = KeyUtils.getCanonicalKeyType(preferred);
            List<NamedFactory<Signature>> signatures = new ArrayList<>(client.getSignatureFactories());
            signatures.sort(Comparator.comparing(f -> !type.equals(KeyUtils.getCanonicalKeyType(f.getName()))));
            client.setSignatureFactories(signatures);
        }
    }

    /** Lets MINA connect to a loopback socket and relays that socket to the transport. */
    private ClientSession open(String username) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // The MINA client can only connect to a socket address, so a loopback listener is opened
        // on a free port with a backlog of one. The socket it accepts is then relayed byte for
        // byte to the transport by two daemon threads. The Maverick Ssh2Client reads and writes
        // the transport directly, without any local socket or relay threads. The port comparison
        // below makes sure the accepted socket is MINA's own connection and not another local
        // process that reached the listener first.
        try (ServerSocket listener = new ServerSocket(0, 1, loopback)) {
            listener.setSoTimeout((int) CONNECT_TIMEOUT_MS);
            ConnectFuture future = client.connect(username, new InetSocketAddress(loopback, listener.getLocalPort()));
            Socket local = listener.accept();
            relay.local = local;
            ClientSession created = future.verify(CONNECT_TIMEOUT_MS).getSession();
            SocketAddress minaEnd = created.getIoSession().getLocalAddress();
            if (!(minaEnd instanceof InetSocketAddress) || ((InetSocketAddress) minaEnd).getPort() != local.getPort()) {
                created.close(true);
                throw new IOException("Unexpected connection to the local relay from " + local.getRemoteSocketAddress());
            }
            relay.start();
            return created;
        }
    }

    private void close(ClientSession s) {
        try {
            if (s != null) {
                s.close(false).await(5_000L);
            }
        } catch (IOException | RuntimeException e) {
            // closing anyway
        }
        try {
            client.stop();
        } catch (RuntimeException e) {
            // closing anyway
        }
        relay.close();
    }

    private static SshException lost(String message, Throwable cause) {
        String detail = cause == null || cause.getMessage() == null ? "" : ": " + cause.getMessage();
        IOException io = cause instanceof IOException ? (IOException) cause
                : new IOException(cause == null ? message : cause.toString(), cause);
        return new SshException(message + detail, SshException.CONNECTION_LOST, io);
    }

    /** MINA's user authentication service, limited to one method per round, recording the server's answer. */
    private static final class AuthService extends ClientUserAuthService {
        volatile List<String> serverMethods;
        volatile boolean partialSuccess;

        AuthService(Session s) {
            super(s);
        }

        void allowOnly(String method) {
            serverMethods = null;
            partialSuccess = false;
            clientMethods.clear();
            if (method != null) {
                clientMethods.add(method);
            }
        }

        @Override
        protected void processUserAuth(int cmd, Buffer buffer, AuthFuture future) throws Exception {
            if (cmd == SshConstants.SSH_MSG_USERAUTH_FAILURE) {
                int pos = buffer.rpos();
                String methods = buffer.getString();
                boolean partial = buffer.getBoolean();
                buffer.rpos(pos);
                List<String> list = new ArrayList<>();
                for (String m : methods.split(",")) {
                    if (!m.isEmpty()) {
                        list.add(m);
                    }
                }
                serverMethods = Collections.unmodifiableList(list);
                partialSuccess = partial;
            }
            super.processUserAuth(cmd, buffer, future);
        }
    }

    /** Passes keyboard-interactive prompts to a {@link KBIRequestHandler}. */
    private static final class Prompter implements UserInteraction {
        private final KBIRequestHandler handler;
        volatile boolean cancelled;

        Prompter(KBIRequestHandler handler) {
            this.handler = handler;
        }

        @Override
        public String[] interactive(ClientSession s, String name, String instruction, String lang, String[] prompts,
                boolean[] echo) {
            KBIPrompt[] asked = new KBIPrompt[prompts.length];
            for (int i = 0; i < prompts.length; i++) {
                asked[i] = new KBIPrompt(prompts[i], echo != null && i < echo.length && echo[i]);
            }
            boolean answered;
            try {
                answered = handler != null
                        && handler.showPrompts(name == null ? "" : name, instruction == null ? "" : instruction, asked);
            } catch (RuntimeException e) {
                answered = false;
            }
            if (!answered) {
                cancelled = true;
                return null;
            }
            String[] answers = new String[asked.length];
            for (int i = 0; i < asked.length; i++) {
                answers[i] = asked[i].getResponse() == null ? "" : asked[i].getResponse();
            }
            return answers;
        }

        @Override
        public String getUpdatedPassword(ClientSession s, String prompt, String lang) {
            return null;
        }
    }

    /** Two daemon threads pumping bytes between MINA's loopback socket and the transport. */
    private static final class Relay {
        private final SshTransport transport;
        private final AtomicBoolean closed = new AtomicBoolean();
        volatile Socket local;

        Relay(SshTransport transport) {
            this.transport = transport;
        }

        void start() throws IOException {
            pump("ssh-relay-in", transport.getInputStream(), local.getOutputStream());
            pump("ssh-relay-out", local.getInputStream(), transport.getOutputStream());
        }

        private void pump(String name, InputStream in, OutputStream out) {
            Thread t = new Thread(() -> {
                byte[] buf = new byte[32 * 1024];
                try {
                    while (!closed.get()) {
                        int n;
                        try {
                            n = in.read(buf);
                        } catch (SocketTimeoutException e) {
                            continue; // no data within the transport's read timeout: keep waiting
                        }
                        if (n < 0) {
                            break;
                        }
                        out.write(buf, 0, n);
                        out.flush();
                    }
                } catch (IOException e) {
                    // connection lost; close both ends
                } finally {
                    close();
                }
            }, name);
            t.setDaemon(true);
            t.start();
        }

        void close() {
            closed.set(true);
            try {
                if (local != null) {
                    local.close();
                }
            } catch (IOException e) {
                // ignored
            }
            try {
                transport.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }
}
