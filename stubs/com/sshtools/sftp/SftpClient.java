// Replacement of the Maverick SSH library's SftpClient: hands on to Apache MINA SSHD's SFTP client.
package com.sshtools.sftp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.sshd.common.channel.exception.SshChannelOpenException;
import org.apache.sshd.sftp.client.SftpClient.Attributes;
import org.apache.sshd.sftp.client.SftpClient.CloseableHandle;
import org.apache.sshd.sftp.client.SftpClient.DirEntry;
import org.apache.sshd.sftp.client.SftpClientFactory;
import org.apache.sshd.sftp.common.SftpConstants;
import org.apache.sshd.sftp.common.SftpException;

import com.maverick.sftp.SftpFile;
import com.maverick.sftp.SftpStatusException;
import com.maverick.ssh.ChannelOpenException;
import com.maverick.ssh.SshException;
import com.maverick.ssh2.Ssh2Client;

/**
 * An SFTP channel on an authenticated connection, with a current directory against which relative
 * paths are resolved. Server error answers become {@link SftpStatusException}; other I/O failures
 * become {@link SshException} with reason {@link SshException#CONNECTION_LOST} and the IOException as cause.
 */
public class SftpClient {
    private final org.apache.sshd.sftp.client.SftpClient sftp;
    private String cwd;

    /** Opens the SFTP channel; the current directory starts as the server's default directory. */
    public SftpClient(Ssh2Client ssh) throws ChannelOpenException, SshException, SftpStatusException {
        try {
            sftp = SftpClientFactory.instance().createSftpClient(ssh.getSession());
        } catch (IOException e) {
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof SshChannelOpenException) {
                    throw new ChannelOpenException("The server refused the SFTP channel: " + t.getMessage(), e);
                }
            }
            throw status("Opening the SFTP channel", e);
        }
        try {
            cwd = sftp.canonicalPath(".");
        } catch (IOException e) {
            closeQuietly();
            throw status("Reading the SFTP home directory", e);
        }
    }

    /** Changes the current directory; the directory must exist. */
    public void cd(String path) throws SftpStatusException, SshException {
        String target = resolve(path);
        try {
            Attributes attributes = sftp.stat(target);
            if (!attributes.isDirectory()) {
                throw new SftpStatusException("Not a directory: " + target, SftpConstants.SSH_FX_NO_SUCH_FILE, null);
            }
            cwd = sftp.canonicalPath(target);
        } catch (IOException e) {
            throw status("cd " + target, e);
        }
    }

    public String pwd() {
        return cwd;
    }

    /** @return the entries of the directory, as the server lists them (including "." and ".." if sent) */
    public SftpFile[] ls(String path) throws SftpStatusException, SshException {
        String target = resolve(path);
        List<SftpFile> files = new ArrayList<>();
        try (CloseableHandle dir = sftp.openDir(target)) {
            for (List<DirEntry> entries = sftp.readDir(dir); entries != null; entries = sftp.readDir(dir)) {
                for (DirEntry entry : entries) {
                    files.add(new SftpFile(entry.getFilename()));
                }
            }
        } catch (IOException e) {
            throw status("ls " + target, e);
        }
        return files.toArray(new SftpFile[0]);
    }

    public InputStream getInputStream(String path) throws SftpStatusException, SshException {
        String target = resolve(path);
        try {
            return sftp.read(target);
        } catch (IOException e) {
            throw status("get " + target, e);
        }
    }

    /** Opens the file for writing; it is created or truncated. */
    public OutputStream getOutputStream(String path) throws SftpStatusException, SshException {
        String target = resolve(path);
        try {
            return sftp.write(target);
        } catch (IOException e) {
            throw status("put " + target, e);
        }
    }

    /** Removes a file, or an empty directory. */
    public void rm(String path) throws SftpStatusException, SshException {
        String target = resolve(path);
        try {
            if (sftp.lstat(target).isDirectory()) {
                sftp.rmdir(target);
            } else {
                sftp.remove(target);
            }
        } catch (IOException e) {
            throw status("rm " + target, e);
        }
    }

    public void rename(String from, String to) throws SftpStatusException, SshException {
        String source = resolve(from);
        String target = resolve(to);
        try {
            sftp.rename(source, target);
        } catch (IOException e) {
            throw status("rename " + source + " " + target, e);
        }
    }

    public void mkdir(String path) throws SftpStatusException, SshException {
        String target = resolve(path);
        try {
            sftp.mkdir(target);
        } catch (IOException e) {
            throw status("mkdir " + target, e);
        }
    }

    /** @return the attributes the server reports for the path */
    public Attributes stat(String path) throws SftpStatusException, SshException {
        String target = resolve(path);
        try {
            return sftp.stat(target);
        } catch (IOException e) {
            throw status("stat " + target, e);
        }
    }

    public boolean isClosed() {
        return !sftp.isOpen();
    }

    /** Closes the SFTP channel (the SSH connection stays open). */
    public void quit() throws SshException {
        try {
            sftp.close();
        } catch (IOException e) {
            throw new SshException("Closing the SFTP channel failed: " + e.getMessage(), SshException.CONNECTION_LOST, e);
        }
    }

    private String resolve(String path) {
        if (path == null || path.isEmpty()) {
            return cwd;
        }
        if (path.startsWith("/")) {
            return path;
        }
        return cwd.endsWith("/") ? cwd + path : cwd + "/" + path;
    }

    private void closeQuietly() {
        try {
            sftp.close();
        } catch (IOException e) {
            // ignored
        }
    }

    /** @return the server's status answer as SftpStatusException; throws SshException for other failures */
    private static SftpStatusException status(String what, IOException e) throws SshException {
        if (e instanceof SftpException) {
            return new SftpStatusException(what + ": " + e.getMessage(), ((SftpException) e).getStatus(), e);
        }
        throw new SshException(what + " failed: " + e.getMessage(), SshException.CONNECTION_LOST, e);
    }
}
