// Replacement of the Maverick SSH library's SshKeyPair: a key pair read by Apache MINA SSHD's key loaders.
package com.maverick.ssh.components;

import java.security.PrivateKey;

/** A private key with its public key. */
public class SshKeyPair {
    private final PrivateKey privateKey;
    private final SshPublicKey publicKey;

    public SshKeyPair(PrivateKey privateKey, SshPublicKey publicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public SshPublicKey getPublicKey() {
        return publicKey;
    }
}
