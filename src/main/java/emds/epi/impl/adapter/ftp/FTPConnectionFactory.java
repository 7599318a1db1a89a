package emds.epi.impl.adapter.ftp;

import com.maverick.ssh.LicenseManager;
import com.maverick.ssh.SshConnector;
import com.maverick.ssh.SshException;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.landscape.LandscapeCleanup;
import emds.epi.decl.server.landscape.entries.FtpServer;
import emds.epi.impl.landscapedirectory.BaseConnectionFactory;
import emds.util.LocalizedStringRepository;
import emds.util.StreamHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The FTPConnectionFactory creates and holds the FTP connections to a well
 * configured FTP server.
 * 
 */
public class FTPConnectionFactory extends BaseConnectionFactory implements LandscapeCleanup {
	/**
	 * the logger that is used to log execution messages.
	 */
	public static Logger execLogger = Logger.getLogger("emds.runtime.ftp"); //$NON-NLS-1$

	/**
	 * the connector that is created once for all FTPConnectionFactory
	 * instances.
	 * 
	 */
	private static SshConnector connector;

	/**
	 * how often getConnection opens a connection before it gives up on a server that drops them.
	 */
	private static final int MAX_ATTEMPTS = 10;

	/**
	 * the open sessions of the connection factory.
	 * 
	 */
	private Map<NamedReference<Credential>, UserSession> userSessions;

	/**
	 * Creates a session factory for a given runtime entry.
	 * 
	 * @param environmentEntry
	 *            the configuration data for the FTP connections that were
	 *            created by this Factory instance.
	 * @throws EpiBaseException
	 *             if the runtime configuration entry has illegal values or
	 *             cannot install the Maverick SSH connector.
	 */
	public FTPConnectionFactory(EnvironmentEntry environmentEntry) throws EpiBaseException {
		super(environmentEntry);
		setSupportsDynamicOverwrite(false);
		userSessions = new HashMap<>();
		// The connector is static and shared by all factories. Only the first factory with
		// protocol SFTP creates it; factories for other protocols leave it null.
		if (connector == null) {
			// load the license for the Maverick SSH connector and initialize it once
			FtpServer serverEntry = getEntry();
			String protocolName = serverEntry.getProtocol();
			if (protocolName.equals("SFTP")) { //$NON-NLS-1$
				try {
					// The license is read from the class path. A read failure becomes a
					// ConfigurationException.
					InputStream in = getClass().getClassLoader()
							.getResourceAsStream("config/maverick.license"); //$NON-NLS-1$
					String license = StreamHelper.readTextContent(in);
					LicenseManager.addLicense(license);
					connector = SshConnector.createInstance();
				} catch (IOException e) {
					throw new ConfigurationException(LocalizedStringRepository.get("exception.could_not_load_maverick_license"), e); //$NON-NLS-1$
				} catch (SshException e) {
					throw new ConfigurationException(LocalizedStringRepository.get("exception.could_not_install_maverick_license"), e); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * @return the instance of a typed Landscape Entry
	 */
	public FtpServer getEntry() {
		return (FtpServer) environmentEntry;
	}

	/**
	 * Create a new instance of an Ftp session using the configuration
	 * parameters of this session factory.
	 * 
	 * @param userRef
	 *            the reference to the user credentials that were used to
	 *            connect to the server.
	 * @return the created FTP session associated with the credential object
	 *         <code>userRef</code>
	 * @throws EpiBaseException
	 *             if the session could not be created using the stores
	 *             parameters.
	 */
	private UserSession newSession(NamedReference<Credential> userRef) throws EpiBaseException {
		FtpServer serverEntry = getEntry();
		String protocolName = serverEntry.getProtocol();
		UserSession session = null;
		// The protocol name is compared case-sensitively. Any value other than SFTP or FTPS gets a
		// plain FtpSession.
		if (protocolName.equals("SFTP")) {
			session = new J2sshSession(connector, serverEntry, userRef);
		} else if (protocolName.equals("FTPS")) {
			String securityProtocol = serverEntry.getSecurityProtocol();
			boolean isImplicit = serverEntry.isImplicitSecurityMode();
			session = new FtpSession(serverEntry, userRef, securityProtocol, isImplicit);
		} else {
			session = new FtpSession(serverEntry, userRef);
		}
		// The session connects before it is registered, so a failed connect leaves no map entry.
		session.connect();
		// This replaces any earlier session for the same credential reference.
		userSessions.put(userRef, session);
		return session;
	}

	/**
	 * create a new FTP connection using the configuration parameters of this
	 * session factory.
	 * 
	 * @param userRef
	 *            the reference to the user credentials that were used to
	 *            connect to the server.
	 * @return the created FTP connection.
	 * @throws EpiBaseException
	 *             if the connection could not be created using the stores
	 *             parameters.
	 */
	public synchronized Connection getConnection(NamedReference<Credential> userRef)
			throws EpiBaseException {
		FtpServer serverEntry = getEntry();
		// There is one session per credential reference, and every connection is opened from it.
		UserSession session = userSessions.get(userRef);
		if (session == null) {
			session = newSession(userRef);
		} else if (!session.isConnected()) {
			execLogger.warning("session was disconnected");
			userSessions.remove(userRef);
			session = newSession(userRef);
		}
		Connection resultConn = session.openConnection();
		try {
			// Repeats until a connection passes checkConnection, at most MAX_ATTEMPTS times. Each
			// failed one is first released to its session, and the session is replaced if it has
			// dropped.
			int attempts = 0;
			while (!resultConn.checkConnection()) {
				execLogger.warning("connection was disconnected");
				release(resultConn);
				if (++attempts >= MAX_ATTEMPTS) {
					throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_open_connection"), true); //$NON-NLS-1$
				}
				if (!session.isConnected()) {
					execLogger.warning("session was disconnected");
					userSessions.remove(userRef);
					session = newSession(userRef);
					userSessions.put(userRef, session);
				}
				resultConn = session.openConnection();
			}
			String rootDir = serverEntry.getInitialDirectory();
			// An empty initial directory or "." means the connection stays in the login directory.
			boolean changeDir = rootDir.length() > 0 && !rootDir.equals("."); //$NON-NLS-1$
			if (changeDir) {
				try {
					resultConn.changeDirectory(rootDir);
				} catch (EpiBaseException ebe) {
					// The connection is released before rethrowing, so it does not stay checked
					// out of its session.
					if (resultConn != null) {
						release(resultConn);
					}
					throw ebe;
				}
			}

			return resultConn;
		} catch (RuntimeException e) {
			if (resultConn != null) {
				release(resultConn);
			}
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_open_connection"), e, true); //$NON-NLS-1$
		}
	}

	/**
	 * release the specified connection.
	 * 
	 * @param connection
	 *            the connections to release.
	 */
	public synchronized void release(Connection connection) {
		// The connection goes back to the session it was opened from.
		UserSession session = connection.getSession();
		session.releaseConnection(connection);
	}

	/**
	 * release all used connections.
	 */
	public synchronized void releaseAll() {
		// All sessions are released and forgotten, so the next getConnection creates new sessions.
		for (UserSession session : userSessions.values()) {
			session.releaseAll();
		}
		userSessions.clear();
	}

	/**
	 * check the configuration parameters of this session factory when it gets
	 * created.
	 * 
	 * @throws EpiBaseException
	 *             if the connection could not be created using the stores
	 *             parameters.
	 */
	public void testEntry() throws EpiBaseException {
		FtpServer serverEntry = getEntry();
		String protocol = serverEntry.getProtocol();
		// For SFTP only TCP reachability of host and port is checked, without login. Other
		// protocols use FtpSession.testConnection.
		if ("SFTP".equals(protocol)) { // check if the host is reachable
			String hostname = serverEntry.getHost();
			int port = serverEntry.getPort();
			try {
				Socket socket = new Socket(hostname, port);
				socket.setTcpNoDelay(true);
				socket.close();
			} catch (Exception e) {
				throw new TechnicalException(LocalizedStringRepository.get("exception.host_not_reachable"), e, true); //$NON-NLS-1$
			}
		} else {
			FtpSession.testConnection(serverEntry);
		}
	}

	/**
	 * performs a test of the ftp server connection and login credentials.
	 * 
	 * @see emds.epi.impl.landscapedirectory.BaseConnectionFactory#testEntry(emds.epi.decl.modell.NamedReference)
	 */
	public void testEntry(NamedReference<Credential> credentials) throws EpiBaseException {
		try {
			// This opens a full connection, including session creation and the initial directory
			// change, then releases it at once. Any failure is reported as host not reachable.
			Connection con = getConnection(credentials);
			release(con);
		} catch (Exception e) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.host_not_reachable"), e, true); //$NON-NLS-1$
		}
	}
}
