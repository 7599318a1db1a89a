// Replacement of the Maverick SSH library's Ssh1Client: SSH1 is not supported by Apache MINA SSHD, so no instance is ever made.
package com.maverick.ssh1;

import com.maverick.ssh.SshClient;

/** An SSH1 connection. Never created: only SSH2 connections are made. */
public final class Ssh1Client implements SshClient {
    private Ssh1Client() {
    }

    @Override
    public void disconnect() {
    }
}
