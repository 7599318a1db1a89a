// Replacement of the Maverick SSH library's SshPublicKey: wraps a public key as used by Apache MINA SSHD's client.
package com.maverick.ssh.components;

import java.security.PublicKey;

/** A public key (of a server's host key or of a user's key pair). */
public interface SshPublicKey {
    /** @return the key as a Java security key */
    PublicKey toPublicKey();
}
