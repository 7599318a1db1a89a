// Stand-in for the host platform's API: the kinds of authentication data a credential holds.
package emds.epi.decl.modell.security;

public enum AuthenticationType {
    PASSWORD, SSH_CERTIFICATE, X509_CERTIFICATE
}
