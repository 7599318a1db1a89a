// Stand-in for the host platform's API: resolves a named reference to the scenario element it stands for.
package emds.epi.impl.modell;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.security.Credential;

import java.util.List;

public final class AliasResolver {
    private AliasResolver() {
    }

    /** Adds the reference of the element that the named reference stands for, if it is set and known. */
    public static <T> void resolveAlias(ProcessScenarioReader scenario, Class<T> type, NamedReference<T> alias,
            List<Reference<?>> referenceList) {
        if (alias != null && type == Credential.class) {
            Reference<Credential> reference = scenario.resolveCredential(alias.getName());
            if (reference != null) {
                referenceList.add(reference);
            }
        }
    }
}
