// Stand-in for the host platform's API: the base of a credential's authentication data.
package emds.epi.decl.modell.security;

public abstract class AuthenticationData {
    public abstract AuthenticationType getType();
}
