// Replacement of the Maverick SSH library's HostKeyVerification: asked by Apache MINA SSHD's client about the server's host key.
package com.maverick.ssh;

import com.maverick.ssh.components.SshPublicKey;

/** Decides whether the host key a server presents during key exchange is accepted. */
public interface HostKeyVerification {
    /**
     * @param host the host name the connection was made to
     * @param key the server's host key
     * @return true to go on connecting, false to refuse the server
     */
    boolean verifyHost(String host, SshPublicKey key);
}
