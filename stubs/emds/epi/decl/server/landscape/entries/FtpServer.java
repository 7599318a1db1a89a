// Stand-in for the host platform's API: an FTP, FTPS or SFTP server entry of the landscape.
package emds.epi.decl.server.landscape.entries;

import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.Reference;

import java.net.URI;
import java.net.URISyntaxException;

public class FtpServer extends EnvironmentEntry {
    public enum AuthenticationMode {
        FTP_USER_PASSOWRD, FTP_CERTIFICATE
    }

    private String host;
    private int port = 21;
    private String protocol = "FTP";
    private String securityProtocol = "TLS";
    private boolean implicitSecurityMode;
    private String initialDirectory = "";
    private AuthenticationMode authMode = AuthenticationMode.FTP_USER_PASSOWRD;
    private boolean activeMode;
    private boolean disconnectAfterUse;
    private int connectTimeout;
    private int dataTimeout;
    private int commandTimeout;
    private Reference<ProxyServerData> proxy;

    public FtpServer(String name, long id) {
        super(name, id);
    }

    /** @return 22 for SFTP, 990 for implicit FTPS, else 21 */
    public static int getDefaultPort(String protocol, boolean implicit) {
        if ("SFTP".equals(protocol)) {
            return 22;
        }
        return "FTPS".equals(protocol) && implicit ? 990 : 21;
    }

    /** @return e.g. ftp://host:21/dir */
    public URI getURI() throws URISyntaxException {
        String path = initialDirectory.isEmpty() || initialDirectory.startsWith("/") ? initialDirectory
                : "/" + initialDirectory;
        return new URI(protocol.toLowerCase(), null, host, port, path, null, null);
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getSecurityProtocol() {
        return securityProtocol;
    }

    public void setSecurityProtocol(String securityProtocol) {
        this.securityProtocol = securityProtocol;
    }

    public boolean isImplicitSecurityMode() {
        return implicitSecurityMode;
    }

    public void setImplicitSecurityMode(boolean implicitSecurityMode) {
        this.implicitSecurityMode = implicitSecurityMode;
    }

    public String getInitialDirectory() {
        return initialDirectory;
    }

    public void setInitialDirectory(String initialDirectory) {
        this.initialDirectory = initialDirectory;
    }

    public AuthenticationMode getAuthMode() {
        return authMode;
    }

    public void setAuthMode(AuthenticationMode authMode) {
        this.authMode = authMode;
    }

    public boolean isActiveMode() {
        return activeMode;
    }

    public void setActiveMode(boolean activeMode) {
        this.activeMode = activeMode;
    }

    public boolean isDisconnectAfterUse() {
        return disconnectAfterUse;
    }

    public void setDisconnectAfterUse(boolean disconnectAfterUse) {
        this.disconnectAfterUse = disconnectAfterUse;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getDataTimeout() {
        return dataTimeout;
    }

    public void setDataTimeout(int dataTimeout) {
        this.dataTimeout = dataTimeout;
    }

    public int getCommandTimeout() {
        return commandTimeout;
    }

    public void setCommandTimeout(int commandTimeout) {
        this.commandTimeout = commandTimeout;
    }

    public Reference<ProxyServerData> getProxy() {
        return proxy;
    }

    public void setProxy(Reference<ProxyServerData> proxy) {
        this.proxy = proxy;
    }
}
