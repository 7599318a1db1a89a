// Replacement of the Maverick SSH library's SshConnector: hands on to Apache MINA SSHD's client.
package com.maverick.ssh;

import com.maverick.ssh2.Ssh2Client;
import com.maverick.ssh2.Ssh2Context;

/** Makes SSH2 connections over already open transports. */
public class SshConnector {
    private final Ssh2Context context = new Ssh2Context();

    private SshConnector() {
    }

    public static SshConnector createInstance() throws SshException {
        return new SshConnector();
    }

    /**
     * @param version the SSH protocol version; only 2 is supported
     * @return the {@link Ssh2Context} used by {@link #connect}
     */
    public Object getContext(int version) throws SshException {
        if (version != 2) {
            throw new SshException("SSH protocol version " + version + " is not supported",
                    SshException.UNSUPPORTED_VERSION);
        }
        return context;
    }

    /**
     * Runs the SSH handshake (version exchange, key exchange, host key check) over the transport.
     *
     * @param transport an open connection to the SSH server; it is closed with the returned client
     * @param username the user name the session starts with
     * @return a connected, not yet authenticated {@link Ssh2Client}
     */
    public SshClient connect(SshTransport transport, String username) throws SshException {
        return new Ssh2Client(transport, username, context);
    }
}
