// Stand-in for the host platform's API: an SSH private key file of a credential with its encrypted passphrase.
package emds.epi.decl.modell.security;

public class SSHCertificateAuthentication extends AuthenticationData {
    private final byte[] certificate;
    private final String password;

    /** @param password the passphrase, encrypted with TwoWayPassword */
    public SSHCertificateAuthentication(byte[] certificate, String password) {
        this.certificate = certificate;
        this.password = password;
    }

    @Override
    public AuthenticationType getType() {
        return AuthenticationType.SSH_CERTIFICATE;
    }

    public byte[] getCertificate() {
        return certificate;
    }

    public String getPassword() {
        return password;
    }
}
