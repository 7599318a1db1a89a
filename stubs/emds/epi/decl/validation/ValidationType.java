// Stand-in for the host platform's API: the severity of a validation result.
package emds.epi.decl.validation;

public enum ValidationType {
    WARNING, ERROR
}
