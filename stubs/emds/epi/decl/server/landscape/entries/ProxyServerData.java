// Stand-in for the host platform's API: a proxy server entry of the landscape.
package emds.epi.decl.server.landscape.entries;

import emds.epi.decl.modell.EnvironmentEntry;

public class ProxyServerData extends EnvironmentEntry {
    private final String proxyType;
    private final String host;
    private final int port;
    private final String user;
    private final String password;

    public ProxyServerData(String name, long id, String proxyType, String host, int port, String user,
            String password) {
        super(name, id);
        this.proxyType = proxyType;
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    /** @return "HTTP" or "SOCKS" */
    public String getProxyType() {
        return proxyType;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
