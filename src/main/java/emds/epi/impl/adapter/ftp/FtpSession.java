/*
 * Pools FTP or FTPS client connections to one configured server for one user credential. A
 * constructor fixes the protocol and, for FTPS, the security protocol and implicit mode; connect()
 * must then run once to look up the credential and password data that connect(FTPClient) reads for
 * every login. openConnection hands out a connection from the free list or builds a new client
 * with timeouts, wraps it in an FtpConnection and connects it, recording it in the used list.
 * releaseConnection moves a healthy connection back to the free list or closes it, and releaseAll
 * closes everything; the static testConnection only probes reachability.
 */
package emds.epi.impl.adapter.ftp;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.PasswordAuthentication;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.entries.FtpServer;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.impl.landscapedirectory.EnvironmentHelper;
import emds.util.LocalizedStringRepository;
import emds.util.ssl.SSLHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * Class provides access to an FTP-Server-Entry from the runtime environment.
 */
public class FtpSession implements UserSession
{
  /**
   * Same logger name as J2sshConnection, so FTP and SFTP runtime warnings share one logger.
   */
  protected static Logger execLogger = Logger.getLogger("emds.runtime.ftp");
  
  private final NamedReference<Credential> userRef;
  private final SecurityService securityService;
  private final String protocol;
  private final FtpServer serverEntry;
  /**
   * securityProtocol and isImplicit are set only by the FTPS constructor; for plain FTP they stay
   * null and false.
   */
  private String securityProtocol;
  private boolean isImplicit;
  /**
   * passwordData and ftpUser stay null until connect() succeeds; toString shows a user only after
   * that.
   */
  private PasswordAuthentication passwordData;
  private Credential ftpUser;

  /**
   * contains all <b>used</b> FTP-Connection-Objects
   */
  private ArrayList<FtpConnection> used = new ArrayList<FtpConnection>();
  /**
   * contains all <b>not</b> used FTP-Connection-Objects
   */
  private LinkedList<FtpConnection> free = new LinkedList<FtpConnection>();

  /**
   * Creates a new plain FTP session.
   * @param serverEntry
   * @param userRef
   */
  public FtpSession(FtpServer serverEntry, NamedReference<Credential> userRef) {
    // The protocol string is compared with "FTPS" in openConnection and connect(FTPClient) to pick
    // the secure client and steps.
    this.protocol = "FTP";
    this.securityService = (SecurityService) ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);

    this.serverEntry = serverEntry;
    this.userRef = userRef;
  }

  public FtpSession(FtpServer serverEntry, NamedReference<Credential> userRef,
  		                                              String securityProtocol, boolean isImplicit) {
  	this.protocol = "FTPS";
  	this.securityProtocol = securityProtocol;
  	this.isImplicit = isImplicit;
    this.securityService = (SecurityService) ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);

    this.serverEntry = serverEntry;
    this.userRef = userRef;
  }
  
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append(protocol).append("://");
    if (ftpUser != null)
      builder.append(ftpUser.getName()).append('@');
    builder.append(serverEntry.getHost());
    builder.append(':').append(serverEntry.getPort());
    String rootDir = serverEntry.getInitialDirectory();
    if (rootDir != null  &&  rootDir.length() > 0  &&  !rootDir.equals("."))
      builder.append('/').append(rootDir);
    return builder.toString();
  }
  
  /**
   * Meldet die Sitzung stets als verbunden.
   * 
   * @return immer <code>true</code>
   */
  public boolean isConnected() {
    return true;
  }

  public String getProtocolName() {
    return protocol;
  }

  /**
   * Needs no session or credentials: it builds a client of the entry's own protocol, applies the
   * same timeouts, connects and sends NOOP without logging in. Any exception is wrapped as a
   * host-not-reachable TechnicalException.
   */
  static void testConnection(FtpServer anEntry) throws EpiBaseException {
    try {
       // FTP config
        String protocol = anEntry.getProtocol();
        FTPClient ftpClient;
        // FTPS needs a secure client, otherwise plain FTP
        if ("FTPS".equals(protocol)) {
            String protocolName = anEntry.getSecurityProtocol();
            boolean isImplicit = anEntry.isImplicitSecurityMode();
            ftpClient = new FTPSClient(protocolName, isImplicit);
        }
        else {
            ftpClient = new FTPClient();
        }
        setTimeouts(ftpClient, anEntry);
      ftpClient.connect(anEntry.getHost(), anEntry.getPort());
      try {
        // NOOP makes the server answer a command, not just accept the socket; disconnect sits in
        // finally so the socket is closed even when NOOP throws.
        ftpClient.sendNoOp();
      } finally {
        ftpClient.disconnect();
      }
    }
    catch (Exception e) {
        throw new TechnicalException(LocalizedStringRepository.get("exception.host_not_reachable"), e, true);
    }
  }

  public NamedReference<Credential> getUserRef()
  {
    return this.userRef;
  }

  /**
   * @exception ConfigurationException
   *              if no password is configured for the user
   */
  public void connect() throws EpiBaseException {
    // Checks run in order: a missing reference and an unknown credential raise TechnicalException,
    // a credential without password data raises ConfigurationException.
    if (userRef == null)
        throw new TechnicalException(LocalizedStringRepository.get("exception.no_user_credential_for_ftp-login_selected"), false);
    this.ftpUser = securityService.lookupCredential(userRef);
    if (ftpUser == null)
        throw new TechnicalException(LocalizedStringRepository.get("exception.user_reference_{0}_not_found", new Object[]{userRef.toString()}), false);
    this.passwordData = (PasswordAuthentication) securityService.getAuthenticationData(AuthenticationType.PASSWORD, ftpUser.getNamedReference());
    if (passwordData == null)
        throw new ConfigurationException(LocalizedStringRepository.get("exception.no_password_configured"));
  }

  /**
   * Returns false when the greeting is not a positive completion or the login is refused. It reads
   * passwordData, so connect() must have succeeded first, or this throws NullPointerException.
   */
  boolean connect(FTPClient aClient) throws IOException {
    String hostname = serverEntry.getHost();
    int port = serverEntry.getPort();
    String username = passwordData.getUserName();
    String password = passwordData.getPassword();

    aClient.connect(hostname, port);

    int replyCode = aClient.getReplyCode();

    // A 2xx reply such as 220 passes; a 4xx or 5xx greeting such as 421 returns false before any
    // login attempt.
    if (!FTPReply.isPositiveCompletion(replyCode))
      return false;
    if (aClient.login(username, password))
    {
      // If performing secure protocol
      if (this.protocol.equals("FTPS"))
      {
        // activate secure data-TCP-channel
        FTPSClient sslClient = (FTPSClient) aClient;
        // The cast holds because openConnection builds an FTPSClient whenever protocol is "FTPS".
        // PBSZ must be sent before PROT, and both only after login.
        try {
        	// set protection buffer size to 0
          sslClient.execPBSZ(0L);
        	// activate encryption of data
          sslClient.execPROT("P");
        }
        catch(SSLException ssle) {
          // a refused protection command fails the login: data must not go unencrypted
           execLogger.warning(ssle.getMessage());
           throw ssle;
        }
      }

      // The data-connection mode is chosen after login and governs every later transfer on this
      // client.
      if (serverEntry.isActiveMode())
        aClient.enterLocalActiveMode();
      else
        aClient.enterLocalPassiveMode();

      return true;
    }
    return false;
  }

    private static void setTimeouts(FTPClient ftpClient, FtpServer anEntry) 
    {
        // Entry timeouts are in seconds, e.g. 30 becomes 30000 ms; zero or negative falls back to
        // the environment default for the named key.
        int connectTimeout = anEntry.getConnectTimeout() * 1000;
        // check whether anything was specified - otherwise use the configured default
        if (connectTimeout <= 0)
            connectTimeout = EnvironmentHelper.getDefaultTimeoutMillis("adapter.ftp.connect.timeout", "40,SECOND");
        int dataTimeout = anEntry.getDataTimeout() * 1000;
        if (dataTimeout <= 0)
            dataTimeout = EnvironmentHelper.getDefaultTimeoutMillis("adapter.ftp.data.timeout", "20,SECOND");
        int commandTimeout = anEntry.getCommandTimeout() * 1000;
        if (commandTimeout <= 0)
            commandTimeout = EnvironmentHelper.getDefaultTimeoutMillis("adapter.ftp.command.timeout", "20,SECOND");
        ftpClient.setConnectTimeout(connectTimeout);
        ftpClient.setDataTimeout(dataTimeout);
        // The command timeout becomes the library's default socket timeout, which is applied when
        // the socket opens, so these setters must run before connect.
        ftpClient.setDefaultTimeout(commandTimeout);
    }
    
  /**
   * Reserviere eine (FTP-) Verbindung: eine freie wird wiederverwendet,
   * sonst wird eine neue erzeugt und verbunden.
   * 
   * @throws EpiBaseException 
   */
  public Connection openConnection() throws EpiBaseException {

      FtpConnection result;

      // A free connection is reused as is; only an empty pool creates a new client.
      if (free.isEmpty()) 
      {  
    	  FTPClient ftpClient;
    	  if (!protocol.equals("FTPS"))
    	      ftpClient = new FTPClient();
    	  else {
    		  // In certificate mode the SSL context comes from the user's credential reference
    		  // with trust checking off, and the context supplies the protocol, so
    		  // securityProtocol is applied to the helper instead of the client.
    		  if (this.serverEntry.getAuthMode() == FtpServer.AuthenticationMode.FTP_CERTIFICATE) {
    			  try {
    				  SSLHelper sslHelper = new SSLHelper();
    				  sslHelper.setProtocol(this.securityProtocol);
    				  boolean autoCheckTrustFlag = false; // truststore is not used
    				  SSLContext ctx = sslHelper.createClientContext( this.userRef,
    						                   null,
    						  					  null,
    						  					  autoCheckTrustFlag);
    				  ftpClient = new FTPSClient(this.isImplicit, ctx);
				} catch (Exception e) {
					// Any failure building the SSL context is reported as a configuration problem,
					// not a network one.
					throw new ConfigurationException(e);
				}
    			  
    		  }
    		  else
      	          ftpClient = new FTPSClient(this.securityProtocol, this.isImplicit);
    	  }
    	  setTimeouts(ftpClient, serverEntry);
          // The count of used connections is taken before this one is added, so the first new
          // connection gets 0.
          result = new FtpConnection(this, ftpClient, used.size());
          // If connecting throws, the connection is never added to the used list.
          result.connect();
      }
      else 
      {
        result = free.remove();

      }
      used.add(result);
      return result;
  }

  /**
   * Releases an FTP connection of the specified server and optionally, disconnects the closed channel.
   * 
   * @param channel
   */
  public synchronized void releaseConnection(Connection channel) {
  		
    // Removing first means a connection that fails checkConnection leaves both lists and is
    // dropped without a disconnect call.
    used.remove(channel);
    
    FtpConnection ftpConnection = (FtpConnection)channel;
    
	if (ftpConnection.checkConnection()) {
		// With disconnect-after-use set, no connection returns to the pool, so every
		// openConnection builds a new one.
		if (this.serverEntry.isDisconnectAfterUse()) {
			try {
				ftpConnection.disconnect();
			} 
			catch (IOException e) {
				execLogger.log(Level.WARNING, "ftp disconnect failed", e);
			}
		} 
		else
			free.add(ftpConnection);
		}
    }

  /**
   * Schliesse alle aufgebauten Verbindungen.
   * 
   */
    public synchronized void releaseAll() 
    {
        // Disconnect errors are swallowed so one broken connection does not stop the others from
        // closing; both lists are cleared afterwards.
        for (FtpConnection acon : free) 
        {
            try 
            {
                acon.disconnect();
            } 
            catch (IOException ex) 
            {
                // ignore
            }
        }
        free.clear();

        for (FtpConnection acon : used) 
        {
            try 
            {
                acon.disconnect();
            } 
            catch (IOException ex) 
            {
                // ignore
            }
        }
        used.clear();
    }
}
