/*
 * Wraps one Apache Commons Net FTPClient for an FtpSession. It turns false or null replies and
 * IOExceptions into TechnicalExceptions and logs the protocol traffic. The constructor registers
 * the instance as a protocol listener, so each command and reply is written to execLogger. On a
 * rejected reply an operation calls handleError, which records lastError with the server's reply
 * text and throws; an IOException is rethrown directly. Both paths clear isValid, which
 * wasNetworkError and checkConnection then report. Nothing here sets isValid back to true, so once
 * cleared the connection stays unusable.
 */
package emds.epi.impl.adapter.ftp;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.util.LocalizedStringRepository;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;

/**
 * Provides a wrapper for an FTPClient that handles the return codes and exceptions.
 * 
 */
public
class FtpConnection implements Connection, ProtocolCommandListener {
    
    /**
     * Static, so every connection logs to the same logger.
     */
    public static Logger execLogger = Logger.getLogger("emds.runtime.ftp");

    private final FtpSession session;
    private final FTPClient client;
    private String lastError;
    private Level level = Level.INFO;
    /**
     * Used only by toString, to tell apart connections of the same session, as in "<session>/2".
     */
    private int connIdx;
    /**
     * Starts true and is only ever set to false, by handleError and the IOException paths.
     */
    private boolean isValid = true;

    public FtpConnection(FtpSession session, FTPClient client, int cidx) {
        super();
        this.session = session;
        this.client = client;
        this.connIdx = cidx;
        // Registering here, before connect, means the login exchange is logged too.
        this.client.addProtocolCommandListener(this);
    }
    
    @Override
    public String toString() {
        return session.toString() + '/' + connIdx;
    }

    @Override
    public void protocolCommandSent(ProtocolCommandEvent event) {
        final String PASS = "PASS";
        // For the password command only the word "PASS" is logged, so the command's argument is
        // not written to the log.
        String msg = PASS.equals(event.getCommand()) ? PASS : event.getMessage();
        execLogger.log(level, msg);
    }
    
    @Override
    public void protocolReplyReceived(ProtocolCommandEvent event) {
        execLogger.log(level, event.getMessage());
    }
    
    @Override
    public FtpSession getSession() {
        return session;
    }

    /**
     * changes the state from disconnected to connected
     * @throws EpiBaseException 
     * @see disconnect
     */
    public void connect() throws EpiBaseException {
        // Does nothing if the client is already connected. If FtpSession.connect returns false,
        // handleError throws before the file type is set. Otherwise every new connection is
        // switched to binary mode.
        if (!client.isConnected()) {
            FtpSession ftpSession = getSession();
            try {
                if (!ftpSession.connect(client)) {
                    handleError(LocalizedStringRepository.get("exception.connect_to_ftp_server_failed"));
                }
                client.setFileType(FTP.BINARY_FILE_TYPE);
            }
            catch (IOException e) {
                isValid = false;
                throw new TechnicalException(LocalizedStringRepository.get("exception.connect_to_ftp_server_failed"), e, true);
            }
        }
    }

    @Override
    public void changeDirectory(String directorypath)
            throws EpiBaseException {
        try {
            if (!client.changeWorkingDirectory(directorypath)) {
                handleError(LocalizedStringRepository.get("exception.could_not_change_remote_directory_to_{0}", new Object[]{directorypath}));
            }
        } catch (IOException e) {
            isValid = false;
            throw new TechnicalException(LocalizedStringRepository.get("exception.could_not_change_remote_directory_to_{0}", new Object[]{directorypath}), e, true);
        }
    }

    /**
     * checks if a connection is open and valid, if it is open but invalid, 
     * the connection is closed and false is returned.
     * @return true if the connection is open and valid, false if connection not alive
     */
    @Override
    public boolean checkConnection() {
        // Three cases. Open but marked invalid: it disconnects and returns false. Not connected:
        // it marks the connection invalid and returns false. Open and valid: the result of a NOOP
        // round trip. An IOException thrown by disconnect in the first case is caught below, and
        // nothing is logged because isValid is already false.
        try {
            if (client.isConnected()) {
                if (!isValid) {
                    disconnect();
                    return false;
                }
            } else {
                isValid = false;
                return false;
            }
            return client.sendNoOp();
        } catch (FTPConnectionClosedException cce) {
            if (isValid) {
                execLogger.config(cce.getMessage());
            }
            isValid = false;
            return false;

        } catch (IOException ioe) {
            if (isValid) {
                execLogger.log(Level.WARNING, "connection error: " + ioe.getMessage(), ioe);
            }
            isValid = false;
            return false;
        }
    }
    
    @Override
    public boolean wasNetworkError() {
        // True after any failure, including a server rejection handled by handleError, not only
        // after network errors.
        return !isValid;
    }

    /**
     * after this operation, the session can be reinitialized by connect
     * @throws IOException 
     * @see connect
     */
    public void disconnect() throws IOException {
        // Logout is sent while the control connection is still open. If it throws, the socket is
        // still closed.
        try {
            // Logout is sent while the control connection is still open; the finally block closes
            // the socket even if logout throws.
            client.logout();
        } finally {
            client.disconnect();
        }
    }
    
    /**
     * Always throws, so when it runs the caller's following return is never reached. lastError
     * becomes "<msg>: <server reply string>". The IOException paths do not set lastError.
     */
    private void handleError(String msg) throws TechnicalException {
        isValid = false;
        String replyString = client.getReplyString();
        lastError = String.format("%s: %s", msg, replyString);
        throw new TechnicalException(lastError, true);
    }
    
    @Override
    public String getLastError() {
        return lastError;
    }
    
    @Override
    public void resetError() {
        lastError = null;
    }
    
    @Override
    public String[] listNames(String dirpath)
        throws EpiBaseException {
        try {
            // The client returns null when the listing fails; that case goes through handleError.
            // An empty directory gives an array, so it is not treated as an error.
            String[] filenames= client.listNames(dirpath);
            if (filenames == null)
                handleError(LocalizedStringRepository.get("exception.could_not_obtain_filenames_from_ftp_server"));
            return filenames;
        } catch (IOException ioe) {
            isValid = false;
            throw new TechnicalException(LocalizedStringRepository.get("exception.could_not_obtain_filenames_from_ftp_server"), ioe, true);
        }
    }
    
    @Override
    public String[] listNames()
        throws EpiBaseException {
        // Passes a null path to the client.
        return listNames(null);
    }


    @Override
    public OutputStream put(String remoteFilename) throws EpiBaseException {
        try {
            // Returns an open data stream. Commons Net requires the caller to close it and then
            // call completePendingCommand to finish the transfer; the same holds for append and
            // get.
            OutputStream result = client.storeFileStream(remoteFilename);
            if (result == null)
                handleError(LocalizedStringRepository.get("exception.could_not_write_data_to_ftp_server"));
            return result;
        } catch (IOException ioe) {
            isValid = false;
            throw new TechnicalException(LocalizedStringRepository.get("exception.could_not_write_data_to_ftp_server"), ioe, true);
        }
    }

    @Override
    public OutputStream append(String remoteFilename) throws EpiBaseException {
        try {
            OutputStream result = client.appendFileStream(remoteFilename);
            if (result == null)
                handleError(LocalizedStringRepository.get("exception.could_not_append_data_to_ftp_remote_file"));
            return result;
        } catch (IOException ioe) {
            isValid = false;
            throw new TechnicalException(LocalizedStringRepository.get("exception.could_not_append_data_to_ftp_remote_file"), ioe, true);
        }
    }

    @Override
    public InputStream get(String remoteFilename) throws EpiBaseException {
        try {
            InputStream result = client.retrieveFileStream(remoteFilename);
            if (result == null)
                handleError(LocalizedStringRepository.get("exception.could_not_read_data_from_ftp_server"));
            return result;
        } catch (IOException ioe) {
            isValid = false;
            throw new TechnicalException(LocalizedStringRepository.get("exception.could_not_read_data_from_ftp_server"), ioe, true);
        }
    }

    @Override
    public void completePendingCommand() throws EpiBaseException {
        try {
            // Reads the final reply of the transfer started by put, append or get; a negative
            // reply becomes a TechnicalException.
            if (!client.completePendingCommand())
                handleError(LocalizedStringRepository.get("exception.could_not_complete_data_transfer"));
        } catch (IOException ioe) {
            isValid = false;
            throw new TechnicalException(LocalizedStringRepository.get("exception.could_not_complete_data_transfer"), ioe, true);
        }
    }

    @Override
    public void rename(String from, String to) throws EpiBaseException {
        try {
            if (!client.rename(from, to))
                handleError(LocalizedStringRepository.get("exception.could_not_rename_file_on_ftp_server"));
        } catch (IOException ioe) {
            isValid = false;
            throw new TechnicalException(LocalizedStringRepository.get("exception.could_not_rename_file_on_ftp_server"), ioe, true);
        }
    }

    @Override
    public void remove(String path) throws EpiBaseException {
        try {
            if (!client.deleteFile(path))
                handleError(LocalizedStringRepository.get("exception.could_not_remove_file_from_ftp_server"));
        } catch (IOException ioe) {
            isValid = false;
            throw new TechnicalException(LocalizedStringRepository.get("exception.could_not_remove_file_from_ftp_server"), ioe, true);
        }
    }

    /**
     * Creates parent directories first, from the top down. "a/b/c" recurses to "a/b", then "a",
     * which has no slash, and then creates "a", "a/b" and "a/b/c" in that order. With a leading
     * slash, as in "/x", the slash index is 0, so there is no recursion. makeDirectory's result is
     * not checked, so only an IOException fails the call.
     */
    @Override
    public void ensureDirectoryExists(String directoryPath)
            throws EpiBaseException {
        int slashIndex = directoryPath.lastIndexOf('/');
        if (slashIndex > 0) {
            String parentPath = directoryPath.substring(0, slashIndex);
            ensureDirectoryExists(parentPath);
        }
        try {
            client.makeDirectory(directoryPath);
        } catch (IOException ioe) {
            isValid = false;
            throw new TechnicalException("failed to create directory on ftp server", ioe, true);
        }
    }
    
    @Override
    public void mkdir(String path) throws EpiBaseException {
        try {
            // Unlike ensureDirectoryExists, a false result from makeDirectory is reported as an
            // error here.
            if (!client.makeDirectory(path))
                handleError(LocalizedStringRepository.get("exception.could_not_create_directory_on_ftp_server"));
        } catch (IOException ioe) {
            isValid = false;
            throw new TechnicalException(LocalizedStringRepository.get("exception.could_not_create_directory_on_ftp_server"), ioe, true);
        }
    }
    
    @Override
    public void rmdir(String path) throws EpiBaseException {
        try {
            if (!client.removeDirectory(path))
                handleError(LocalizedStringRepository.get("exception.could_not_delete_directory_on_ftp_server"));
        } catch (IOException ioe) {
            isValid = false;
            throw new TechnicalException(LocalizedStringRepository.get("exception.could_not_delete_directory_on_ftp_server"), ioe, true);
        }
    }

}
