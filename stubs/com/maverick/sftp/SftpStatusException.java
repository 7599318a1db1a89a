// Replacement of the Maverick SSH library's SftpStatusException: carries a status answer of Apache MINA SSHD's SFTP client.
package com.maverick.sftp;

/** The SFTP server answered a request with an error status (e.g. no such file, permission denied). */
public class SftpStatusException extends Exception {
    private static final long serialVersionUID = 1L;

    public SftpStatusException(String message, int status, Throwable cause) {
        super(message + " (status " + status + ")", cause);
    }
}
