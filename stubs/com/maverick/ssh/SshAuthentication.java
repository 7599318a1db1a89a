// Replacement of the Maverick SSH library's authentication base type: the credentials handed on to Apache MINA SSHD's client.
package com.maverick.ssh;

/** Common base of the user authentication methods accepted by {@code Ssh2Client.authenticate}. */
public abstract class SshAuthentication {
    private String username;

    /** @return the SSH name of the method, e.g. "password" */
    public abstract String getMethod();

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
