// Replacement of the Maverick SSH library's SshClient: a connection made by Apache MINA SSHD's client.
package com.maverick.ssh;

/** An SSH connection returned by {@link SshConnector#connect}. */
public interface SshClient {
    /** Closes the connection; errors while closing are ignored. */
    void disconnect();
}
