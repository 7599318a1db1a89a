// Replacement of the Maverick SSH library's ChannelOpenException: reports a channel refused by the server to Apache MINA SSHD's client.
package com.maverick.ssh;

/** The server refused to open a channel. */
public class ChannelOpenException extends Exception {
    private static final long serialVersionUID = 1L;

    public ChannelOpenException(String message, Throwable cause) {
        super(message, cause);
    }
}
