// Replacement of the Maverick SSH library's SshTransport: an open byte stream over which Apache MINA SSHD's client talks SSH.
package com.maverick.ssh;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An already connected byte stream to an SSH server. The stream methods match those of
 * {@link java.net.Socket}, so a socket subclass implements them for free.
 */
public interface SshTransport {
    /** @return the name of the SSH server at the far end (not of a proxy in between) */
    String getHost();

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    void close() throws IOException;
}
