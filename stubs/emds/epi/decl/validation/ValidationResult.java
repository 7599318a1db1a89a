// Stand-in for the host platform's API: collects the results of a validation run.
package emds.epi.decl.validation;

import emds.epi.decl.modell.Reference;

import java.util.ArrayList;
import java.util.List;

public class ValidationResult {
    public static final class Entry {
        public final ValidationType type;
        public final Reference<?> element;
        public final String commandName;
        public final String elementName;
        public final String message;

        Entry(ValidationType type, Reference<?> element, String commandName, String elementName, String message) {
            this.type = type;
            this.element = element;
            this.commandName = commandName;
            this.elementName = elementName;
            this.message = message;
        }

        @Override
        public String toString() {
            return type + " " + elementName + (commandName == null ? "" : " " + commandName) + ": " + message;
        }
    }

    private final List<Entry> entries = new ArrayList<>();

    public void addResult(ValidationType type, Reference<?> element, String commandName, String elementName,
            String message) {
        entries.add(new Entry(type, element, commandName, elementName, message));
    }

    public List<Entry> getEntries() {
        return entries;
    }
}
