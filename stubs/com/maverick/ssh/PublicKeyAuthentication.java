// Replacement of the Maverick SSH library's PublicKeyAuthentication: a key pair handed on to Apache MINA SSHD's client.
package com.maverick.ssh;

import java.security.PrivateKey;

import com.maverick.ssh.components.SshPublicKey;

/** The "publickey" user authentication method. */
public class PublicKeyAuthentication extends SshAuthentication {
    private PrivateKey privateKey;
    private SshPublicKey publicKey;

    public PublicKeyAuthentication() {
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public void setPublicKey(SshPublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public SshPublicKey getPublicKey() {
        return publicKey;
    }

    @Override
    public String getMethod() {
        return "publickey";
    }
}
