package emds.epi.impl.adapter.ftp;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Interface for a FTP connection used to communicate with a foreign FTP
 * server. The interface of a Connection provides a set of methods that are
 * common for instances of {@link FtpConnection} and {@link J2sshConnection}.
 * 
 */
public interface Connection {
	/**
	 * Get the session associated with this connection.
	 * 
	 * @return the session for the connection
	 */
	public UserSession getSession();

	/**
	 * Checks the connection to the FTP server.
	 * 
	 * @return true if the connection is active and accepts commands, false
	 *         otherwise.
	 */
	public boolean checkConnection();

	/**
	 * Checks if a network error occured since the connection was opened.
	 * 
	 * @return true if a network error occured, false otherwise.
	 */
	public boolean wasNetworkError();

	/**
	 * Returns the last error message issued, if any.
	 * 
	 * @return the last error message issued
	 */
	public String getLastError();

	/**
	 * Reset the error message for the last command.
	 */
	public void resetError();

	/**
	 * Change the current directory of the FTP server to the given one.
	 * 
	 * @param directory
	 *            the new current directory as a absolute or relative path.
	 * @throws EpiBaseException
	 *             if the directory does not exist or is not accessible.
	 */
	public void changeDirectory(String directory)
			throws EpiBaseException;

	/**
	 * Check if a directory on the FTP server exists and create it if not.
	 * 
	 * @param directory
	 *            the name of the directory to check/create
	 * @throws EpiBaseException
	 *             if the directory does not exist or is not accessible.
	 */
	public void ensureDirectoryExists(String directory)
			throws EpiBaseException;

	/**
	 * Stores a file on the FTP server and opens a stream for writing content
	 * that should be stored in this file on the FTP server.
	 * 
	 * @param remoteFilename
	 *            the name of the file on the FTP server
	 * @return the output stream for writing content to the file, or null if
	 *         opening the stream failed.
	 * @throws EpiBaseException
	 *             if the file could not be stored on the FTP server.
	 */
	public OutputStream put(String remoteFilename)
			throws EpiBaseException;

	/**
	 * Appends to a file on the FTP server and opens a stream for writing
	 * additional content that should be appended to this file on the FTP
	 * server.
	 * 
	 * @param filenameWithCommand
	 *            the name of the file on the FTP server
	 * @return the output stream for writing content to the file, or null if
	 *         opening the stream failed.
	 * @throws EpiBaseException
	 *             if the file could not be stored on the FTP server.
	 */
	public OutputStream append(String filenameWithCommand)
			throws EpiBaseException;

	/**
	 * Read a file from the FTP server and opens a stream for reading the
	 * content of this file.
	 * 
	 * @param remoteFilename
	 *            the name of the file on the FTP server
	 * @return the stream for reading the content of the file, or null if
	 *         opening the stream failed.
	 * @throws EpiBaseException
	 *             if the file could not be read from the FTP server.
	 */
	public InputStream get(String remoteFilename)
			throws EpiBaseException;

	/**
	 * Complete a command in the background. This procedure has to be used if
	 * the connection is shared and the current session has several simultaneous
	 * connections. In his case a pending command has to be completed before
	 * starting another command.
	 * 
	 * @throws EpiBaseException
	 *             if the pending command could not be finished.
	 */
	public void completePendingCommand()
			throws EpiBaseException;

	/**
	 * Rename a file or directory on the FTP server.
	 * 
	 * @param oldFilename
	 *            the path to the file or directory that should be changed
	 * @param newFilename
	 *            the new path of the file or directory
	 * @throws EpiBaseException
	 *             if the given file or directory were not found.
	 */
	public void rename(String oldFilename, String newFilename)
			throws EpiBaseException;

	/**
	 * Gets the names of the files in a given directory of the remote ftp
	 * server.
	 * 
	 * @param dirname
	 *            the name of the directoy in which the files are searched.
	 * @return the array of filenames contained in the remote ftp server
	 *         directory. These filenames are relative to the specified
	 *         directory prefix.
	 */
	public String[] listNames(String dirname)
			throws EpiBaseException;

	/**
	 * Gets the names of the files in the current directory of the remote ftp
	 * server.
	 * 
	 * @return the array of filenames contained in the remote ftp server.
	 *         directory. These filenames are relative to the specified
	 *         directory prefix.
	 */
	public String[] listNames()
			throws EpiBaseException;

	/**
	 * Delete a file on the FTP server.
	 * 
	 * @param filename
	 *            the path to the file that should be deleted.
	 * @throws EpiBaseException
	 *             if <code>filename</code> is not found.
	 */
	public void remove(String filename)
			throws EpiBaseException;

	/**
	 * Create a directory on the FTP server.
	 * 
	 * @param dirname
	 *            the path to the directory that should be created
	 * @throws EpiBaseException
	 *             if the directory could not be created.
	 */
	public void mkdir(String dirname)
			throws EpiBaseException;

	/**
	 * Remove a directory from the FTP server.
	 * 
	 * @param dirname
	 *            the path to the directory that should be removed
	 * @throws EpiBaseException
	 *             if the directory could not be removed.
	 */
	public void rmdir(String dirname)
			throws EpiBaseException;
}
