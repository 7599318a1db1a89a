// Replacement of the Maverick SSH library's SshException: reports failures of Apache MINA SSHD's client.
package com.maverick.ssh;

/** An SSH level failure, with a reason code telling its kind. */
public class SshException extends Exception {
    private static final long serialVersionUID = 1L;

    /** The connection failed or was lost (network or I/O error; the cause is the IOException). */
    public static final int CONNECTION_LOST = 1;
    /** An SSH protocol version that is not supported was asked for. */
    public static final int UNSUPPORTED_VERSION = 2;
    /** The server's host key was refused by the HostKeyVerification. */
    public static final int HOST_KEY_REJECTED = 4;
    /** A licence was refused. */
    public static final int LICENSE_REFUSED = 7;
    /** The HTTP proxy refused the tunnel. */
    public static final int PROXY_REFUSED = 9;
    /** The call was interrupted. */
    public static final int INTERRUPTED = 10;

    private final int reason;

    public SshException(String message, int reason) {
        super(message);
        this.reason = reason;
    }

    public SshException(String message, int reason, Throwable cause) {
        super(message, cause);
        this.reason = reason;
    }

    /** @return one of the reason constants of this class */
    public int getReason() {
        return reason;
    }
}
