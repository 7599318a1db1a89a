// Stand-in for the host platform's API: records an error when a required value is missing.
package emds.epi.impl.validation;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.decl.validation.ValidationType;

public final class ValidationHelper {
    private ValidationHelper() {
    }

    public static void checkNullString(Object element, String value, String message, ValidationResult result) {
        checkBooleanVal(element, value != null && !value.isEmpty(), message, result);
    }

    public static void checkNullObject(Object element, Object value, String message, ValidationResult result) {
        checkBooleanVal(element, value != null, message, result);
    }

    /** Records an error for the element (a channel or a landscape entry) when ok is false. */
    public static void checkBooleanVal(Object element, boolean ok, String message, ValidationResult result) {
        if (ok) {
            return;
        }
        if (element instanceof Channel) {
            Channel channel = (Channel) element;
            result.addResult(ValidationType.ERROR, channel.getReference(), null, channel.getName(), message);
        } else {
            EnvironmentEntry entry = (EnvironmentEntry) element;
            result.addResult(ValidationType.ERROR, entry.getReference(), null, entry.getName(), message);
        }
    }
}
