// Stand-in for the host platform's API: user name and password of a credential.
package emds.epi.decl.modell.security;

public class PasswordAuthentication extends AuthenticationData {
    private final String userName;
    private final String password;

    public PasswordAuthentication(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    @Override
    public AuthenticationType getType() {
        return AuthenticationType.PASSWORD;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
