/*
 * Manages one SFTP login for a server entry and credential reference. It builds an SSH2 client,
 * authenticates it by password, keyboard-interactive or private key, and hands out SFTP channels
 * as pooled connections. connect resolves the optional HTTP proxy and, unless the server entry
 * asks to disconnect after use, opens the shared client at once. Otherwise openConnection opens
 * that client on first demand, using the proxy only if connect filled it in. The used and free
 * lists and the ssh2 field are the shared state: openConnection and releaseConnection move
 * channels between the lists, and releaseAll empties both and disconnects.
 */
package emds.epi.impl.adapter.ftp;

import com.maverick.sftp.SftpStatusException;
import com.maverick.ssh.ChannelOpenException;
import com.maverick.ssh.HostKeyVerification;
import com.maverick.ssh.PublicKeyAuthentication;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshConnector;
import com.maverick.ssh.SshException;
import com.maverick.ssh.SshTransport;
import com.maverick.ssh.components.SshKeyPair;
import com.maverick.ssh.components.SshPublicKey;
import com.maverick.ssh1.Ssh1Client;
import com.maverick.ssh2.KBIAuthentication;
import com.maverick.ssh2.KBIPrompt;
import com.maverick.ssh2.KBIRequestHandler;
import com.maverick.ssh2.Ssh2Client;
import com.maverick.ssh2.Ssh2Context;
import com.sshtools.net.HttpProxyTransport;
import com.sshtools.net.SocketTransport;
import com.sshtools.publickey.InvalidPassphraseException;
import com.sshtools.publickey.SshPrivateKeyFile;
import com.sshtools.publickey.SshPrivateKeyFileFactory;
import com.sshtools.sftp.SftpClient;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.PasswordAuthentication;
import emds.epi.decl.modell.security.SSHCertificateAuthentication;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.ConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.landscape.entries.FtpServer;
import emds.epi.decl.server.landscape.entries.ProxyServerData;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.impl.security.TwoWayPassword;
import emds.util.LocalizedStringRepository;
import emds.util.StreamHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Logger;

public class J2sshSession implements UserSession {
  /**
   * Also used by the anonymous keyboard-interactive handler, which logs each prompt at finer
   * level.
   */
  protected static Logger execLogger = Logger.getLogger("emds.runtime.ftp");
  /**
   * Method names compared against the list the server offers in connectClient; password is tried
   * before keyboard-interactive.
   */
  private static final String PASSWORD_AUTH_METHOD = "password";
  private static final String KBI_AUTH_METHOD = "keyboard-interactive";
  private SecurityService securityService;
  private FtpServer serverEntry;
  private NamedReference<Credential> userRef;
  /**
   * Channels handed out and not yet released; releaseAll disconnects each of these.
   */
  private LinkedList<J2sshConnection> used = new LinkedList<>();
  /**
   * Released channels that passed checkConnection, handed out again before any new channel is
   * opened.
   */
  private LinkedList<J2sshConnection> free = new LinkedList<>();
  private SshConnector connector;
  /**
   * Shared authenticated client. It is null before connecting, while disconnectAfterUse defers
   * connecting, and after releaseAll.
   */
  private Ssh2Client ssh2;
  /**
   * Set only by connect; openConnection reads it to decide whether to tunnel through the proxy.
   */
  private ProxyServerData proxyServerData;

  /**
   * Only looks up the security service; no network work happens until connect or openConnection.
   */
  public J2sshSession(SshConnector connector, FtpServer serverEntry, NamedReference<Credential> userRef) {
    // TODO nicht statisch instanzieren
    securityService = (SecurityService) ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
    this.serverEntry = serverEntry;
    this.userRef = userRef;
    this.connector = connector;
  }

  @Override
  public String getProtocolName() {
    return "SFTP";
  }

  @Override
  public NamedReference<Credential> getUserRef() {
    return userRef;
  }

  @Override
  public boolean isConnected() {
    if (ssh2 == null) {
      // for disconnectAfterUse an open session is not a good indicator anymore to indicate if a session
      // has already been established for a given directory level handler. Otherwise, a new session
      // would be established for each level. Instead disconnected is returned all the time for disconnectAfterUse,
      // to ensure that ls is called for each level.
      return serverEntry.isDisconnectAfterUse();
    } else {
      return ssh2.isConnected();
    }
  }

  /**
   * Answers prompts by substring match on the lower-cased prompt text, checking "pass" before
   * "user" or "benutzer". For example "Password:" gets the password, "User password" also gets the
   * password because that check comes first, and "Login:" matches neither, so it logs a warning
   * and rejects the round.
   */
  private KBIRequestHandler getRequestHandler(final String username, final String password) {

    return new KBIRequestHandler() {
      public boolean showPrompts(String name, String instruction, KBIPrompt[] prompts) {
        // Check there are no prompts, the 'name' is empty and the 'instruction' is
        // empty
        if ((prompts.length == 0) && (name.length() == 0)) {
          // An empty round has nothing to answer, so it is accepted as is.
          return true;
        }

        J2sshSession.execLogger.finer("authenticate keybord interactive: " + name);
        if (instruction.length() > 0) {
          J2sshSession.execLogger.finer(instruction);
        }

        for (KBIPrompt prompt : prompts) {
          String promptText = prompt.getPrompt();
          J2sshSession.execLogger.finer(promptText);
          String lowerPromptText = promptText.toLowerCase();
          if (lowerPromptText.contains("pass")) {
            prompt.setResponse(password);
          } else if (lowerPromptText.contains("user") || lowerPromptText.contains("benutzer")) {
            prompt.setResponse(username);
          } else {
            J2sshSession.execLogger.warning("unknown prompt " + promptText);
            // One unrecognised prompt rejects the whole round, even when earlier prompts were
            // already answered.
            return false;
          }
        }
        return true;
      }
    };
  }

  /**
   * Load Orchestra internal SSH keystore. Configered in Orchestra settings [SSHSecurity]
   * 
   * 
   * @return PublicKeyAuthentication - the certificate data for connecting the remote site.
   * @throws IOException if the certificate could not be loaded.
   * @throws InvalidPassphraseException if the certificate has a different password as configured.
   * @throws EpiBaseException if the config group is not set.
   */
  private PublicKeyAuthentication loadOrchestraSSHCertificate() throws IOException, InvalidPassphraseException,
      EpiBaseException {
    EnvironmentSettingsService environmentService = (EnvironmentSettingsService) ServiceRegistry
        .getServiceInstance("EnvironmentSettingsService", EnvironmentSettingsService.class);
    Map<String, String> sshParameter = environmentService.getGroup("SSHSecurity");

    if (sshParameter == null) {
      throw new ConfigurationException(
          LocalizedStringRepository
              .get("exception.ssh-certificate-authorization_not_properly_configured._check_your_orchestra_installation"));
    }

    if (!sshParameter.containsKey("KEYSTORE")) {
      throw new ConfigurationException(
          LocalizedStringRepository
              .get("exception.ssh-certificate-authorization_not_properly_configured._[keystore]-parameter_is_missing"));
    }

    if (!sshParameter.containsKey("KEYSTORE.PASSWORD")) {
      throw new ConfigurationException(
          LocalizedStringRepository
              .get("exception.ssh-certificate-authorization_not_properly_configured._[keystore.password]-parameter_is_missing"));
    }

    if (!sshParameter.containsKey("SSHUSER")) {
      throw new ConfigurationException(
          LocalizedStringRepository
              .get("exception.ssh-certificate-authorization_not_properly_configured._[sshuser]-parameter_is_missing"));
    }

    // KEYSTORE is a resource path resolved relative to this class; the stream is copied into
    // memory because the key parser takes a byte array.
    InputStream certificateStream = J2sshSession.class.getResourceAsStream(sshParameter.get("KEYSTORE"));
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    StreamHelper.copyToStream(certificateStream, bout);
    bout.close();
    certificateStream.close();

    // create the PublicKeyAuthentication object for authing with certificate
    PublicKeyAuthentication auth = new PublicKeyAuthentication();
    SshPrivateKeyFile file = SshPrivateKeyFileFactory.parse(bout.toByteArray());
    // get the passphrase for the keystore
    String passphrase = TwoWayPassword.createFromEncryptedData(sshParameter.get("KEYSTORE.PASSWORD")).getPassword();
    SshKeyPair pair = file.toKeyPair(passphrase);

    auth.setPrivateKey(pair.getPrivateKey());
    auth.setPublicKey(pair.getPublicKey());
    // The login name comes from SSHUSER, not from any FTP credential.
    auth.setUsername(sshParameter.get("SSHUSER"));

    return auth;
  }

  /**
   * Get the Authentication certificate depending on the user selcted for the FTP access. If now user is selected the
   * Orchestra standard certificate will be used.
   * 
   * @param ftpUser Used crendential for FTP access.
   * 
   * @return A PublicKeyAuthentication object for connecting to the FTP host.
   * @throws IOException if the certificate could not be loaded.
   * @throws InvalidPassphraseException if the certificate has a different password as configured.
   * @throws EpiBaseException if the config group is not set.
   */
  private final PublicKeyAuthentication getPublicKeyAuthentication(Credential ftpUser) throws IOException,
      InvalidPassphraseException, EpiBaseException {

    SSHCertificateAuthentication orchSSHAuth = null;
    PublicKeyAuthentication publicKeyAuth = null;

    // A null credential skips the lookup, so the default keystore below is used.
    if (ftpUser != null) {
      orchSSHAuth = (SSHCertificateAuthentication) securityService.getAuthenticationData(AuthenticationType.SSH_CERTIFICATE,
          ftpUser.getNamedReference());
    }

    // if no user is selcted or no certificate is stored take the standard orchestra SSH certificate
    if (orchSSHAuth == null) {
      publicKeyAuth = loadOrchestraSSHCertificate();
    } else {
      // The credential's own certificate bytes and encrypted password make up the key pair.
      SshPrivateKeyFile pkFile = SshPrivateKeyFileFactory.parse(orchSSHAuth.getCertificate());
      String passphrase = TwoWayPassword.createFromEncryptedData(orchSSHAuth.getPassword()).getPassword();
      SshKeyPair pair = pkFile.toKeyPair(passphrase);
      publicKeyAuth = new PublicKeyAuthentication();
      publicKeyAuth.setPrivateKey(pair.getPrivateKey());
      publicKeyAuth.setPublicKey(pair.getPublicKey());

      // get user name from credential reference
      PasswordAuthentication passwordData = (PasswordAuthentication) securityService.getAuthenticationData(
          AuthenticationType.PASSWORD, ftpUser.getNamedReference());
      // The certificate record carries no login name, so it is taken from the password data of the
      // same credential, or from the credential name as a fallback.
      if (passwordData != null) {
        publicKeyAuth.setUsername(passwordData.getUserName());
      } else {
        // cannot normally occur
        execLogger.warning("User name not configured in credential " + ftpUser.getName()
            + ", using credential name as user.");
        publicKeyAuth.setUsername(ftpUser.getName());
      }
    }
    return publicKeyAuth;
  }

  /**
   * Opens the SSH connection over the given transport, or over a direct socket when the transport
   * is null. It then authenticates according to the server entry's auth mode and returns the
   * authenticated client. Any failure after the connect step disconnects before rethrowing, so
   * callers never get a half-open client. ftpUser must not be null, because its name or reference
   * is always read.
   */
  private Ssh2Client connectClient(Credential ftpUser, SshTransport transport) throws EpiBaseException {
    String hostname = serverEntry.getHost();

    PasswordAuthentication passwordData = null;

    SshClient ssh = null;

    // if user/password authentication is set, search for the password data in the credentials
    if (serverEntry.getAuthMode() == FtpServer.AuthenticationMode.FTP_USER_PASSOWRD) {
      passwordData = (PasswordAuthentication) securityService.getAuthenticationData(AuthenticationType.PASSWORD,
          ftpUser.getNamedReference());
      if (passwordData == null) {
        throw new ConfigurationException(
            LocalizedStringRepository.get("exception.no_user_credential_for_password/user_authentication_set"));
      }
    }

    try {
      int port = serverEntry.getPort();

      HostKeyVerification hostKeyVerification = new HostKeyVerification() {
        public boolean verifyHost(String host, SshPublicKey key) {
          return true;
        }
      };
      // SSH2 context
      Ssh2Context ssh2Context = (Ssh2Context) connector.getContext(2);
      ssh2Context.setHostKeyVerification(hostKeyVerification);
      ssh2Context.setPreferredPublicKey("ssh-rsa");

      // Connect to the host. Proxy goes SFTP over HTTP Socket.
      SshTransport sshTransport;
      if (transport == null) {
        sshTransport = new SocketTransport(hostname, port);
      } else {
        sshTransport = transport;
      }

      // Socket options are applied here for socket transports; connectClientProxy sets the same
      // options on its proxy transport.
      if (sshTransport instanceof SocketTransport) {
        SocketTransport socketTransport = (SocketTransport) sshTransport;
        socketTransport.setTcpNoDelay(true);
        // The data timeout is in seconds, and zero or a negative value falls back to 20; so 0
        // becomes 20 and then a 20000 ms socket timeout.
        int socketTimeout = serverEntry.getDataTimeout();
        if (socketTimeout <= 0) {
          socketTimeout = 20;
        }
        socketTransport.setSoTimeout(socketTimeout * 1000);

      }

      // pass the user name from the credential to the connection
      String username = (passwordData == null) ? ftpUser.getName() : passwordData.getUserName();

      ssh = connector.connect(sshTransport, username);
    } catch (SshException e) {
      throw new TechnicalException(LocalizedStringRepository.get("exception.connect_failed"), e, true);
    } catch (IOException e) {
      throw new TechnicalException(LocalizedStringRepository.get("exception.connect_failed"), e, true);
    }
    try {
      // SFTP needs SSH2, so an SSH1 connection is dropped at once and reported by host name.
      if (ssh instanceof Ssh1Client) {
        ssh.disconnect();
        String errMessage = hostname + " is an SSH1 server! SFTP is not supported";
        throw new TechnicalException(errMessage, false);
      }

      Ssh2Client client = (Ssh2Client) ssh;
      // Starts as FAILED, so nothing reads as success unless an authenticate call returns
      // COMPLETE.
      int result = Ssh2Client.FAILED;

      String selectedMethod = null;

      execLogger.finer("authenticate");

      if (serverEntry.getAuthMode() == FtpServer.AuthenticationMode.FTP_USER_PASSOWRD) {
        // Start the user authentication
        String username = passwordData.getUserName();

        // Asks the server which methods it accepts for this user and joins them into a
        // comma-separated list for the log.
        String[] methods = client.getAuthenticationMethods(username);
        boolean supportsPasswordAuthentication = false;
        boolean supportsKBIAuthentication = false;
        StringBuilder methodBuffer = new StringBuilder(50);
        for (String method : methods) {
          if (methodBuffer.length() > 0) {
            methodBuffer.append(", ");
          }
          methodBuffer.append(method);
          if (method.equals(PASSWORD_AUTH_METHOD)) {
            supportsPasswordAuthentication = true;
          }
          if (method.equals(KBI_AUTH_METHOD)) {
            supportsKBIAuthentication = true;
          }
        }

        execLogger.finer("server supports authentication methods " + methodBuffer);

        String password = passwordData.getPassword();
        // Password authentication wins when both methods are offered; both branches refuse a null
        // password before contacting the server.
        if (supportsPasswordAuthentication) {
          if (password == null) {
            throw new ConfigurationException("Missing password to authenticate with " + hostname);
          }
          com.maverick.ssh.PasswordAuthentication auth = new com.maverick.ssh.PasswordAuthentication();
          auth.setUsername(username);
          auth.setPassword(password);
          selectedMethod = auth.getMethod();
          execLogger.fine("authenticate using " + selectedMethod);
          result = client.authenticate(auth);
        } else if (supportsKBIAuthentication) {
          if (password == null) {
            throw new ConfigurationException("Missing password to authenticate with " + hostname);
          }
          KBIAuthentication auth = new KBIAuthentication();
          auth.setUsername(username);
          auth.setKBIRequestHandler(getRequestHandler(username, password));
          selectedMethod = auth.getMethod();
          execLogger.fine("authenticate using " + selectedMethod);
          result = client.authenticate(auth);
        } else {
          String msg = LocalizedStringRepository
              .get("exception.password_authentication_is_required_for_the_sftp-client._check_server_settings");
          throw new TechnicalException(msg, true);
        }
      } else if (serverEntry.getAuthMode() == FtpServer.AuthenticationMode.FTP_CERTIFICATE) {
        // if certificate authentication is selected, load the certificate depending on the selected ftp credentials
        PublicKeyAuthentication auth = getPublicKeyAuthentication(ftpUser);
        selectedMethod = auth.getMethod();
        execLogger.fine("authenticate using " + selectedMethod);
        result = client.authenticate(auth);
      }

      // Still null when the auth mode is neither password nor certificate, meaning no
      // authentication was attempted.
      if (selectedMethod == null) {
        throw new ConfigurationException("SSH authentication failed");
      }

      // A result other than COMPLETE throws here, and the catch below disconnects the client.
      checkSshAuthentication(result, selectedMethod);

      return client;
    } catch (EpiBaseException e) {
      ssh.disconnect();
      throw e;
    } catch (SshException e) {
      ssh.disconnect();
      throw new TechnicalException(LocalizedStringRepository.get("exception.connect_failed"), e, true);
    } catch (InvalidPassphraseException e) {
      ssh.disconnect();
      throw new TechnicalException(LocalizedStringRepository.get("exception.invalid_password"), e, true);
    } catch (IOException e) {
      ssh.disconnect();
      throw new TechnicalException(LocalizedStringRepository.get("exception.connect_failed"), e, true);
    }
  }

  // result codes: 1 complete, 2 failed, 3 further authentication required, 4 cancelled, 5 public key acceptable
  private void checkSshAuthentication(int result, String selectedMethod) throws ConfigurationException {
    if (result != Ssh2Client.COMPLETE) {
      String strResult = ": failed";
      switch (result) {
      case Ssh2Client.FAILED:
        strResult = " failed";
        break;
      case Ssh2Client.FURTHER_AUTHENTICATION_REQUIRED:
        strResult = ": further authentication required";
        break;
      case Ssh2Client.CANCELLED:
        strResult = " cancelled";
        break;
      case 5:
        strResult = ": public key acceptable";
        break;
      default:
        break;
      }
      throw new ConfigurationException("SSH authentication using " + selectedMethod + strResult);
    }
  }

  /**
   * Connect to the proxy server and pass server data to the proxy for creating the Tunnel for directly connect to the
   * SFTP server.
   * 
   * @param psd the proxy server data
   * @return An already connected SSH transport tunnel to the target SSH server.
   * @throws EpiBaseException if the proxy is not an HTTP proxy or cannot be reached
   */
  private SshTransport connectClientProxy(ProxyServerData psd) throws EpiBaseException {
    // Exact, case-sensitive comparison, so a type of "http" is rejected.
    if (!psd.getProxyType().equals("HTTP")) {
      throw new TechnicalException("only HTTP proxy allowed!", false);
    }

    try {
      HostKeyVerification hostKeyVerification = new HostKeyVerification() {
        public boolean verifyHost(String host, SshPublicKey key) {

          return true;
        }
      };

      execLogger.fine("Create SSH2 Context");
      // connectClient configures the same context again when it connects over this tunnel.
      Ssh2Context ssh2Context = (Ssh2Context) connector.getContext(2);
      ssh2Context.setHostKeyVerification(hostKeyVerification);
      ssh2Context.setPreferredPublicKey("ssh-rsa");

      execLogger.finest("Create Transport Socket using proxy server " + psd.getHost() + ":" + psd.getPort()
          + " target server " + serverEntry.getHost() + ":" + serverEntry.getPort() + " proxy user :" + psd.getUser());

      // The Host header sent to the proxy names the target as host:port, for example "host:22".
      Hashtable<String, String> optHeader = new Hashtable<String, String>();
      optHeader.put("Host", serverEntry.getHost() + ":" + serverEntry.getPort());
      HttpProxyTransport transport = HttpProxyTransport.connectViaProxy(serverEntry.getHost(), serverEntry.getPort(),
          psd.getHost(), psd.getPort(), psd.getUser(), psd.getPassword(), "Orchestra", optHeader);

      transport.setTcpNoDelay(true);

      // Same timeout rule as connectClient: seconds, with 20 when zero or negative.
      int socketTimeout = serverEntry.getDataTimeout();
      if (socketTimeout <= 0) {
        socketTimeout = 20;
      }

      transport.setSoTimeout(socketTimeout * 1000);

      return transport;
    } catch (SshException e) {
      throw new TechnicalException("no connection to proxy possible", e, true);
    } catch (IOException e) {
      throw new TechnicalException("no connection to proxy possible", e, true);
    }
  }

  /**
   * Always resolves the proxy first so a later openConnection can reuse it. With
   * disconnectAfterUse it returns without connecting and leaves that to openConnection. Otherwise
   * it fails when the credential reference does not resolve, and stores the authenticated client
   * in ssh2.
   */
  @Override
  public void connect() throws EpiBaseException {
    // look for proxy settings in the the ftp server
		proxyServerData = getProxyData(serverEntry.getProxy());
    if (serverEntry.isDisconnectAfterUse()) {
      return;
    }
    Credential ftpUser = securityService.lookupCredential(userRef);
    if (ftpUser == null) {
      throw new TechnicalException(
          LocalizedStringRepository.get("exception.no_user_credential_for_sftp-login_selected"), false);
    }
    

    SshTransport sshTunnel = null;
    // Without proxy data the transport stays null and connectClient opens a direct socket.
    if(proxyServerData != null) {
      sshTunnel = connectClientProxy(proxyServerData);
    }
    ssh2 = connectClient(ftpUser, sshTunnel);
  }

	/**
	 * Resolves the proxy entry through the landscape directory's connection factory; a null
	 * reference means no proxy. Lookup failures are wrapped in RuntimeException because this
	 * method declares no checked exceptions.
	 */
	private ProxyServerData getProxyData(Reference<ProxyServerData> proxyRef) {

		if (proxyRef == null) {
			return null;
		}

		LandscapeDirectory landscape = (LandscapeDirectory) ServiceRegistry
				.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class);

		ConnectionFactory factory;
		try {
			factory = landscape.getConnectionFactory(proxyRef,
					ConnectionFactory.class);
		} catch (EpiBaseException e) {
			throw new RuntimeException(e);
		}

		return (ProxyServerData) factory.getEntry();
	}

  /**
   * Opens an SFTP channel on an authenticated client and maps each of the three library failures
   * to the same TechnicalException.
   */
  private SftpClient openChannel(Ssh2Client client) throws TechnicalException {
    try {
      return new SftpClient(client);
    } catch (ChannelOpenException e) {
      throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_open_sftp_connection"), e, true);
    } catch (SshException e) {
      throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_open_sftp_connection"), e, true);
    } catch (SftpStatusException e) {
      throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_open_sftp_connection"), e, true);
    }
  }

  /**
   * Hands out the oldest free channel when one exists. Otherwise it opens a new SFTP channel,
   * first connecting and authenticating the shared client if ssh2 is null. Either way the
   * connection stays in used until released.
   */
  @Override
  public Connection openConnection() throws EpiBaseException {
    J2sshConnection result;
    if (free.isEmpty()) {
      SftpClient sftpChannel = null;
      if (ssh2 == null) {
        Credential ftpUser = securityService.lookupCredential(userRef);
        if (ftpUser == null) {
          throw new TechnicalException(
              LocalizedStringRepository.get("exception.no_user_credential_for_sftp-login_selected"), false);
        }
        
				SshTransport sshTunnel = null;
				if (proxyServerData != null) {
					sshTunnel = connectClientProxy(proxyServerData);
				}

				Ssh2Client client = connectClient(ftpUser, sshTunnel);

        // If the first channel cannot be opened, the fresh client is disconnected and ssh2 stays
        // null, so the next call tries a full connect again.
        try {
          sftpChannel = openChannel(client);
        } catch (TechnicalException e) {
          client.disconnect();
          throw e;
        }
        // ssh2 is assigned only after a channel has opened on it.
        ssh2 = client;
      } else {
        sftpChannel = openChannel(ssh2);
      }
      result = new J2sshConnection(this, sftpChannel);
    } else {
      result = free.remove();
    }

    used.add(result);
    return result;
  }

  /**
   * Returns the connection to free only when checkConnection passes; a failing one is dropped.
   * With disconnectAfterUse, releasing the last used connection tears everything down. For
   * example, with two channels in use the first release keeps one pooled, and the second empties
   * used and triggers releaseAll.
   */
  @Override
  public void releaseConnection(Connection connection) {
    J2sshConnection sshConnection = (J2sshConnection) connection;
    used.remove(sshConnection);
    if (sshConnection.checkConnection()) {
      free.add(sshConnection);
    }

    if (serverEntry.isDisconnectAfterUse() && used.isEmpty()) {
      releaseAll();
    }
  }

  /**
   * Drops free channels without disconnecting them, and disconnects each used channel while
   * ignoring SSH errors. It clears ssh2 before disconnecting the client, so isConnected already
   * reports the deferred state.
   */
  @Override
  public void releaseAll() {
    free.clear();
    for (J2sshConnection connection : used) {
      try {
        connection.disconnect();
      } catch (SshException e) {
      }
    }
    used.clear();
    Ssh2Client client = ssh2;
    ssh2 = null;
    if (client != null) {
      client.disconnect();
    }
  }
}
