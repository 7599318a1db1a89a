// Stand-in for the host platform's API: the kinds of credentials.
package emds.epi.decl.modell.security;

public enum CredentialType {
    TECHNICAL_LOGIN, PERSONAL_LOGIN
}
