// Replacement of the Maverick SSH library's KBIAuthentication: keyboard-interactive answers handed on to Apache MINA SSHD's client.
package com.maverick.ssh2;

import com.maverick.ssh.SshAuthentication;

/** The "keyboard-interactive" user authentication method; the handler answers the server's prompts. */
public class KBIAuthentication extends SshAuthentication {
    private KBIRequestHandler handler;

    public KBIAuthentication() {
    }

    public void setKBIRequestHandler(KBIRequestHandler handler) {
        this.handler = handler;
    }

    KBIRequestHandler getKBIRequestHandler() {
        return handler;
    }

    @Override
    public String getMethod() {
        return "keyboard-interactive";
    }
}
