// Stand-in for the host platform's API: builds TLS client contexts with a credential's client key.
package emds.util.ssl;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.X509CertificateAuthentication;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.security.SecurityService;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SSLHelper {
    private String protocol = "TLS";

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    /**
     * @param credential the credential whose X.509 key and certificate authenticate the client
     * @param checkTrust false: the server's certificate is not checked (no trust store is used)
     */
    public SSLContext createClientContext(NamedReference<Credential> credential, Object keyAlias, Object trustStore,
            boolean checkTrust) throws GeneralSecurityException, java.io.IOException {
        SecurityService security = (SecurityService) ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
        X509CertificateAuthentication data = (X509CertificateAuthentication) security
                .getAuthenticationData(AuthenticationType.X509_CERTIFICATE, credential);
        KeyManager[] keyManagers = null;
        if (data != null) {
            char[] password = new char[0];
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(null, null);
            keyStore.setKeyEntry("client", data.getPrivateKey(), password, data.getCertificateChain());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            keyManagers = kmf.getKeyManagers();
        }
        TrustManager[] trustManagers = checkTrust ? null : new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        } };
        SSLContext context = SSLContext.getInstance(protocol);
        context.init(keyManagers, trustManagers, null);
        return context;
    }
}
