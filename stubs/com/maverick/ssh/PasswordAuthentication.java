// Replacement of the Maverick SSH library's PasswordAuthentication: a password handed on to Apache MINA SSHD's client.
package com.maverick.ssh;

/** The "password" user authentication method. */
public class PasswordAuthentication extends SshAuthentication {
    private String password;

    public PasswordAuthentication() {
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String getMethod() {
        return "password";
    }
}
