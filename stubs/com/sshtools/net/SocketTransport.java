// Replacement of the Maverick SSH library's SocketTransport: a plain TCP socket over which Apache MINA SSHD's client talks SSH.
package com.sshtools.net;

import java.io.IOException;
import java.net.Socket;

import com.maverick.ssh.SshTransport;

/** A TCP connection straight to the SSH server. */
public class SocketTransport extends Socket implements SshTransport {
    private final String host;

    /** Connects to the SSH server. */
    public SocketTransport(String host, int port) throws IOException {
        super(host, port);
        this.host = host;
    }

    @Override
    public String getHost() {
        return host;
    }
}
