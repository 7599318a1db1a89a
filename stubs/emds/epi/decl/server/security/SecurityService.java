// Stand-in for the host platform's API: the platform's store of credentials and their authentication data.
package emds.epi.decl.server.security;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.AuthenticationData;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.modell.security.Credential;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class SecurityService {
    private final Map<NamedReference<Credential>, Credential> credentials = new HashMap<>();
    private final Map<NamedReference<Credential>, Map<AuthenticationType, AuthenticationData>> data = new HashMap<>();

    public synchronized void addCredential(Credential credential, AuthenticationData... authenticationData) {
        credentials.put(credential.getNamedReference(), credential);
        Map<AuthenticationType, AuthenticationData> byType = new EnumMap<>(AuthenticationType.class);
        for (AuthenticationData d : authenticationData) {
            byType.put(d.getType(), d);
        }
        data.put(credential.getNamedReference(), byType);
    }

    /** @return the credential, or null when there is none */
    public synchronized Credential lookupCredential(NamedReference<Credential> reference) {
        return credentials.get(reference);
    }

    /** @return the credential's data of that type, or null when there is none */
    public synchronized AuthenticationData getAuthenticationData(AuthenticationType type,
            NamedReference<Credential> reference) {
        Map<AuthenticationType, AuthenticationData> byType = data.get(reference);
        return byType == null ? null : byType.get(type);
    }
}
