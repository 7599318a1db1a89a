// Replacement of the Maverick SSH library's SftpStatusException: carries a status answer of Apache MINA SSHD's SFTP client.
package com.maverick.sftp;

/** The SFTP server answered a request with an error status (e.g. no such file, permission denied). */
public class SftpStatusException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int status;

    public SftpStatusException(String message, int status, Throwable cause) {
        super(message, cause);
        this.status = status;
    }

    /** @return the SFTP status code sent by the server (SSH_FX_*) */
    public int getStatus() {
        return status;
    }
}
