/*
 * Wraps one SFTP client of a J2SSH session as a Connection. Each file operation delegates to the
 * SftpClient and sends both SFTP status and SSH exceptions to handleException, which records
 * lastError, marks the connection invalid for channel-level SSH failures and rethrows as
 * TechnicalException. checkConnection and wasNetworkError read that flag, so callers can tell a
 * broken channel from a failed command.
 */
package emds.epi.impl.adapter.ftp;

import com.maverick.sftp.SftpFile;
import com.maverick.sftp.SftpStatusException;
import com.maverick.ssh.SshException;
import com.sshtools.sftp.SftpClient;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.util.LocalizedStringRepository;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

/**
 * An SFTP connection of a J2SSH session
 * 
 */
public class J2sshConnection implements Connection
{
	protected static Logger execLogger = Logger.getLogger("emds.runtime.ftp");
	
	private J2sshSession session;
	private SftpClient channelSftp;
	private String lastError;
	/**
	 * Starts true and is only ever cleared by handleException; resetError clears the message but
	 * never revalidates the connection.
	 */
	private boolean isValid = true;
	
	public J2sshConnection(J2sshSession session, SftpClient channelSftp) {
		this.session = session;
		this.channelSftp = channelSftp;
	}

	public J2sshSession getSession() { return session; }

	
	/**
	 * Always throws, so the "return null" lines after its calls are never reached and exist only
	 * to satisfy the compiler.
	 */
	private void handleException(String methodname, Exception e) throws TechnicalException {
		String message = methodname + " failed";
		this.lastError = message + ": " + e.getMessage();

		// mark the connection invalid on network/channel level errors
		if (e instanceof SshException)
		{
			SshException sshe = (SshException) e;
			int reason = sshe.getReason();
			// Only these reason codes, or an SSH error caused by an IOException, invalidate the
			// connection; any other SSH reason or an SFTP status error leaves it usable.
			if (reason == 5
					|| reason == SshException.CONNECTION_LOST
					|| reason == 6
					|| reason == 12
					|| reason == 19
					|| reason == 21
					|| sshe.getCause() instanceof IOException) {
				this.isValid = false;
			}
		}
		throw new TechnicalException(message, e, true);
	}
	
	public void changeDirectory(String directorypath) throws EpiBaseException {
		try {
			this.channelSftp.cd(directorypath);
		}
		catch (SftpStatusException e) {
			handleException("changeDirectory", e);
		}
		catch (SshException e) {
			handleException("changeDirectory", e);
		}
	}
	
	public boolean checkConnection() {
		return !this.channelSftp.isClosed() && this.isValid;
	}
	
	@Override
	public boolean wasNetworkError() {
		return !this.isValid;
	}
	
	/**
	 * SFTP streams need no completion step, so this does nothing.
	 */
	@Override
	public void completePendingCommand() throws EpiBaseException
	{
	}

	/**
	 * Normal disconnect.
	 * @throws SshException
	 */
	public void disconnect() throws SshException {
        // Unlike the other operations, the SshException is thrown directly rather than wrapped.
        this.channelSftp.quit();
	}

   public InputStream get(String filename) throws EpiBaseException {

		try {
			return this.channelSftp.getInputStream(filename);
		} 
		catch (SftpStatusException e) {
			handleException("get", e);
			return null;
		} 
		catch (SshException e) {
			handleException("get", e);
			return null;
		}
   }

	public String getLastError() {
		return this.lastError;
	}

	public String[] listNames(String dirpath) throws EpiBaseException {
		try {
			// Names are copied in the order ls returns them, with no filtering.
			SftpFile[] files = this.channelSftp.ls(dirpath);
			String[] result = new String[files.length];
			int idx = 0;
           for (SftpFile file : files) 
           {
        	   result[idx++] = file.getFilename();
           }
			return result; 
		} 
		catch (SftpStatusException e) {
			handleException("listNames", e);
			return null;
		} 
		catch (SshException e) {
			handleException("listNames", e);
			return null;
		}
	}
	
	  public String[] listNames() throws EpiBaseException {
	  	// Lists the current remote working directory.
	  	return listNames(this.channelSftp.pwd());
	  }
	
   public OutputStream put(String filename) throws EpiBaseException {
		try {
			return this.channelSftp.getOutputStream(filename);
		} 
		catch (SftpStatusException e) {
			handleException("put", e);
		} 
		catch (SshException e) {
			handleException("put", e);
		}
		return null;
	}
	
   public OutputStream append(String filename) throws EpiBaseException {
       // Append is never supported over SFTP; every call throws.
       throw new ConfigurationException(
    		   LocalizedStringRepository.get("exception.sftp_doesn't_support_append"));
   }
   
 	public void remove(String path) throws EpiBaseException {
		try {
			this.channelSftp.rm(path);
		} catch (SftpStatusException e) {
			handleException("remove", e);
		} catch (SshException e) {
			handleException("remove", e);
		}
	}

	public void rename(String from, String to) throws EpiBaseException {
		try {
			this.channelSftp.rename(from, to);
		} catch (SftpStatusException e) {
			handleException("rename", e);
		} catch (SshException e) {
			handleException("rename", e);
		}
	}
		
	public void resetError()
	{
		this.lastError = null;
	}
	
	/**
	 * Parents are created first by recursion, e.g. "/a/b/c" ensures "/a" then "/a/b" then
	 * "/a/b/c"; slash index 0 stops at "/a", and a relative "x/y" stops at "x".
	 */
	public void ensureDirectoryExists(String directoryPath) throws EpiBaseException {
		int slashIndex = directoryPath.lastIndexOf('/');
		if (slashIndex > 0) {
			String parentPath = directoryPath.substring(0, slashIndex);
			ensureDirectoryExists(parentPath);
		}
		try {
			try {
				// Any SFTP status error from stat is taken to mean the directory is absent; a
				// failing mkdir falls through to the outer handlers.
				this.channelSftp.stat(directoryPath);
			} catch (SftpStatusException e) {
				this.channelSftp.mkdir(directoryPath);
			}
		} catch (SftpStatusException e) {
			handleException("ensureDirectoryExists", e);
		} catch (SshException e) {
			handleException("ensureDirectoryExists", e);
		}
	}

	public void mkdir(String path) throws EpiBaseException {
		try {
			this.channelSftp.mkdir(path);
		} catch (SftpStatusException e) {
			handleException("mkdir", e);
		} catch (SshException e) {
			handleException("mkdir", e);
		}
	}

	public void rmdir(String path) throws EpiBaseException {
		try {
			this.channelSftp.rm(path);
		} catch (SftpStatusException e) {
			handleException("rmdir", e);
		} catch (SshException e) {
			handleException("rmdir", e);
		}
	}
}
