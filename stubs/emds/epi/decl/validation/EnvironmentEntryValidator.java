// Stand-in for the host platform's API: validates a landscape entry.
package emds.epi.decl.validation;

import emds.epi.decl.modell.EnvironmentEntry;

public interface EnvironmentEntryValidator {
    void validateEnvironmentEntry(EnvironmentEntry entry, ValidationResult result);
}
