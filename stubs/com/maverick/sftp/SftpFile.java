// Replacement of the Maverick SSH library's SftpFile: a directory entry read by Apache MINA SSHD's SFTP client.
package com.maverick.sftp;

/** One entry of a directory listing. */
public class SftpFile {
    private final String filename;

    public SftpFile(String filename) {
        this.filename = filename;
    }

    /** @return the entry's name as sent by the server (no directory part) */
    public String getFilename() {
        return filename;
    }
}
