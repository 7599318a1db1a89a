// Stand-in for the host platform's API: one step (filter) of a stream chain, with the elements it refers to.
package emds.epi.decl.modell;

import emds.epi.decl.modell.security.Credential;

public class StreamStepConfig {
    private final String name;
    private final Reference<?> reference;
    private final NamedReference<Credential> credential;

    public StreamStepConfig(String name, Reference<?> reference, NamedReference<Credential> credential) {
        this.name = name;
        this.reference = reference;
        this.credential = credential;
    }

    public String getName() {
        return name;
    }

    public Reference<?> getReference() {
        return reference;
    }

    public NamedReference<Credential> getCredential() {
        return credential;
    }
}
