// Replacement of the Maverick SSH library's Ssh2Context: settings for the connections made by Apache MINA SSHD's client.
package com.maverick.ssh2;

import com.maverick.ssh.HostKeyVerification;

/** Settings used when an SSH2 connection is made. */
public class Ssh2Context {
    private volatile HostKeyVerification hostKeyVerification;
    private volatile String preferredPublicKey;

    public Ssh2Context() {
    }

    /** @param verification asked about each server's host key; while none is set, every host key is refused */
    public void setHostKeyVerification(HostKeyVerification verification) {
        this.hostKeyVerification = verification;
    }

    public HostKeyVerification getHostKeyVerification() {
        return hostKeyVerification;
    }

    /**
     * @param type a host key type, e.g. "ssh-rsa". Host key algorithms of that key type are offered
     *        first; the others stay acceptable.
     */
    public void setPreferredPublicKey(String type) {
        this.preferredPublicKey = type;
    }

    public String getPreferredPublicKey() {
        return preferredPublicKey;
    }
}
