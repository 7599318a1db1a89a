// Stand-in for the host platform's API: a client key with its X.509 certificate chain, for TLS client authentication.
package emds.epi.decl.modell.security;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class X509CertificateAuthentication extends AuthenticationData {
    private final PrivateKey privateKey;
    private final X509Certificate[] certificateChain;

    public X509CertificateAuthentication(PrivateKey privateKey, X509Certificate[] certificateChain) {
        this.privateKey = privateKey;
        this.certificateChain = certificateChain;
    }

    @Override
    public AuthenticationType getType() {
        return AuthenticationType.X509_CERTIFICATE;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public X509Certificate[] getCertificateChain() {
        return certificateChain;
    }
}
