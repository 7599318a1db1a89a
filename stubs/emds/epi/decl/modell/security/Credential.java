// Stand-in for the host platform's API: a credential, known by its name.
package emds.epi.decl.modell.security;

import emds.epi.decl.modell.NamedReference;

public class Credential {
    private final String name;
    private final CredentialType type;

    public Credential(String name, CredentialType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public CredentialType getType() {
        return type;
    }

    public NamedReference<Credential> getNamedReference() {
        return new NamedReference<>(name);
    }
}
